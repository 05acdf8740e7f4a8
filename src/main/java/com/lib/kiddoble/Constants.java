package com.lib.kiddoble;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * GATT layout of the band and the fixed values of the login and LED protocols. UUIDs are kept as
 * lowercase strings, the form UUID.toString() gives; the band's own services and characteristics
 * share one 128-bit base and differ in the first group.
 */
public class Constants {

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902).
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Auth service: login handshake, auth token and the reset / flash / reboot commands
    public static final String AUTH_SERVICE_UUID = "2e850001-3440-11e7-b687-92ebcb67fe33";
    public static final String LOGIN_CHARACTERISTIC_NOTIFY_UUID = "2e850002-3440-11e7-b687-92ebcb67fe33";
    public static final String AUTH_TOKEN_CHARACTERISTIC_UUID = "2e850003-3440-11e7-b687-92ebcb67fe33";
    public static final String FACTORY_RESET_CHARACTERISTIC_UUID = "2e850004-3440-11e7-b687-92ebcb67fe33";

    // Configuration service: clock, MAC address, LED and the packet list
    public static final String CONFIGURATION_SERVICE_UUID = "2e850020-3440-11e7-b687-92ebcb67fe33";
    public static final String TIME_CHARACTERISTIC_READ_UUID = "2e850021-3440-11e7-b687-92ebcb67fe33";
    public static final String TIME_CHARACTERISTIC_WRITE_UUID = "2e850022-3440-11e7-b687-92ebcb67fe33";
    public static final String MAC_ADDRESS_CHARACTERISTIC_READ_UUID = "2e850023-3440-11e7-b687-92ebcb67fe33";
    public static final String LED_CHARACTERISTIC_WRITE_UUID = "2e850024-3440-11e7-b687-92ebcb67fe33";
    public static final String PACKET_LIST_CHARACTERISTIC_WRITE_UUID = "2e850025-3440-11e7-b687-92ebcb67fe33";
    public static final String ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID = "2e850026-3440-11e7-b687-92ebcb67fe33";

    // Health data service
    public static final String HEALTH_DATA_SERVICE_UUID = "2e850030-3440-11e7-b687-92ebcb67fe33";
    public static final String HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID = "2e850031-3440-11e7-b687-92ebcb67fe33";

    // RSSI service
    public static final String RSSI_SERVICE_UUID = "2e850040-3440-11e7-b687-92ebcb67fe33";
    public static final String RSSI_CHARACTERISTIC_NOTIFY_UUID = "2e850041-3440-11e7-b687-92ebcb67fe33";

    // Motion service
    public static final String MOTION_SERVICE_UUID = "2e850050-3440-11e7-b687-92ebcb67fe33";
    public static final String MOTION_CHARACTERISTIC_NOTIFY_UUID = "2e850051-3440-11e7-b687-92ebcb67fe33";

    /**
     * Advertised, alongside CONFIGURATION_SERVICE_UUID, while the band sits on its charger; smart
     * scans look for it.
     */
    private static final String ON_CHARGER_SERVICE_UUID = "2e850060-3440-11e7-b687-92ebcb67fe33";

    // Standard Device Information service (0x180A) and its string characteristics
    public static final String DEVICE_INFORMATION_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUMBER_STRING_CHARACTERISTIC_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    // Nordic Secure DFU service (0xFE59) and its buttonless characteristic, the ones the Nordic DFU
    // library looks for
    public static final String DFU_SERVICE_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";
    public static final String DFU_CHARACTERISTIC_WRITE_UUID = "8ec90003-f315-4f60-9fb8-838830daea50";

    // Nordic UART service: RX is written by the phone, TX notifies it
    public static final String UART_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_CHARACTERISTIC_WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_CHARACTERISTIC_NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Login replies after a correct digest: the role the band grants.
     */
    public static final byte[] ROLETYPE_PARENT = new byte[]{0x01};
    public static final byte[] ROLETYPE_BABYSITTER = new byte[]{0x02};

    /**
     * Default token (32 bytes as 64 hex digits), used when no token is given or stored for a band.
     */
    public static final String authToken = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    /**
     * Written to the packet-list characteristic to ask the band for its list of packet types.
     */
    public static final byte[] PACKET_LIST_WRITE_VALUE = new byte[]{0x01};

    /**
     * LED payload in hex: constant mode (0) with red, green and blue at 0.
     */
    public static final String ledOFF = "00000000";

    /**
     * Service UUIDs that normal scans filter on.
     */
    public static ArrayList<String> getUuidList(Context context) {
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(CONFIGURATION_SERVICE_UUID);
        return uuids;
    }

    /**
     * Service UUIDs that smart scans filter on: only bands on their charger match.
     */
    public static ArrayList<String> getOnChargerServiceUUIDList() {
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(ON_CHARGER_SERVICE_UUID);
        return uuids;
    }
}
