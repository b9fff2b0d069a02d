package cn.aldevia.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device as the page sees it: its id (the address), the Base64 data it sent and its
 * connection state (0 connecting, 1 connected, 2 disconnected).
 */
public class BleDevice {
    private BluetoothDevice device;
    private String deviceId;
    private String data;
    private int state;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
