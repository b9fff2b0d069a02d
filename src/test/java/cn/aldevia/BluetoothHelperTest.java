/*
 * Drives BluetoothHelper directly rather than through the page bridge, with a real
 * BluetoothLeService bound in the test app, and checks each step by the javascript: calls that
 * reach the page. The before step binds the service, initialises the helper and then drains the
 * page calls made so far, so each test's reply and calls see only what its own steps cause. The
 * tests reuse BluetoothTest's MAC, data characteristic, advertise and dataService.
 */
package cn.aldevia;

import static cn.aldevia.BluetoothTest.DATA;
import static cn.aldevia.BluetoothTest.MAC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;

import cn.aldevia.hardware.ble.BluetoothHelper;
import cn.aldevia.hardware.ble.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BluetoothHelper's own calls, with the real BluetoothLeService bound; the page shows what reaches
 * the bus.
 */
public class BluetoothHelperTest extends AppTestCase {
    /**
     * Robolectric's default adapter: advertise feeds its running LE scans, and its remote device
     * for MAC holds the GATT clients opened to it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothHelper helper;

    @Before
    public void bindService() {
        // setupService creates the service; its binder is then registered for the service's
        // component, so binding to BluetoothLeService from the app is answered with this instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(WebKitApp.getApp()).setComponentNameAndServiceForBindService(
                new ComponentName(WebKitApp.getApp(), BluetoothLeService.class), service.onBind(null));
        helper = BluetoothHelper.getInstance();
        // Init has to report success; otherwise the tests would run against a helper that never
        // started.
        assertTrue(helper.init(WebKitApp.getApp()));
        // Throws away the calls made during start-up and init, because reply demands exactly one
        // matching call.
        pageCalls();
    }

    @Test
    public void scanConnectReceiveSendAndDisconnectOverTheService() {
        helper.startScan();
        BluetoothTest.advertise(adapter, new byte[]{2, 1, 6});
        assertEquals("AgEG", reply("onScanXDeviceResult").get("data"));
        helper.stopScan();

        // The connect waits for the device to be seen.
        helper.connectXDevice(MAC, true);
        // Gson reads every JSON number as a Double, so state 0 arrives as 0.0; 0 is what the page
        // hears while the connect is still pending.
        assertEquals(0.0, reply("onXDeviceStateChange").get("state"));
        BluetoothTest.advertise(adapter, new byte[]{2, 1, 6});
        // The advertisement let the connect go ahead; the first GATT client opened on the device
        // is the one in use.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattService service = BluetoothTest.dataService();
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(DATA);
        // The standard client characteristic configuration descriptor; without it on the
        // characteristic there is nowhere to write the enable-notification value checked below.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        assertEquals(1.0, reply("onXDeviceStateChange").get("state"));
        // Once the services were found, notifications were switched on at the device.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        characteristic.setValue(new byte[]{7, 7});
        // Calls the helper's GATT callback as the device would when it notifies, passing the value
        // just set.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        Map<String, Object> received = reply("onRecvXDeviceData");
        assertEquals(MAC, received.get("deviceid"));
        assertEquals("Bwc=", received.get("data"));

        // The short service and characteristic ids are given in upper and lower case, and the
        // write still lands on the data characteristic.
        page.sendXDeviceData("{\"serviceUUID\":\"FFB0\",\"charUUID\":\"ffb2\",\"data\":\"AQI=\"}", "onSend");
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());

        helper.disconnectXDevice(MAC);
        assertEquals(2.0, reply("onXDeviceStateChange").get("state"));
    }

    @Test
    public void withoutFilterAdvertisementsAreDataUntilDisconnect() {
        // With false no GATT client is opened; state 1 is reported at once and the device's
        // advertisements take the place of received data.
        helper.connectXDevice(MAC, false);
        assertEquals(1.0, reply("onXDeviceStateChange").get("state"));
        BluetoothTest.advertise(adapter, new byte[]{9, 8});
        assertEquals("CQg=", reply("onRecvXDeviceData").get("data"));

        helper.disconnectXDevice(MAC);
        BluetoothTest.advertise(adapter, new byte[]{9, 8});
        // After the disconnect the same advertisement produces no onRecvXDeviceData call.
        assertTrue(calls("onRecvXDeviceData").isEmpty());
    }

    @Test
    public void adapterStateReachesThePage() {
        // The shadow adapter is switched off before the broadcast, so getBlueStatus reads off as
        // well as the broadcast saying so.
        shadowOf(adapter).setEnabled(false);
        WebKitApp.getApp().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(helper.getBlueStatus());
        // BDEBLEHelper, which the app started, tells the page too.
        List<Map<String, Object>> changes = calls("onXBluetoothStateChange");
        assertEquals(2, changes.size());
        assertEquals("off", changes.get(0).get("state"));
        assertEquals("off", changes.get(1).get("state"));
    }
}
