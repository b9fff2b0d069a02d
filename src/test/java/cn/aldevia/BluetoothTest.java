/*
 * Drives the page's Bluetooth calls through the xLinkBLE bridge, while Robolectric's shadow
 * adapter and GATT play both radio and device. advertise feeds one scan record to each running LE
 * scan, dataService builds the ffb0 service with its ffb2 characteristic, and connectGattPort uses
 * that service to bring a GATT connection up, which the send and receive tests then build on.
 * Results are read back as the JSON arguments of the page's callbacks, where Gson turns each
 * number into a Double.
 */
package cn.aldevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The page's Bluetooth calls, with Robolectric's shadows playing the radio and the device.
 */
public class BluetoothTest extends AppTestCase {
    /**
     * The one device every test talks to; the page's deviceid and mac and the remote device looked
     * up on the adapter all use it.
     */
    static final String MAC = "C8:FD:19:00:00:01";
    /**
     * Full 128-bit forms of the short ids ffb0 and ffb2 on the Bluetooth base UUID.
     */
    static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The device advertises once to every running LE scan.
     */
    static void advertise(BluetoothAdapter adapter, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Scale");
        // Walks a copy of the registered callbacks so that a callback which starts or stops a scan
        // while it runs cannot change the list being iterated; -60 is the signal strength handed
        // over with the record.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /**
     * A GATT service ffb0 with the data characteristic ffb2, which notifies and takes writes.
     */
    static BluetoothGattService dataService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify lets the device push values to the app and write lets the app send bytes; the
        // send and receive test uses both.
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private static double state(Map<String, Object> change) {
        // Every state change must name MAC; the cast works because Gson parses JSON numbers as
        // Double, so state 1 comes back as 1.0.
        assertEquals(MAC, change.get("deviceid"));
        return (Double) change.get("state");
    }

    /**
     * Connects over GATT and lets the device accept the connection with the data service.
     */
    private BluetoothGatt connectGattPort() {
        page.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":true}", "onConnect");
        // The connect call opened a GATT client on the device; the first one is the app's.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = dataService();
        shadowGatt.addDiscoverableService(service);
        // Lets the app's request to switch notifications on for the data characteristic succeed.
        shadowGatt.allowCharacteristicNotification(service.getCharacteristic(DATA));
        // Reports the connection to the app's GATT callback; from here the app decides, by the
        // services offered, whether the port opens.
        shadowGatt.notifyConnection(MAC);
        return gatt;
    }

    @Test
    public void initDeviceBTAndStateChangesFollowTheAdapter() {
        page.initDeviceBT("onInit");
        // A freshly started app has the adapter on, so the first call reports on.
        assertEquals("on", reply("onInit").get("state"));

        // The shadow is switched off before the broadcast so that the later initDeviceBT reports
        // off as well.
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("off", reply("onXBluetoothStateChange").get("state"));
        page.initDeviceBT("onInit");
        assertEquals("off", reply("onInit").get("state"));

        // Passing states reach no page.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        // calls also runs the queued tasks, so an empty list means the broadcast was fully handled
        // without any page call.
        assertTrue(calls("onXBluetoothStateChange").isEmpty());
    }

    @Test
    public void scanReportsAdvertisementsUntilStopped() {
        page.startScanXDevice("onStart");
        // 200 is the success status the bridge answers with, read back as 200.0.
        assertEquals(200.0, reply("onStart").get("status"));
        advertise(adapter, new byte[]{2, 1, 6});

        // One advertisement gives exactly one result, carrying the device's address as both
        // deviceid and mac, the shadow's name and the raw record in Base64.
        Map<String, Object> found = reply("onScanXDeviceResult");
        assertEquals(MAC, found.get("deviceid"));
        assertEquals(MAC, found.get("mac"));
        assertEquals("Scale", found.get("name"));
        assertEquals("AgEG", found.get("data"));

        page.stopScanXDevice("onStop");
        assertEquals(200.0, reply("onStop").get("status"));
        advertise(adapter, new byte[]{2, 1, 6});
        assertTrue(calls("onScanXDeviceResult").isEmpty());
    }

    @Test
    public void connectOverGattOpensThePortAndDisconnectClosesIt() {
        BluetoothGatt gatt = connectGattPort();
        List<Map<String, Object>> changes = calls("onXDeviceStateChange");
        // Connecting, then connected: 0 comes from the connect call itself and 1 from the notified
        // connection.
        assertEquals(2, changes.size());
        assertEquals(0.0, state(changes.get(0)), 0);
        assertEquals(1.0, state(changes.get(1)), 0);

        page.disconnectXDevice("{\"deviceid\":\"" + MAC + "\"}", "onDisconnect");
        assertEquals(2.0, state(reply("onXDeviceStateChange")), 0);
        // Disconnecting closes the GATT client as well as telling the page state 2.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void connectWithoutGattForwardsTheDevicesAdvertisements() {
        page.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":false}", "onConnect");
        assertEquals(1.0, state(reply("onXDeviceStateChange")), 0);
        // With type false no GATT client is opened at all, yet the page is told connected straight
        // away.
        assertTrue(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());

        advertise(adapter, new byte[]{9, 8});
        Map<String, Object> data = reply("onRecvXDeviceData");
        assertEquals(MAC, data.get("deviceid"));
        assertEquals("CQg=", data.get("data"));
    }

    @Test
    public void sendAndReceiveMoveBytesThroughTheDataCharacteristic() {
        BluetoothGatt gatt = connectGattPort();
        // Drops the two state changes of the connect so that reply below sees only the send.
        pageCalls();

        page.sendXDeviceData("{\"data\":\"AQI=\"}", "onSend");
        assertEquals(200.0, reply("onSend").get("status"));
        // The Base64 text was decoded into the two bytes written to the device.
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());

        // Text that is not Base64 writes nothing.
        page.sendXDeviceData("{\"data\":\"@@\"}", "onSend");
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(DATA);
        // 0xA5 is above 127 and needs the cast to byte; it still reaches the page intact.
        characteristic.setValue(new byte[]{(byte) 0xA5, 0x10});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        Map<String, Object> received = reply("onRecvXDeviceData");
        assertEquals(MAC, received.get("deviceid"));
        assertEquals("pRA=", received.get("data"));
    }

    @Test
    public void aDeviceWithoutTheDataServiceFailsToOpen() {
        page.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":true}", "onConnect");
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        // The device offers only a service other than ffb0, so the data characteristic is absent
        // once services are found.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(MAC);

        // Without the data service the app closes the GATT client and leaves the link unconnected.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(gatt).isConnected());
        // The page hears connecting, then disconnected, never connected.
        List<Map<String, Object>> changes = calls("onXDeviceStateChange");
        assertEquals(2, changes.size());
        assertEquals(0.0, state(changes.get(0)), 0);
        assertEquals(2.0, state(changes.get(1)), 0);
        // Nothing is open to write to.
        page.sendXDeviceData("{\"data\":\"AQI=\"}", "onSend");
        // No client was open, so the send wrote nothing at all.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }
}
