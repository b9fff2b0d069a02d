/*
 * Wraps a BleDevice as the payload of a bus event and defines three BLE type strings; the type
 * passed in decides which listeners registered on an EventBus receive it.
 */
package cn.aldevia.eventbus;

import cn.aldevia.bean.BleDevice;

public class BLEDeviceEvent extends DataEvent<BleDevice> {

    public static final String ON_SCAN = "cn.aldevia.xwebkit.ON_BLE_SCAN";

    public static final String STATUS_CHANGED = "cn.aldevia.xwebkit.STATUS_BLE_CHANGED";

    public static final String ON_RECV_DATA = "cn.aldevia.xwebkit.ON_RECV_DATA";

    public BLEDeviceEvent(Object source, String type, BleDevice args) {
        super(source, type, args);
    }

    /**
     * Factory that only forwards to the constructor.
     */
    public static BLEDeviceEvent newInstance(Object source, String type, BleDevice args) {
        return new BLEDeviceEvent(source, type, args);
    }
}
