/*
 * Helpers for ActivityTest plus a manual entry point. install registers fake packages with
 * Robolectric's package manager, launch resolves the app's launcher intent and builds that
 * activity, and processEnded polls Robolectric's record of killed processes. start chains them for
 * a run from the command line.
 */
package com.dralafen.cleaner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import com.dralafen.cleaner.stubs.ShadowDeviceMemory;
import com.dralafen.cleaner.stubs.ShadowDeviceStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher does, on a device that has an app for each name in
 * -Dapps=a,b,c: prints the toast, then waits for the app to end its process.
 * Run: mvn -q test -Dtest=Launch -Dapps=org.example.mail,org.example.maps
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceStorage.class, ShadowDeviceMemory.class})
public class Launch {
  /** Installs one app for each name, the name its label and its process. */
  static void install(String... names) {
    for (String name : names) {
      PackageInfo info = new PackageInfo();
      info.packageName = name;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = name;
      // The process name equals the package name, so a RunningAppProcessInfo naming the package
      // matches this app.
      info.applicationInfo.processName = name;
      info.applicationInfo.nonLocalizedLabel = name;
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
  }

  /** Starts the activity that the manifest's MAIN/LAUNCHER entry names. */
  @SuppressWarnings("unchecked")
  static android.app.Activity launch() throws ClassNotFoundException {
    // getLaunchIntentForPackage gives null if the manifest has no MAIN/LAUNCHER activity, and then
    // getComponent throws NullPointerException.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends android.app.Activity> activity = (Class<? extends android.app.Activity>)
        Class.forName(intent.getComponent().getClassName());
    // setup drives the activity through create, start and resume, so whatever the app does on
    // launch has already run when this returns.
    return Robolectric.buildActivity(activity, intent).setup().get();
  }

  /** Waits up to the given time for the app to end its process, and tells whether it did. */
  static boolean processEnded(long millis) throws InterruptedException {
    // Polls every 50 ms until the deadline. The check after the loop counts a kill that lands just
    // as time runs out.
    long end = System.currentTimeMillis() + millis;
    // ShadowProcess.wasKilled is true once Process.killProcess has been called for this pid.
    while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    return ShadowProcess.wasKilled(Process.myPid());
  }

  @Test
  public void start() throws Exception {
    // Defaults to empty, so no apps are installed. For example "a,b" installs two apps, and a
    // trailing comma adds none, since split drops trailing empty strings.
    String apps = System.getProperty("apps", "");
    if (!apps.isEmpty()) {
      install(apps.split(","));
    }
    launch();
    System.out.println(ShadowToast.getTextOfLatestToast());
    assertTrue("the process was not ended", processEnded(10000));
    System.out.println("The process ended.");
  }
}
