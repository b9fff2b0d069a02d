/*
 * Keeps at most one BluetoothGatt client inside a bound service. Callers bind, get the service
 * through LocalBinder, call initialize, then connect by address. Connection, discovery and
 * incoming notifications are announced as broadcasts instead of callbacks. connect reuses the
 * client for the same address and closes it before moving to another address. setNotification is
 * static so that ACSUtility can switch notifications on its own client.
 */
package cn.aldevia.hardware.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Bound service holding one GATT connection. It broadcasts the connection's events as the
 * ACTION_* intents that BluetoothHelper listens for.
 */
public class BluetoothLeService extends Service {
    /**
     * These action strings are sent with sendBroadcast; a receiver must filter on the same values
     * to hear them.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which a device reads
     * to start or stop notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address of the last connect call; it lets a repeat call for the same device reuse
     * mBluetoothGatt.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // The adapter is looked up once; later calls only report whether it exists.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the device at address, reusing the connection to it when there is one.
     */
    public boolean connect(String address) {
        // connect fails until initialize has found an adapter.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // The existing client reconnects; the result is whether the platform accepted the
            // request.
            return mBluetoothGatt.connect();
        }
        if (mBluetoothGatt != null) {
            // Closing the old client before creating the new one keeps a single client alive.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // True means the attempt started; the outcome arrives as ACTION_GATT_CONNECTED or
        // ACTION_GATT_DISCONNECTED.
        return true;
    }

    public void disconnect() {
        // The client stays open so that connect can reuse it for the same address.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null with no client; the list fills only after ACTION_GATT_SERVICES_DISCOVERED.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Turns the characteristic's notifications on or off, on this side and on the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            setNotification(mBluetoothGatt, characteristic, enabled);
        }
    }

    /**
     * Turns the characteristic's notifications on gatt on or off, on this side and, through its
     * client configuration descriptor, on the device; ACSUtility uses it too.
     */
    static void setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, notifications are only switched locally and the device is never
        // told.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void setWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt != null) {
            // Does nothing with no client; whether the write was accepted is not returned.
            characteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The connected broadcast goes out before discovery starts; status is not checked for
            // either state.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The received value travels as a byte array under EXTRA_DATA.
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
        }
    };
}
