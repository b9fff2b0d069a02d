/*
 * Bridges the app's event bus to a BLE serial-port helper, ACSUtility, which is created in init
 * together with the callback object that receives all of its results. Scanning and connecting are
 * started here, but outcomes arrive later through the callback, which turns port opens, closes,
 * received packets, scan records and adapter state changes into bus events. The boolean fields
 * mScanning, isConnect, isPortOpen and mDeviceAddress are shared between the public methods and
 * the callback and decide which events a scan record produces. init must run first, because every
 * other method uses the utility it creates.
 */
package cn.aldevia.hardware.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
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
import java.util.Map;

public class BDEBLEHelper {
    /**
     * Created lazily on the first getInstance call; later calls return the same object.
     */
    private static BDEBLEHelper bluetoothHelper = null;
    private static final String TAG = "lyy-BDEBLEHelper";
    private Context mContext;
    private ACSUtility utility;
    private boolean utilAvailable;
    /**
     * Holds the filter argument of the last connectXDevice call; while false, scan records from
     * mDeviceAddress are forwarded as received data.
     */
    private boolean isConnect;
    private boolean isPortOpen;
    /**
     * Gates ON_SCAN events in didLeScan; cleared by stopScan, connectXDevice and the end of an
     * enumeration.
     */
    private boolean mScanning;
    private String mDeviceAddress;
    private BDEBLEHelper() {
    }

    public static BDEBLEHelper getInstance() {
        if (bluetoothHelper == null) {
            bluetoothHelper = new BDEBLEHelper();
        }
        return bluetoothHelper;
    }

    /**
     * Returns false without registering anything when the device lacks BLE; otherwise it
     * subscribes to send requests, creates the utility and reports whether the adapter is
     * currently enabled.
     */
    public boolean init(Context context) {
        mContext = context;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SENDXDEVICEDATA, eventListener);

        utility = new ACSUtility(mContext, userCallback);
        return utility.isEnabled();
    }

    /**
     * Handles send requests whose argument is a JSON object with string keys serviceUUID, charUUID
     * and data, where data is Base64 text.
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
                        // writePort takes no UUID, so the bytes go to whichever port the utility
                        // has open.
                        utility.writePort(dataByte);
                    } catch (UnsupportedEncodingException e) {
                    }
                    // A data string that cannot be decoded ends the handling here without any
                    // write or event.
                    break;
                }
                default:
                    break;
            }
        }
    };

    public boolean getBlueStatus() {
        return utility.isEnabled();
    }


    public int startScan() {
        mScanning = true;
        // mScanning is set before enumeration starts, so records that arrive at once are already
        // reported as ON_SCAN.
        utility.enumAllPorts();
        return ConstantCode.CODE_SUCCESS;
    }

    public int stopScan() {
        mScanning = false;
        utility.stopEnum();
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * With filter false, no port is opened and the device is followed through its scan records.
     * With filter true, a port is opened and the result arrives later in didOpenPort.
     */
    public int connectXDevice(String deviceAddress,boolean filter ) {
        Log.v("huige", "调用connectXDevice");
        mScanning = false;
        isConnect=filter ;
        BleDevice bleDevice ;
        if (!filter ) {
             mDeviceAddress = deviceAddress;
            // Setting isPortOpen without opening a port is what lets didLeScan forward this
            // address's records as ON_RECV_DATA; state 1 is dispatched at once, the same value
            // didOpenPort sends on success.
            isPortOpen=true;
            utility.enumAllPorts();
            bleDevice=new BleDevice();
            bleDevice.setState(1);
            bleDevice.setDeviceId(deviceAddress);
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        } else {
            // Nothing happens, and no event is sent, when the utility already reports a
            // connection.
            if (!utility.isConnect()) {
                ACSUtility.blePort portC = new ACSUtility.blePort(deviceAddress);
                if(isPortOpen){
                    // The open port is closed and enumeration stopped before the new port is
                    // opened; state 0 then marks the pending open until didOpenPort reports 1 or
                    // 2.
                    utility.closePort();
                }
                utility.stopEnum();
                utility.openPort(portC);
                bleDevice=new BleDevice();
                bleDevice.setState(0);
                bleDevice.setDeviceId(deviceAddress);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
            }
        }

        return ConstantCode.CODE_SUCCESS;
    }

    public int disconnectXDevice(String deviceAddress) {
        // The deviceAddress argument is ignored; the utility closes whatever port it holds, and
        // didClosePort reports state 2.
        utility.closePort();
        return ConstantCode.CODE_SUCCESS;
    }

    private ACSUtility.IACSUtilityCallback userCallback =new ACSUtility.IACSUtilityCallback() {
        @Override
        public void utilReadyForUse() {
            utilAvailable = true;
        }

        @Override
        public void didFinishedEnumPorts() {
            mScanning = false;
        }

        @Override
        public void didFoundPort(ACSUtility.blePort port) {

        }

        @Override
        public void didOpenPort(ACSUtility.blePort port, Boolean isSuccess) {
            // Success is reported as state 1 and failure as state 2, the same value a close
            // reports.
            isPortOpen=isSuccess ;
            BleDevice bleDevice = new BleDevice();
            bleDevice.setState(isSuccess ? 1 : 2);
            bleDevice.setDeviceId(port._device.getAddress());
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        }

        @Override
        public void didClosePort(ACSUtility.blePort port) {
            isPortOpen=false ;
            BleDevice bleDevice = new BleDevice();
            bleDevice.setState(2);
            bleDevice.setDeviceId(port._device.getAddress());
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));

        }

        @Override
        public void didPackageSended(boolean isSuccess) {

        }

        @Override
        public void didPackageReceived(ACSUtility.blePort port, byte[] data) {
            Log.i(TAG, "didPackageReceived: "+Base64Utils.encode(data));
            Log.v("huige","数据->"+Base64Utils.encode(data));
            // Only non-null packets are forwarded, as Base64 text tagged with the sender's
            // address.
            if (null != data) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(data));
                bleDevice.setDeviceId(port._device.getAddress());
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice));
            }
        }

        @Override
        public void didLeScan(ACSUtility.blePort port, byte[] scanRecord) {
            // The two checks are independent, so a single record can produce both an ON_SCAN and
            // an ON_RECV_DATA event.
            if (mScanning) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(scanRecord));
                bleDevice.setDeviceId(port._device.getAddress());
                bleDevice.setDevice(port._device);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_SCAN, bleDevice));
            }
            // Example: after connectXDevice(addr, false), isPortOpen is true and isConnect false,
            // so every record from addr is forwarded; after connectXDevice(addr, true), isConnect
            // is true and this branch stays off.
            if (isPortOpen&&!isConnect&&port._device.getAddress().equals(mDeviceAddress)) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(scanRecord));
                bleDevice.setDeviceId(port._device.getAddress());
                bleDevice.setDevice(port._device);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice));
            }
        }

        @Override
        public void didBLEStateChanged(int status) {
            // Only STATE_ON and STATE_OFF reach the bus; intermediate states such as turning on
            // are only logged.
            if (status == BluetoothAdapter.STATE_ON) {
                EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "on"));
            } else if (status == BluetoothAdapter.STATE_OFF) {
                EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "off"));
            }
            Log.v("huige","蓝牙状态改变"+status);
            XLog.debug("Bluetooth state onChange:" + status);
        }

        @Override
        public void heartbeatDebug() {

        }
    };

}
