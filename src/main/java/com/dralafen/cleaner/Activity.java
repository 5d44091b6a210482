/*
 * Runs a one-shot cleanup as soon as the activity is created. cleanMemory reads available memory
 * and asks the system to kill background processes of installed apps, skipping one excluded
 * process name. It then shows a toast with app labels and before/after memory in MB, and calls
 * freeSystemStorage. That method, on a new thread, calls hidden PackageManager storage-freeing
 * methods by reflection and passes ClearObserver, whose callback ends this process about three
 * seconds later. Fields carry the label count, message text and memory figures between these
 * steps.
 */
package com.dralafen.cleaner;

import android.app.ActivityManager;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity extends android.app.Activity{	
	    /**
	     * Counts app labels put into message. At 0 the header line has not been written yet, and
	     * appending stops once it reaches 39.
	     */
	    int appCount=0;
	    Timer exitTimer=null;
	    int exitTicks=0;
	    /**
	     * Stays null until the first label is added; cleanMemory checks for null to choose the
	     * text6 ending instead of the text5 listing.
	     */
	    String message=null;
	    /**
	     * These memory figures are in whole megabytes, truncated by integer division.
	     */
	    int memoryBefore=0;
	    int memoryAfter=0;
	    int freedMemory=0;
	    private ArrayList<String> runningProcessNames;
        private ClearObserver clearObserver;
        /**
         * When storage freeing completes, this exits the whole process. Each callback cancels the
         * previous timer, starts a new one and resets the count, so the process stays up until
         * about three seconds after the most recent callback.
         */
        private class ClearObserver extends IPackageDataObserver.Stub {
            @Override
            public void onRemoveCompleted(final String packageName, final boolean succeeded) {     
            //500ms間隔で数え、約3秒後にプロセスを終了する
					exitTicks=0;
					if(exitTimer!=null){
						exitTimer.cancel();
					}
					exitTimer=new Timer();
					exitTimer.scheduleAtFixedRate(new TimerTask(){
							@Override
							public void run(){
								// Runs fire at 0, 500, ... ms. exitTicks becomes 6 after the run
								// at 2500 ms, so the run at 3000 ms ends the process.
								if(exitTicks>5){
									if(exitTimer!=null){
										exitTimer.cancel();
										exitTimer=null;
								}
								    android.os.Process.killProcess(android.os.Process.myPid());
							}
							exitTicks++;
							}}, 0,500);
            }
        }  	    	
        private final void freeSystemStorage() {
            new Thread(new Runnable(){
				@Override
				public void run(){
            //PackageManagerクラスを利用
           	try{                    
           		// One observer instance is created and reused on later calls.
           		if (clearObserver==null) {
            		clearObserver = new ClearObserver();							
            	}
                final PackageManager packageManager = getPackageManager();
                Method freeStorageAndNotify = null;
                try {
                    final Class[] typeParams0 = {
                            long.class, IPackageDataObserver.class
                    };
                    // getMethod looks the method up by name and parameter types on the runtime
                    // PackageManager class. If it is absent, the outer catch takes the exception
                    // and the freeStorage attempt below still runs.
                    freeStorageAndNotify = packageManager.getClass()
                            .getMethod("freeStorageAndNotify", typeParams0);
                    try {
                        // Long.MAX_VALUE as the byte amount asks for as much cache as possible to
                        // be freed. Completion arrives through clearObserver, which then starts
                        // the exit timer.
                        freeStorageAndNotify.invoke(packageManager, Long.MAX_VALUE,
                        		clearObserver); //利用可能なストレージの最大数設定と共にメソッド呼び出し
                    } catch (Exception e1) {
                    	e1.getStackTrace();
                    }
                } catch (Exception e2) {
                	e2.getStackTrace();
                }
                Method freeStorage = null;
                try {
                    Class[] typeParams1 = {
                            long.class, IntentSender.class
                    };
                    freeStorage = packageManager.getClass().getMethod("freeStorage",
                            typeParams1);
                } catch (Exception e3) {
                	e3.getStackTrace();
                	// Without this method there is nothing left to invoke, so the thread ends
                	// here.
                	return;
                }
                try {
                    // A null IntentSender means this call requests no completion notification.
                    freeStorage.invoke(packageManager, Long.MAX_VALUE, null);
                } catch (Exception e4) {
                	e4.getStackTrace();
                }
            } catch (Exception e5) {
            	e5.getStackTrace();
            }
        }}).start();
        }											   	               	            	                    	        		   		
		private final void cleanMemory(){
			try{			    		    	
	    		ActivityManager.MemoryInfo memInfo=new ActivityManager.MemoryInfo();
	    		final ActivityManager am=(ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
	    		am.getMemoryInfo(memInfo);
	    		// availMem is in bytes, so for example 1,610,612,736 / 1024 / 1024 gives 1536 MB.
	    		memoryBefore=(int)(memInfo.availMem/1024/1024);
		    	final PackageManager pm=getPackageManager();
				List<ApplicationInfo>packages=pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES|PackageManager.GET_DISABLED_COMPONENTS);  
				// Below API 22, only installed apps whose process name matches a running process
				// get listed; from 22 on, listing ignores running state.
				if(android.os.Build.VERSION.SDK_INT<22){
					runningProcessNames=new ArrayList<String>();
					List<ActivityManager.RunningAppProcessInfo>processes=am.getRunningAppProcesses();  
					try{
					for(ActivityManager.RunningAppProcessInfo process:processes){  
						if(process.processName!=null){
							runningProcessNames.add(process.processName);
						}
					}  
					}catch(Exception ex){
						ex.getStackTrace();
					}															        
				}
				for(ApplicationInfo packageInfo:packages){  
					if(packageInfo.processName!=null){
					  try{
					  // The appCount>=1 checks come before the appCount==0 checks, so the first
					  // matching app only writes the header entry and later ones append. That
					  // gives at most 39 labels: one first entry plus 38 appends while appCount
					  // runs from 1 to 38.
					  if(android.os.Build.VERSION.SDK_INT<22&&!packageInfo.processName.equals("com.example.optimizer")&&appCount<39&&appCount>=1&&runningProcessNames.contains(packageInfo.processName)){
						  message=message+"\n- "+(String)pm.getApplicationLabel(packageInfo);
						  appCount++;
					  }
					  if(android.os.Build.VERSION.SDK_INT>=22&&!packageInfo.processName.equals("com.example.optimizer")&&appCount<39&&appCount>=1){
						  message=message+"\n- "+(String)pm.getApplicationLabel(packageInfo);
						  appCount++;	  
					  }
					  //これはまずは上記を満たさない場合初回に行かせる処理
					  if(android.os.Build.VERSION.SDK_INT<22&&!packageInfo.processName.equals("com.example.optimizer")&&appCount==0&&runningProcessNames.contains(packageInfo.processName)){									    				
					  message="==================================\n"+"- "+(String)pm.getApplicationLabel(packageInfo);

					  appCount++;
					  }
					  if(android.os.Build.VERSION.SDK_INT>=22&&(!packageInfo.processName.equals("com.example.optimizer")&&appCount==0)){										    				
						  message="==================================\n"+"- "+(String)pm.getApplicationLabel(packageInfo);										
						  appCount++;	
					  } 
					  }catch(Exception ex){
						  ex.getStackTrace();
					  }
					  try{
				    	// The kill request goes to every installed app with a process name except
				    	// the excluded one, on every API level, regardless of the listing cap.
				    	if(!packageInfo.processName.equals("com.example.optimizer")){
				    		am.killBackgroundProcesses(packageInfo.packageName);
				    		}
					  }catch(Exception ex){
						  ex.getStackTrace();
					  }
				    	}
					}
                ActivityManager.MemoryInfo memInfo2=new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo2);
	    		memoryAfter=(int)(memInfo2.availMem/1024/1024);
	    		// Available memory can fall between the two reads, so a negative difference is
	    		// shown as 0.
	    		freedMemory=memoryAfter-memoryBefore;
	    		if(freedMemory<0){
	    			freedMemory=0;
	    		}
                String freed=String.valueOf(freedMemory);
				Resources res=getResources();
				String text1=res.getString(R.string.text1);
				String text2=res.getString(R.string.text2);
				String text3=res.getString(R.string.text3);
				String text4=res.getString(R.string.text4);
				String text5=res.getString(R.string.text5);
				String text6=res.getString(R.string.text6);
				if(message!=null){
	    			message=text1+text2+freed+"MB\n"+text3+memoryBefore+text4+memoryAfter+"MB\n"+"\n"+text5+message;
	    		}
				if(message==null){
					message=text1+text2+freed+"MB\n"+text3+memoryBefore+text4+memoryAfter+"MB\n"+"\n"+text6;
				}
				Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
				// Storage freeing starts only after the toast has been shown.
				freeSystemStorage();
             } catch (Exception e) {
            	 e.getStackTrace();
             }   				
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try{
			cleanMemory();
			}catch(Exception ex){
				ex.getStackTrace();
			}
			try{
			// The activity closes right after cleanMemory; the process is ended later by
			// ClearObserver's timer once the storage callback fires.
			finish();
			}catch(Exception ex){
				ex.getStackTrace();
			}
					}
	
		@Override
		public void onDestroy(){
		super.onDestroy();

		}
}
