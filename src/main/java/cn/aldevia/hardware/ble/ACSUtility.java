/*
 * Wraps the platform Bluetooth API so that a caller sees one BLE port through IACSUtilityCallback.
 * enumAllPorts scans until stopEnum, reporting each scan result. openPort starts a GATT
 * connection. A successful connection leads to service discovery and a search for the data
 * characteristic; if it is found, notifications are switched on and didOpenPort(true) is reported.
 * mGatt, mDataCharacteristic and mPort hold the one open port, and portClosed clears them.
 * portClosed is reached from closePort, from a failed discovery or from a dropped link, and it
 * reports a close or a failed open.
 */
package cn.aldevia.hardware.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * One serial-like BLE port on the platform Bluetooth API: it scans for ports, opens one over GATT
 * and moves bytes through its data characteristic (UUID containing "ffb2" in a service containing
 * "ffb0"), reporting everything to an IACSUtilityCallback.
 */
public class ACSUtility {

    public interface IACSUtilityCallback {
        void utilReadyForUse();

        void didFinishedEnumPorts();

        void didFoundPort(blePort port);

        void didOpenPort(blePort port, Boolean isSuccess);

        void didClosePort(blePort port);

        void didPackageSended(boolean isSuccess);

        void didPackageReceived(blePort port, byte[] data);

        void didLeScan(blePort port, byte[] scanRecord);

        void didBLEStateChanged(int status);

        void heartbeatDebug();
    }

    /**
     * Wraps a BluetoothDevice; the address constructor goes through the default adapter, whose
     * getRemoteDevice rejects a malformed address with IllegalArgumentException.
     */
    public static class blePort {
        public BluetoothDevice _device;

        public blePort(String address) {
            this(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }

        blePort(BluetoothDevice device) {
            _device = device;
        }
    }

    private final Context mContext;
    private final IACSUtilityCallback mCallback;
    private final BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private blePort mPort;
    /**
     * Non-null only from a successful service discovery until portClosed, so isConnect and
     * writePort both read it as the open-port flag.
     */
    private BluetoothGattCharacteristic mDataCharacteristic;

    public ACSUtility(Context context, IACSUtilityCallback callback) {
        mContext = context;
        mCallback = callback;
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From Android 13 the export flag can be passed; NOT_EXPORTED still lets system broadcasts
        // such as the adapter state change through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mStateReceiver, filter);
        }
        // Called synchronously inside the constructor, so the callback runs before the caller has
        // its ACSUtility reference; with no adapter it is never called.
        if (mAdapter != null) {
            mCallback.utilReadyForUse();
        }
    }

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * A port is open: connected, with notifications on its data characteristic.
     */
    public boolean isConnect() {
        return mDataCharacteristic != null;
    }

    public void enumAllPorts() {
        // Results keep arriving until stopEnum; didFinishedEnumPorts is reported only there, not
        // when scanning ends by any other path.
        mAdapter.startLeScan(mScanCallback);
    }

    public void stopEnum() {
        mAdapter.stopLeScan(mScanCallback);
        mCallback.didFinishedEnumPorts();
    }

    /**
     * Connects over GATT; didOpenPort tells whether the port's data characteristic was found.
     */
    public void openPort(blePort port) {
        // Stored before connecting so that every later callback can name the port.
        mPort = port;
        mGatt = port._device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Disconnects and closes the open port and reports it; with no port open it does nothing.
     */
    public void closePort() {
        if (mGatt != null) {
            // didClosePort is reported at once, without waiting for the link to drop; the later
            // disconnect callback finds mGatt null and reports nothing more.
            mGatt.disconnect();
            portClosed(true);
        }
    }

    public void writePort(byte[] data) {
        // didPackageSended fires on every call: false with no open port or when the stack refuses
        // the write, true when the write was started (not acknowledged).
        boolean sent = false;
        if (mGatt != null && mDataCharacteristic != null) {
            mDataCharacteristic.setValue(data);
            sent = mGatt.writeCharacteristic(mDataCharacteristic);
        }
        mCallback.didPackageSended(sent);
    }

    /**
     * Closes the GATT client once; opened tells whether the port got as far as didOpenPort(true).
     */
    private synchronized void portClosed(boolean opened) {
        if (mGatt == null) {
            return;
        }
        mGatt.close();
        mGatt = null;
        mDataCharacteristic = null;
        if (opened) {
            mCallback.didClosePort(mPort);
        } else {
            mCallback.didOpenPort(mPort, false);
        }
    }

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            blePort port = new blePort(device);
            mCallback.didFoundPort(port);
            mCallback.didLeScan(port, scanRecord);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // isConnect() decides the report: a link lost before the data characteristic was
                // found becomes didOpenPort(false), and a loss after it becomes didClosePort.
                portClosed(isConnect());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                // indexOf > 0 needs the text past the first character; in a 16-bit UUID's long
                // form "0000ffb0-…" it sits at index 4. When several characteristics match, the
                // last one wins.
                if (service.getUuid().toString().indexOf("ffb0") > 0) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().indexOf("ffb2") > 0) {
                            mDataCharacteristic = characteristic;
                        }
                    }
                }
            }
            // Without the characteristic the port is unusable, so the connection is dropped and
            // reported as a failed open.
            if (mDataCharacteristic == null) {
                gatt.disconnect();
                portClosed(false);
                return;
            }
            // Notifications are requested before the open is reported; the descriptor write
            // completes asynchronously.
            BluetoothLeService.setNotification(gatt, mDataCharacteristic, true);
            mCallback.didOpenPort(mPort, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallback.didPackageReceived(mPort, characteristic.getValue());
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR stands in when the intent carries no state extra.
            mCallback.didBLEStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    };
}
