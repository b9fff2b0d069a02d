package cn.aldevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * The real WebKitApp on a phone with Bluetooth LE: Robolectric's package manager reports the
 * feature before the app's own start runs.
 */
public class BleDeviceApplication extends WebKitApp {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        super.onCreate();
    }
}
