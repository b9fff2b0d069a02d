/*
 * Runs BLE scanning, connection and data exchange through the platform BluetoothAdapter and a
 * bound BluetoothLeService. init registers a broadcast receiver for adapter and GATT actions,
 * subscribes to bus send requests and binds the service. A connection follows a chain:
 * connectXDevice starts a scan, the scan callback asks the service to connect when the target
 * address appears, the GATT connected broadcast sets mConnect, and service discovery then enables
 * notifications whose data comes back as ON_RECV_DATA events. The same scan callback also emits
 * ON_SCAN results and, in the mode without a GATT connection, forwards the target's advertisement
 * data.
 */
package cn.aldevia.hardware.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.aldevia.Constant.ConstantCode;
import cn.aldevia.bean.BleDevice;
import cn.aldevia.eventbus.BLEDeviceEvent;
import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.tools.XLog;
import cn.aldevia.utils.Base64Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BluetoothHelper {
    private static BluetoothHelper bluetoothHelper = null;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until the bound service connects and again after it disconnects; every use checks for
     * null first.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * The target of the last connectXDevice call; the receiver also uses it as the device id for
     * every connection and data event it sends.
     */
    private String mDeviceAddress;
    private boolean mScanning;
    private boolean isConnect;
    /**
     * Serves two roles: it is true in advertisement-only mode (connectXDevice with filter false)
     * and true once a GATT connection is made; getBleData and getCharacteristic do nothing while
     * it is false.
     */
    private boolean mConnect = false;


    private BluetoothHelper() {}

    public static BluetoothHelper getInstance() {
        if (bluetoothHelper == null) {
            bluetoothHelper = new BluetoothHelper();
        }
        return bluetoothHelper;
    }

    /**
     * Returns false early, with no receiver registered and no service bound, when BLE is
     * unsupported or there is no adapter.
     */
    public boolean init(Context context) {
        mContext = context;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);

        // On API 33 and above the receiver must declare whether it is exported; as not exported,
        // it only gets broadcasts from the system and from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBleStateChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBleStateChangeReceiver, intentFilter);
        }
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SENDXDEVICEDATA, eventListener);

        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        // Binding completes asynchronously, so mBluetoothLeService stays null for a while and scan
        // records seen before then cannot trigger a connect.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        return mBluetoothAdapter.isEnabled();
    }

    /**
     * A send request is written only when the service is bound and a matching characteristic is
     * found on a connected device; otherwise it is dropped without any event.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            switch (event.getType()) {
                case StringEvent.ON_SENDXDEVICEDATA: {
                    String message = ((StringEvent) event).getArgs();
                    Gson gson = new Gson();
                    Map<String, String> param = gson.fromJson(message, new TypeToken<Map<String, String>>() {
                    }.getType());
                    String serviceUUID = param.get("serviceUUID");
                    String charUUID = param.get("charUUID");
                    String data = param.get("data");
                    try {
                        byte[] dataByte = Base64Utils.decode(data);
                        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(serviceUUID, charUUID);
                        if (mBluetoothLeService != null && gattCharacteristic != null) {
                            mBluetoothLeService.setWriteCharacteristic(gattCharacteristic, dataByte);
                        }
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public boolean getBlueStatus() {
        return mBluetoothAdapter.isEnabled();
    }


    public int startScan() {
        mScanning = true;
        // ON_SCAN results flow from mLeScanCallback for as long as mScanning stays true.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        return ConstantCode.CODE_SUCCESS;
    }

    public int stopScan() {
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * Both branches restart the LE scan on mDeviceAddress. The filter flag decides whether
     * matching records are forwarded as data or used to start a GATT connection.
     */
    public int connectXDevice(String deviceAddress,boolean filter ) {
        mScanning = false;
        isConnect=filter ;
        BleDevice bleDevice ;
        if (!filter ) {
        	 mDeviceAddress = deviceAddress;
            // mConnect true with isConnect false makes the first check in onLeScan forward every
            // record from this address.
            mConnect = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            bleDevice=new BleDevice();
            bleDevice.setState(1);
            bleDevice.setDeviceId(deviceAddress);
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        } else {
            mDeviceAddress = deviceAddress;
            bleDevice=new BleDevice();
            bleDevice.setState(0);
            // Clearing mConnect is what allows the second check in onLeScan to start the GATT
            // connection when the address is next seen.
            mConnect = false;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            bleDevice.setDeviceId(mDeviceAddress);
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        }

        return ConstantCode.CODE_SUCCESS;
    }

    public int disconnectXDevice(String deviceAddress) {
        // Cleared before the service disconnects, so advertisement forwarding stops at once
        // instead of waiting for the disconnect broadcast.
        mConnect = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * Each record is checked three times, once for each role: forwarding advertisement data,
     * starting a connection and reporting scan results.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mConnect && !isConnect && device.getAddress().equals(mDeviceAddress)) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(scanRecord));
                bleDevice.setDeviceId(device.getAddress());
                bleDevice.setDevice(device);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice));
            }
            // The scan keeps running, and mConnect only becomes true on GATT_CONNECTED, so until
            // then each matching record calls initialize and connect again.
            if (!mConnect&&isConnect && device.getAddress().equals(mDeviceAddress)) {
                if (mBluetoothLeService != null && mBluetoothLeService.initialize()) {
                    mBluetoothLeService.connect(mDeviceAddress);
                }
            }
            // connectXDevice clears mScanning, so ON_SCAN stops once a connection is requested.
            if (mScanning) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(scanRecord));
                bleDevice.setDeviceId(device.getAddress());
                bleDevice.setDevice(device);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_SCAN, bleDevice));
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this connection only works with
            // an in-process binding of BluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * Actions are first mapped to case numbers; the ACL connected and disconnected actions are in
     * the filter but map to -1 and are ignored.
     */
    private final BroadcastReceiver mBleStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BleDevice bleDevice = new BleDevice();
            final String action = intent.getAction();
            int actionCase = -1;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    actionCase = 0;
                    break;
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    actionCase = 1;
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    actionCase = 2;
                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    actionCase = 3;
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    actionCase = 4;
                    break;
            }
            switch (actionCase) {
                case 0:
                    // A missing extra yields ERROR, which matches neither branch and is only
                    // logged.
                    int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (status == BluetoothAdapter.STATE_ON) {
                        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "on"));
                    } else if (status == BluetoothAdapter.STATE_OFF) {
                        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "off"));
                    }
                    Log.v("huige","蓝牙状态改变"+status);
                    XLog.debug("Bluetooth state onChange:" + status);
                    break;
                case 1:
                    // Successfully connected to the GATT Server
                    mConnect = true;
                    // Setting mConnect here enables getBleData and getCharacteristic for this
                    // connection; state 1 goes out with the stored target address.
                    bleDevice.setState(1);
                    bleDevice.setDeviceId(mDeviceAddress);
                    EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
                    break;
                case 2:
                    // Disconnect the GATT Server
                    mConnect = false;
                    // mConnect is cleared, so writes and notification setup stop until the next
                    // connect.
                    bleDevice.setState(2);
                    bleDevice.setDeviceId(mDeviceAddress);
                    EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
                    break;
                // Discovery follows a GATT connect, so mConnect is already true when getBleData
                // checks it.
                case 3:
                    // Enable notifications on the data characteristic.
                    getBleData();
                    break;
                case 4:
                    // Get the Data In this time
                    byte[] myData = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    // A broadcast without a byte array extra produces no event.
                    if (null != myData) {
                        BleDevice bleData = new BleDevice();
                        bleData.setData(Base64Utils.encode(myData));
                        bleData.setDeviceId(mDeviceAddress);
                        EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleData));
                    }
                    break;
            }
        }
    };

    /**
     * Enables notifications on each notifiable characteristic whose UUID contains "ffb2", inside
     * services whose UUID contains "ffb0". It does nothing unless connected with the service
     * bound.
     */
    public void getBleData() {
        final List<BluetoothGattService> gattServices;
        // Any exception during the walk ends it quietly, leaving notifications enabled only on the
        // characteristics reached so far.
        try {
            if (mConnect && mBluetoothLeService != null) {
                gattServices = mBluetoothLeService.getSupportedGattServices();
                for (BluetoothGattService gattService : gattServices) {
                    // The test needs the match past index 0; for a full UUID string such as
                    // "0000ffb0-0000-1000-8000-00805f9b34fb", "ffb0" is found at index 4, so it
                    // passes.
                    if (gattService.getUuid().toString().indexOf("ffb0") > 0) {
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            if (characteristic == null) continue;
                            // Properties are a bit mask; ANDing with PROPERTY_NOTIFY gives 0 when
                            // the bit is absent, and such characteristics are skipped.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0)
                                continue;
                            if (characteristic.getUuid().toString().indexOf("ffb2") > 0) {
                                mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches by lowercase substring with >= 0, so a short id such as "FFB2" matches "0000ffb2-…".
     * When several characteristics match, the last one in iteration order wins, and null is
     * returned when not connected or nothing matches.
     */
    private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String charUUID) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        if (mConnect && mBluetoothLeService != null) {
            final List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().toString().indexOf(serviceUUID.toLowerCase()) >= 0) {
                    //find target service
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        if (characteristic != null
                                && characteristic.getUuid().toString().indexOf(charUUID.toLowerCase()) >= 0) {
                            gattCharacteristic = characteristic;
                        }
                    }
                }
            }
        }
        return gattCharacteristic;
    }
}
