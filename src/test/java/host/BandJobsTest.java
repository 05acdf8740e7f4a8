/*
 * Drives BLEBridge through Host scripts, in which each line adds or changes a band, calls a module
 * method with quoted arguments, or waits a number of milliseconds. host.run returns the lines the
 * host printed, and each case compares them. The host is started before every case. Connected
 * cases look only at the output after the connect callback. One case reaches past the script into
 * the Robolectric Bluetooth shadow and the module's KiddoConnection to feed raw battery bytes, and
 * another calls getRGB on the module directly.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dranotia.kiddo_single.RNKiddoBLEModule;
import com.lib.kiddoble.KiddoConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** LED, battery, versions and reset jobs through the host and the band stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    /**
     * Left unclosed so that each case can close it with "}" or first add band fields such as
     * battery, firmware or hardware.
     */
    private static final String BAND = "band add {\"name\":\"K-1001\",\"address\":\"AA:BB:CC:DD:EE:01\",\"bonded\":true";
    private static final String CONNECT = "BLEBridge.connect \"K-1001\" \"0a1b\"";
    /**
     * The connect callback line, with an empty code and message; afterConnect splits the output on
     * it.
     */
    private static final String CONNECTED = "callback BLEBridge.connect [{\"code\":\"\",\"message\":\"\"},[{\"device\":\"0a1b\"}]]";
    /**
     * JUnit 4 builds a new instance for each test method, so every case starts with its own Host.
     */
    private final Host host = new Host();

    @Before
    public void start() {
        host.start();
    }

    /** What the host printed after the connect callback. */
    private List<String> afterConnect(List<String> out) {
        // Returns everything after the first connect callback; if none was printed, indexOf gives
        // -1 and the whole output comes back.
        return out.subList(out.indexOf(CONNECTED) + 1, out.size());
    }

    @Test
    public void theBandTakesTheColoursJsPicks() {
        // setLEDsColor names its band, while setLEDColor takes only a colour and lands on the band
        // chosen by selectedKiddoDevice; the band reports each colour without its leading '#'.
        List<String> out = host.run(List.of(BAND + "}", CONNECT, "wait 6000",
                "BLEBridge.setLEDsColor \"#FF8800\" \"K-1001\"",
                "BLEBridge.selectedKiddoDevice \"K-1001\"", "BLEBridge.setLEDColor \"#00A0FF\""));
        assertEquals(List.of("band K-1001 led colour FF8800", "band K-1001 led colour 00A0FF"), afterConnect(out));
    }

    @Test
    public void colourTextIsReadAsUppercaseHexPairs() {
        RNKiddoBLEModule ble = (RNKiddoBLEModule) host.module("BLEBridge");
        // Each pair of hex digits becomes one channel: FF is 255, 88 is 136 and 00 is 0.
        assertArrayEquals(new int[]{255, 136, 0}, ble.getRGB("FF8800"));
        // Characters after the sixth are ignored; fewer than six throw.
        assertArrayEquals(new int[]{26, 43, 60}, ble.getRGB("1A2B3C99"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> ble.getRGB("FFF"));
    }

    @Test
    public void batteryLevelReachesJsAsEventAndCallbacks() {
        // The band starts at battery 84. getBatteryLevel answers through a batteryLevel event
        // instead of a callback. After the band changes to 40, requestBatteryLevel answers that
        // level wrapped in an array.
        List<String> out = host.run(List.of(BAND + ",\"battery\":84}", CONNECT, "wait 6000",
                "BLEBridge.getBatteryLevel \"K-1001\"",
                "band set K-1001 {\"battery\":40,\"charging\":true}",
                "BLEBridge.getBandInCharging \"K-1001\" false", "BLEBridge.requestBatteryLevel \"K-1001\""));
        // getBandInCharging reads the band anew: its answer is the level, not the charging flag.
        assertEquals(List.of("event batteryLevel {\"batteryLevel\":84,\"kiddoName\":\"K-1001\"}",
                "callback BLEBridge.getBandInCharging [null,40]",
                "callback BLEBridge.requestBatteryLevel [null,[40]]"), afterConnect(out));
    }

    @Test
    public void aBandOnItsChargerFoundByAScanAnswersItsLevel() {
        // An unbonded band on its charger is found by a scan instead of a connect; across the
        // scan, the charging query and the 7.5 s wait, the only line printed is the callback with
        // the level 60.
        List<String> out = host.run(List.of(
                "band add {\"name\":\"K-2002\",\"address\":\"AA:BB:CC:DD:EE:02\",\"battery\":60,\"charging\":true}",
                "BLEBridge.scan 0", "wait 1500", "BLEBridge.getBandInCharging \"K-2002\" true", "wait 7500"));
        assertEquals(List.of("callback BLEBridge.getBandInCharging [null,60]"), out);
    }

    @Test
    public void batteryByteHoldsTheChargingFlagInBit0AndTheLevelInBits1To6() {
        // After 300 ms the connect has opened a GATT client, and the newest one in the shadow
        // device's list is the one driven by hand below.
        host.run(List.of(BAND + "}", CONNECT, "wait 300"));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The standard Battery Service (0x180F) and its Battery Level characteristic (0x2A19).
        BluetoothGattCharacteristic battery = gatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        // The module's static manager hands back this device's connection, whose read callback is
        // invoked directly below.
        KiddoConnection connection = RNKiddoBLEModule.mKiddoSdkManager.getKiddoConnection(device);
        List<String> seen = new ArrayList<>();
        // All three reads below report to this one listener, each as "charging level".
        connection.fetchBatteryLevel((d, charging, level) -> seen.add(charging + " " + level));
        // Besides 0xC5, the value 0x64 has bit 0 clear (false) and 0x64 & 0x7E = 100, and 0xFF has
        // bit 0 set (true) and 0xFF & 0x7E = 126.
        for (int value : new int[]{0xC5, 0x64, 0xFF}) {
            battery.setValue(new byte[]{(byte) value});
            // Calls the GATT read callback with success, as the Bluetooth stack would after a
            // read, so it decodes the value just set on the characteristic.
            connection.onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);
        }
        // Bit 7 is dropped and the level is not shifted down: 0xC5 gives 0x44.
        assertEquals(List.of("true 68", "false 100", "true 126"), seen);
    }

    @Test
    public void versionsComeFromTheBandAndTheApp() {
        // The hardware version comes back as a callback with a status object and the firmware
        // version as a firmwareVersion event; the app and build versions come as plain callbacks
        // without a status.
        List<String> out = host.run(List.of(BAND + ",\"firmware\":\"1.2.3\",\"hardware\":\"2.0\"}", CONNECT, "wait 6000",
                "BLEBridge.getHardwareVersion \"K-1001\"", "BLEBridge.getFirmwareVersion \"K-1001\"",
                "BLEBridge.getAppVersion", "BLEBridge.getBuildVersion"));
        assertEquals(List.of("callback BLEBridge.getHardwareVersion [{\"code\":\"\",\"message\":\"\"},[\"2.0\"]]",
                "event firmwareVersion {\"kiddoName\":\"K-1001\",\"version\":\"1.2.3\"}",
                "callback BLEBridge.getAppVersion [null,\"1.0\"]",
                "callback BLEBridge.getBuildVersion [null,\"1\"]"), afterConnect(out));
    }

    @Test
    public void resetKiddoConnectsResetsUnbondsAndAnswersOnce() {
        // K-1001 is reset through resetKiddo without an earlier connect, and K-1002 through
        // setForReset followed by an ordinary connect. Each band loses its bond before the reset
        // is sent, and resetKiddo answers true between those two steps. Only the second reset ends
        // with a deviceDisconnect event carrying resetNconnect true.
        List<String> out = host.run(List.of(BAND + "}",
                "band add {\"name\":\"K-1002\",\"address\":\"AA:BB:CC:DD:EE:02\",\"bonded\":true}",
                "BLEBridge.resetKiddo \"K-1001\"", "wait 1000",
                "BLEBridge.setForReset \"K-1002\"", "BLEBridge.connect \"K-1002\" \"0a1b\"", "wait 1000"));
        // A later reset (setForReset, then a connect) does not answer resetKiddo again.
        assertEquals(List.of("band K-1001 bond removed", "callback BLEBridge.resetKiddo [null,true]",
                "band K-1001 reset", "band K-1002 bond removed", "band K-1002 reset",
                "event deviceDisconnect {\"disconnectDevice\":\"K-1002\",\"isBeforeConnect\":true,"
                        + "\"resetNconnect\":true,\"selectedKiddo\":\"\",\"value\":false}"), out);
    }

    @Test
    public void aConnectedBandIsFlashedAndRebooted() {
        // Each job answers JS before the band reports it; after setForRestart true, the disconnect
        // event carries no resetNconnect field.
        List<String> out = host.run(List.of(BAND + "}", CONNECT, "wait 6000",
                "BLEBridge.flashMemory \"K-1001\"", "BLEBridge.setForRestart true",
                "BLEBridge.rebootNRF \"K-1001\"", "wait 500"));
        // While restarting, the band counts as selected: isBeforeConnect is false.
        assertEquals(List.of("callback BLEBridge.flashMemory [null,\"K-1001 's memory flashed\"]", "band K-1001 flash",
                "callback BLEBridge.rebootNRF [null,\"K-1001 is rebooted\"]", "band K-1001 reboot",
                "event deviceDisconnect {\"disconnectDevice\":\"K-1001\",\"isBeforeConnect\":false,"
                        + "\"selectedKiddo\":\"\",\"value\":false}"), afterConnect(out));
    }

    @Test
    public void deletingTheAccountResetsFlashesAndUnbondsTheBand() {
        // deleteAccount takes no band name: the connected band loses its bond, then gets one
        // combined reset-and-flash, and its disconnect is reported with resetNconnect true.
        List<String> out = host.run(List.of(BAND + "}", CONNECT, "wait 6000", "BLEBridge.deleteAccount", "wait 500"));
        assertEquals(List.of("band K-1001 bond removed", "band K-1001 reset and flash",
                "event deviceDisconnect {\"disconnectDevice\":\"K-1001\",\"isBeforeConnect\":true,"
                        + "\"resetNconnect\":true,\"selectedKiddo\":\"\",\"value\":false}"), afterConnect(out));
    }

    @Test
    public void flashAndRebootNameWhatIsMissing() {
        // The lines run against a bonded band that never connected: an empty name gives EDN_1000,
        // an unknown band gives DNFIPD_1000, and a known band without a connection gives
        // KCNF_1000. Each message names the failing method.
        List<String> out = host.run(List.of(BAND + "}", "BLEBridge.flashMemory \"\"",
                "BLEBridge.resetAndFlashMemory \"K-9\"", "BLEBridge.flashMemory \"K-1001\"",
                "BLEBridge.resetAndFlashMemory \"K-1001\"", "BLEBridge.rebootNRF \"K-1001\""));
        // A bonded band without a connection: flash errors, reboot answers nothing.
        assertEquals(List.of(
                "callback BLEBridge.flashMemory [{\"code\":\"EDN_1000\",\"device\":\"\",\"message\":\" is empty in flashMemory()\"}]",
                "callback BLEBridge.resetAndFlashMemory [{\"code\":\"DNFIPD_1000\",\"device\":\"K-9\","
                        + "\"message\":\"K-9 not found in paired device in resetAndFlashMemory()\"}]",
                "callback BLEBridge.flashMemory [{\"code\":\"KCNF_1000\",\"device\":\"K-1001\","
                        + "\"message\":\"Kiddo connection not found for K-1001 in flashMemory()\"}]",
                "callback BLEBridge.resetAndFlashMemory [{\"code\":\"KCNF_1000\",\"device\":\"K-1001\","
                        + "\"message\":\"Kiddo connection not found for K-1001 in resetAndFlashMemory()\"}]"), out);
    }
}
