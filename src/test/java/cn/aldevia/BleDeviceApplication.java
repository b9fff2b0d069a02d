package cn.aldevia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

/**
 * The real WebKitApp on a phone with Bluetooth LE, switched on: Robolectric's package manager
 * reports the feature and its adapter is on before the app's own start runs.
 */
public class BleDeviceApplication extends WebKitApp {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        super.onCreate();
    }
}
