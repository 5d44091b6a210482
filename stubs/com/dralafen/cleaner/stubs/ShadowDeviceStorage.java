/*
 * Stand-in for the device's storage service, a Robolectric shadow: Robolectric makes
 * PackageManager.freeStorageAndNotify a no-op, so this reports the request's completion to
 * the observer that it is given, as the system does once it has freed what it can.
 */
package com.dralafen.cleaner.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(ApplicationPackageManager.class)
public class ShadowDeviceStorage extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
    try {
      // Answers success at once on the caller's thread, whatever the size; Android answers
      // asynchronously after trying to free storage.
      observer.onRemoveCompleted(null, true);
    } catch (RemoteException e) {
      throw e.rethrowFromSystemServer();
    }
  }
}
