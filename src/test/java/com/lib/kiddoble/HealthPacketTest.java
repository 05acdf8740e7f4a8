/*
 * Feeds health packets to KiddoConnection as indications on a simulated GATT characteristic and
 * checks the broadcast each packet type produces. connect registers a receiver for the five
 * HEALTH_DATA_NOTIFICATION actions, builds the connection against a shadow device, exposes the
 * health service, and sets a child id that each parsed item must carry. packet builds [length,
 * type, little-endian timestamp, data], and notify joins packets into one value, hands it to
 * onCharacteristicChanged and idles the main looper so the broadcasts are delivered before any
 * assertion.
 */
package com.lib.kiddoble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoLogData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Prefs;
import com.lib.kiddoble.util.kiddoPartialData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Health notifications fed to KiddoConnection and the broadcasts its parsers send on. */
@RunWith(RobolectricTestRunner.class)
public class HealthPacketTest {
    /**
     * Intents in the order the receiver got them; the tests index into it by position.
     */
    private final List<Intent> sent = new ArrayList<>();
    private KiddoConnection connection;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic health;

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        // Prefs is initialized before the connection is built.
        Prefs.initPrefs(context);
        IntentFilter filter = new IntentFilter();
        for (String type : new String[]{"packedAll", "packedActivity", "packedSpO2", "packedLog", "packedUnreadData"}) {
            filter.addAction("HEALTH_DATA_NOTIFICATION_" + type);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Kiddo-1");
        // An interrupt cuts short the 3 s wait before connecting and the 4 s wait after discovery.
        Thread.currentThread().interrupt();
        connection = new KiddoConnection(context, "", device, null, false, false, "", false);
        // The constructor opens a GATT on the device; its shadow is the one the health service is
        // added to.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(Constants.HEALTH_DATA_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        health = new BluetoothGattCharacteristic(UUID.fromString(Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        service.addCharacteristic(health);
        // Only services added this way are found when discoverServices runs.
        shadowOf(gatt).addDiscoverableService(service);
        Thread.currentThread().interrupt();
        gatt.discoverServices();
        // Set after discovery; every broadcast item checked below carries this id.
        connection.setChildId("child-7");
    }

    @Test
    public void everyTypeIsHandedOnWithItsValuesAndTheChildId() {
        // 21 bytes: split into an SpO2 and an activity packet.
        notify(packet(74, 1000, 97, 0x34, 0x12, 5), packet(12, 1001, 40, 2, 0x10, 0x01, 88));
        // Type 11 with 11 data bytes: gsr 0x0122 = 290, temp 0x0C80 = 3200, heart rate 72, quality
        // 3, steps 9, activity type 1, activity 0x0020 = 32, battery 77.
        notify(packet(11, 1002, 0x22, 0x01, 0x80, 0x0C, 72, 3, 9, 1, 0x20, 0x00, 77));
        // A log packet, then a hand-built unread packet with no timestamp whose count bytes 0x00,
        // 0x04 give 1024, then a type-229 packet that broadcasts nothing.
        notify(packet(7, 1003, 0xAB, 0xCD), new byte[]{5, 40, 0x00, 0x04, 0, 0}, packet(229, 1004));

        // SpO2 97 and adjusted GSR 0x1234 = 4660 from bytes 0x34, 0x12, then hrCount 5.
        KiddoSpO2Data spo2 = (KiddoSpO2Data) sent.get(0).getSerializableExtra("EXTRA_DATA");
        assertEquals("1000 97 4660 5 child-7", spo2.timestamp + " " + spo2.spo2 + " " + spo2.adjustedGSR
                + " " + spo2.hrCount + " " + spo2.childId);
        // Steps 40, activity type 2, activity 0x0110 = 272 and battery 88.
        kiddoPartialData activity = (kiddoPartialData) sent.get(1).getSerializableExtra("EXTRA_DATA_KIDDOPARTIAL");
        assertEquals("1001 40 2 272 88 child-7", activity.ts + " " + activity.steps + " " + activity.activityType
                + " " + activity.activity + " " + activity.battery + " " + activity.childId);
        KiddoAllData all = (KiddoAllData) sent.get(2).getSerializableExtra("EXTRA_DATA");
        assertEquals("1002 290 3200 72 3 9 1 32 77 child-7", all.ts + " " + all.gsr + " " + all.temp + " "
                + all.heartrate + " " + all.hrQuality + " " + all.steps + " " + all.activityType + " "
                + all.activity + " " + all.battery + " " + all.childId);
        assertEquals("HEALTH_DATA_NOTIFICATION_packedLog", sent.get(3).getAction());
        KiddoLogData log = (KiddoLogData) sent.get(3).getSerializableExtra("EXTRA_DATA_KIDDOLOG");
        // The log message is the whole packet in hex: length 07, type 07, timestamp 1003 as
        // EB030000, then ABCD.
        assertEquals("1003 0707EB030000ABCD child-7", log.ts + " " + log.message + " " + log.childId);
        KiddoUnreadData unread = (KiddoUnreadData) sent.get(4).getSerializableExtra("EXTRA_DATA");
        assertEquals("40 1024 child-7", unread.type + " " + unread.dataCount + " " + unread.childId);
        assertEquals(5, sent.size());
    }

    @Test
    public void shortPacketsAreDroppedAndAMissingBatteryReadsZero() {
        // The same all-data layout as above but without the last byte, where battery would be.
        byte[] all = packet(11, 2000, 0x22, 0x01, 0x80, 0x0C, 72, 3, 9, 1, 0x20, 0x00);
        notify(all);
        // Activity, a zero size byte, an unread count, then an SpO2 packet cut off by the end.
        notify(packet(12, 2001, 40, 2, 0x10, 0x01, 88), new byte[]{0}, new byte[]{5, 40, 7, 0, 0, 0},
                new byte[]{9, 74, 1, 2});
        // A lone length byte with nothing after it produces no broadcast.
        notify(new byte[]{1});

        assertEquals(3, sent.size());
        KiddoAllData parsed = (KiddoAllData) sent.get(0).getSerializableExtra("EXTRA_DATA");
        // The heart rate still parses, and the absent battery reads 0.
        assertEquals("72 0", parsed.heartrate + " " + parsed.battery);
        assertEquals("HEALTH_DATA_NOTIFICATION_packedActivity", sent.get(1).getAction());
        // Count 7 comes from bytes 7, 0 read little-endian.
        assertEquals(7, ((KiddoUnreadData) sent.get(2).getSerializableExtra("EXTRA_DATA")).dataCount);
    }

    /** [length, type, timestamp u32 little-endian, data]; length counts the bytes after itself. */
    private static byte[] packet(int type, int ts, int... data) {
        byte[] bytes = new byte[6 + data.length];
        // The first byte counts everything after it: 5 header bytes plus the data.
        bytes[0] = (byte) (bytes.length - 1);
        bytes[1] = (byte) type;
        for (int i = 0; i < 4; i++) {
            // Least significant byte first: 1000 becomes E8 03 00 00.
            bytes[2 + i] = (byte) (ts >> (8 * i));
        }
        for (int i = 0; i < data.length; i++) {
            bytes[6 + i] = (byte) data[i];
        }
        return bytes;
    }

    /** One notification holding the packets back to back. */
    private void notify(byte[]... packets) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            value.writeBytes(packet);
        }
        // One characteristic value holds every packet, as in a single indication.
        health.setValue(value.toByteArray());
        connection.onCharacteristicChanged(gatt, health);
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receiver before
        // the test reads sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
