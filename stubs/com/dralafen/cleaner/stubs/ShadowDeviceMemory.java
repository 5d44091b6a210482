/*
 * Stand-in for the device's memory reading, a Robolectric shadow: Robolectric answers
 * ActivityManager.getMemoryInfo with zeros, so this reads this machine's available memory
 * (Linux's MemAvailable in /proc/meminfo) at each call.
 */
package com.dralafen.cleaner.stubs;

import android.app.ActivityManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowDeviceMemory extends ShadowActivityManager {
  @Implementation
  @Override
  protected void getMemoryInfo(ActivityManager.MemoryInfo outInfo) {
    try {
      for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
        if (line.startsWith("MemAvailable:")) {
          // Sets only availMem, from this machine; Android's getMemoryInfo also fills totalMem,
          // threshold and lowMemory.
          outInfo.availMem = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
