/*
 * Robolectric tests that start the cleaner through Launch and check the toast it shows, which
 * package it kills last, and that its process ends after a storage request. Each test sets up
 * packages, memory readings, processes or the SDK level, then calls toastAfterLaunch, which also
 * asserts the activity is finishing. Memory readings come from ShadowActivityManager's set
 * MemoryInfo or from ShadowReadings, and storage requests are recorded by ShadowStorageRequests.
 */
package com.dralafen.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.IntentSender;
import android.os.Build;
import com.dralafen.cleaner.stubs.ShadowDeviceStorage;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
  /**
   * Fixed prefixes of the toast's header and app list, from which each test builds the expected
   * text.
   */
  private static final String HEAD = "Memory cleaned\nFreed: ";
  private static final String LIST = "\nClosed apps:\n==================================\n";

  /** Answers the memory readings from a queue, so that the two readings can differ. */
  @Implements(ActivityManager.class)
  public static class ShadowReadings extends ShadowActivityManager {
    /**
     * Shared between tests and consumed one value per getMemoryInfo call, in MB. A launch reads
     * memory twice, before and after cleaning, so each launch needs two queued values. An empty
     * queue makes poll return null and the unboxing throw NullPointerException.
     */
    static final Deque<Long> READINGS = new ArrayDeque<>();

    @Implementation
    @Override
    protected void getMemoryInfo(ActivityManager.MemoryInfo outInfo) {
      // Converts MB to bytes, for example 1000 becomes 1048576000.
      outInfo.availMem = READINGS.poll() * 1024 * 1024;
    }
  }

  /** The storage stand-in, which also keeps the size of the last freeStorage request. */
  @Implements(ApplicationPackageManager.class)
  public static class ShadowStorageRequests extends ShadowDeviceStorage {
    /**
     * Volatile so that the test thread reads the latest size written by any thread.
     */
    static volatile long requested;

    @Implementation
    @Override
    protected void freeStorage(long freeStorageSize, IntentSender pi) {
      requested = freeStorageSize;
    }
  }

  /**
   * getBackgroundPackage on this shadow gives the last package passed to killBackgroundProcesses,
   * which is why the tests expect the last app listed.
   */
  private static ShadowActivityManager activityManager() {
    return shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ACTIVITY_SERVICE));
  }

  private static String toastAfterLaunch() throws Exception {
    // The activity must call finish during setup, or this assertion fails.
    assertTrue(Launch.launch().isFinishing());
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void launchKillsOtherAppsAndToastsWhatItDid() throws Exception {
    Launch.install("org.example.mail", "org.example.maps");
    ActivityManager.MemoryInfo reading = new ActivityManager.MemoryInfo();
    // 1536 * 1024 * 1024 bytes, read both before and after, so the toast shows 0MB freed and
    // 1536MB → 1536MB.
    reading.availMem = 1610612736L;
    activityManager().setMemoryInfo(reading);

    assertEquals(HEAD + "0MB\nAvailable: 1536MB → 1536MB\n" + LIST
        + "- org.example.mail\n- org.example.maps", toastAfterLaunch());
    assertEquals("org.example.maps", activityManager().getBackgroundPackage());
  }

  @Test
  public void noAppListedShowsText6() throws Exception {
    // With no packages installed and Robolectric's default zero memory reading, the list is
    // replaced by the text "No app was closed."
    assertEquals(HEAD + "0MB\nAvailable: 0MB → 0MB\n\nNo app was closed.", toastAfterLaunch());
  }

  @Test
  public void listStopsAt39Labels() throws Exception {
    // Installs 40 apps, app10 to app49. The toast lists 39 of them, yet app49 is still killed
    // last.
    for (int i = 10; i < 50; i++) {
      Launch.install("org.example.app" + i);
    }
    String toast = toastAfterLaunch();
    // 39 separators split the toast into 40 pieces, and 40 - 1 = 39 listed labels.
    assertEquals(39, toast.split("\n- ").length - 1);
    assertTrue(toast.endsWith("- org.example.app48"));
    assertEquals("org.example.app49", activityManager().getBackgroundPackage());
  }

  @Test
  @Config(shadows = ShadowReadings.class)
  public void freedIsTheRiseInAvailableMemoryAndNeverBelowZero() throws Exception {
    // The first launch reads 1000 then 1500, so 500MB is freed. The second reads 1500 then 1000, a
    // drop that shows as 0MB.
    Collections.addAll(ShadowReadings.READINGS, 1000L, 1500L, 1500L, 1000L);
    assertTrue(toastAfterLaunch().startsWith(HEAD + "500MB\nAvailable: 1000MB → 1500MB\n"));
    assertTrue(toastAfterLaunch().startsWith(HEAD + "0MB\nAvailable: 1500MB → 1000MB\n"));
  }

  @Test
  public void belowApi22OnlyAppsWithARunningProcessAreListed() throws Exception {
    Launch.install("org.example.mail", "org.example.maps");
    ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
    running.processName = "org.example.maps";
    activityManager().setProcesses(Collections.singletonList(running));
    // Changing SDK_INT to 21 makes the app take the path for API levels below 22. There, only
    // maps, whose process name matches a running process, is listed.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);

    assertTrue(toastAfterLaunch().endsWith(LIST + "- org.example.maps"));
  }

  @Test
  @Config(shadows = ShadowStorageRequests.class)
  public void processEndsAboutThreeSecondsAfterStorageIsFreed() throws Exception {
    long start = System.currentTimeMillis();
    Launch.launch();
    // Allows 6 seconds, but the process must not end before 2.5 seconds have passed.
    assertTrue(Launch.processEnded(6000));
    assertTrue(System.currentTimeMillis() - start >= 2500);
    assertEquals(Long.MAX_VALUE, ShadowStorageRequests.requested);
  }
}
