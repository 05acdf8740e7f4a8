/*
 * Static helpers for the BLE side of the library: a device feature check, an adapter-enabled
 * check, turning characteristic notifications on or off, comparing characteristic UUIDs as
 * strings, building service-UUID scan filters, and decoding signed raw temperature readings. Debug
 * output goes through the library's Log wrapper, which prints nothing while its LOG flag is false.
 * sendLog publishes messages as in-process broadcasts so listeners inside the app can watch the
 * BLE flow.
 */
package com.lib.kiddoble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lib.kiddoble.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import no.nordicsemi.android.support.v18.scanner.ScanFilter;

public class BluetoothUtils {

    public static final int REQUEST_ENABLE_BT = 1020;
    public static final String TAG = "BluetoothUtils";

    /**
     * Returns false and shows a long toast when the device has no Bluetooth LE feature; it does
     * not check whether Bluetooth is switched on.
     */
    public static boolean ensureBLESupported(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.no_ble, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean isBLEEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // getAdapter can give null on hardware without Bluetooth, so null counts as "not enabled".
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Enables notifications by calling
     * gatt.setCharacteristicNotification(characteristic, true).
     */
    public static void enableCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The success flag is only logged and never returned, so callers cannot tell whether the
        // call failed.
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            log("Characteristic notification set for " + characteristic.getUuid().toString());
        } else {
            logError("Characteristic notification set failure for " + characteristic.getUuid().toString());
        }
    }

    public static void disableCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        if (gatt.setCharacteristicNotification(characteristic, false)) {
            log("Characteristic notification set characteristicWriteSuccess");
        } else {
            logError("Characteristic notification set failure for " + characteristic.getUuid().toString());
        }
    }

    /**
     * A null characteristic is treated as no match. Otherwise the UUID's string form is compared
     * without regard to case, so an upper-case UUID string matches the lower-case form that
     * UUID.toString gives.
     */
    public static boolean characteristicMatches(BluetoothGattCharacteristic characteristic, String shouldMatch) {
        if (characteristic == null) {
            return false;
        }
        return uuidMatches(characteristic.getUuid().toString(), shouldMatch);
    }

    /**
     * Returns true on the first case-insensitive match; an empty argument list gives false.
     */
    private static boolean uuidMatches(String uuid, String... shouldMatch) {
        for (String match : shouldMatch) {
            if (uuid.equalsIgnoreCase(match)) {
                return true;
            }
        }
        return false;
    }

    public static UUID getUUID_from_string(String from) {
        // UUID.fromString throws IllegalArgumentException on a malformed string; the exception is
        // not caught here.
        return UUID.fromString(from);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        log("Error: " + message);
    }

    /**
     * The broadcast goes only to receivers registered with LocalBroadcastManager in this process.
     * EXTRA_DEVICE is omitted when device is null, so receivers must allow for it being absent.
     */
    public static void sendLog(Context context, BluetoothDevice device, String value, String tag) {
        Intent intent = new Intent("ON_CHARACTERISTIC_CHANGE");
        if (device != null)
            intent.putExtra("EXTRA_DEVICE", device);
        intent.putExtra("LOG", value);
        intent.putExtra("TAG", tag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Builds one filter per service UUID string, in list order. If a string is malformed, or the
     * list is null, the exception ends the loop. The filters built before it are kept and
     * returned, so a bad third entry still yields the first two. An empty list gives an empty
     * filter list.
     */
    public static List<ScanFilter> scanFilters(ArrayList<String> uuid_kiddo_accessories, Context context) {
        List<ScanFilter> filters = new ArrayList<>();
        try {
            for (int iteration = 0; iteration < uuid_kiddo_accessories.size(); iteration++) {
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid_kiddo_accessories.get(iteration))).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendLog(context, null, "Scan filter list: " + filters.stream().map(ScanFilter::toString).collect(Collectors.joining(", ")), "SCAN: " + BluetoothUtils.class.getName() + "/scanFilters()");
        return filters;
    }

    /**
     * Treats the low 12 bits as two's complement in 1/16 units. For example, 0xFF0 (4080) has bit
     * 0x800 set, so ~4080 & 0xFFF = 15, plus 1 gives 16, negated -16, giving -1.0. A positive
     * input such as 400 gives 400 / 16 = 25.0.
     */
    public static float getDecodeTemperature12(float temp7_to_4_and_temp3_to_0) {
        int value_temp = (int) temp7_to_4_and_temp3_to_0;
        if ((value_temp & 0x800) != 0) {
            value_temp = ((~value_temp & 0xFFF) + 1) * -1;
            return ((value_temp / 16.0F));
        }
        return temp7_to_4_and_temp3_to_0 / 16;
    }

    /**
     * The same decoding for a 16-bit value in 1/128 units. For example, 0xFF80 (65408) gives ~v &
     * 0xFFFF = 127, plus 1 gives 128, negated -128, giving -1.0. A positive input such as 3200
     * gives 25.0.
     */
    public static float getDecodeTemperature16(float temp15_to_8_and_temp7_to_0) {
        int value_temp = (int) temp15_to_8_and_temp7_to_0;
        if ((value_temp & 0x8000) != 0) {
            value_temp = ((~value_temp & 0xFFFF) + 1) * -1;
            return ((value_temp / 128.0F));
        }
        return temp15_to_8_and_temp7_to_0 / 128;
    }
}
