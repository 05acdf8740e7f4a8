// Stand-in for the bands around the phone and the radio between them: the `band` script commands,
// advertising to the phone's BLE scans, and a GATT link to a band on connectGatt.
package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.Host;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Script commands ({@code band add {json}}, {@code band set <name> {json}}, {@code band remove
 * <name>}, {@code band scanfail <code>}; the JSON fields are those of {@link Band}). A band added
 * again comes back in range with what it held. Bands in
 * range advertise every {@link #ADVERTISING_INTERVAL_MS} to the phone's running scans; a bonded band
 * is in the phone's bonded list whether in range or not.
 */
public final class Bands {
    static final long ADVERTISING_INTERVAL_MS = 1000;
    /** Time from connectGatt to the link, for a band in range. */
    static final long CONNECT_MS = 100;
    /** Time after which connectGatt to a band out of range gives up with status 133. */
    static final long CONNECT_TIMEOUT_MS = 30000;
    static final int GATT_CONN_TIMEOUT = 8;
    static final int GATT_CONN_TERMINATE_PEER_USER = 19;
    static final int GATT_ERROR = 133;

    private static Bands current;

    static {
        Host.register("band", (host, rest) -> of(host).command(rest));
    }

    final Host host;
    final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Band> bands = new LinkedHashMap<>();
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private int scanFailure;

    private Bands(Host host) {
        this.host = host;
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    /** The bands of this host's run (a new run starts with none). */
    static Bands of(Host host) {
        if (current == null || current.host != host) {
            current = new Bands(host);
        }
        return current;
    }

    private void command(String rest) throws Exception {
        List<JsonElement> args = Host.parseJson(rest);
        String verb = args.isEmpty() ? "" : args.get(0).getAsString();
        switch (verb) {
            case "add": {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    shadowOf(adapter).setEnabled(true);
                }
                JsonObject json = args.get(1).getAsJsonObject();
                Band band = bands.get(json.get("name").getAsString());
                if (band == null) {
                    band = new Band(this, json);
                    bands.put(band.name, band);
                } else {
                    band.comeBack(json);
                }
                updateBond(band);
                break;
            }
            case "set": {
                Band band = band(args.get(1).getAsString());
                String name = band.name;
                band.set(args.get(2).getAsJsonObject());
                if (!name.equals(band.name)) {
                    bands.remove(name);
                    bands.put(band.name, band);
                }
                updateBond(band);
                break;
            }
            case "remove":
                band(args.get(1).getAsString()).goAway(GATT_CONN_TIMEOUT);
                break;
            case "scanfail":
                scanFailure = args.get(1).getAsInt();
                break;
            default:
                throw new IllegalArgumentException("band add|set|remove|scanfail, got: " + rest);
        }
    }

    private Band band(String name) {
        Band band = bands.get(name);
        if (band == null) {
            throw new IllegalArgumentException("no band " + name);
        }
        return band;
    }

    void updateBond(Band band) {
        if (band.bonded) {
            bonded.add(band.device);
        } else {
            bonded.remove(band.device);
        }
        shadowOf(band.device).setBondState(band.bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(bonded));
    }

    /** The devices of the bands linked to the phone, as the phone's GATT connections. */
    static List<BluetoothDevice> linkedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Band band : current == null ? List.<Band>of() : current.bands.values()) {
            if (band.linked()) {
                devices.add(band.device);
            }
        }
        return devices;
    }

    /** The band of device, or null. */
    static Band band(BluetoothDevice device) {
        for (Band band : current == null ? List.<Band>of() : current.bands.values()) {
            if (band.device.equals(device)) {
                return band;
            }
        }
        return null;
    }

    /** The device of address, one object per address as the phone's adapter keeps it. */
    static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** connectGatt to band's device: a link once the band takes it, else status 133 after the timeout. */
    void connectGatt(Band band, BluetoothGatt gatt) {
        BandLink link = new BandLink(band, gatt);
        main.postDelayed(() -> {
            if (band.takes(link)) {
                link.connected();
            } else {
                main.postDelayed(() -> link.failed(GATT_ERROR), CONNECT_TIMEOUT_MS - CONNECT_MS);
            }
        }, CONNECT_MS);
    }

    /** One advertising round: every running scan hears each advertising band its filters match. */
    private void advertise() {
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) {
                continue;
            }
            if (scanFailure != 0) {
                scanner.stopScan(callback);
                callback.onScanFailed(scanFailure);
                scanFailure = 0;
                continue;
            }
            for (Band band : new ArrayList<>(bands.values())) {
                if (!band.advertising()) {
                    continue;
                }
                ScanResult result = new ScanResult(band.device, advertisement(band), band.rssi,
                        SystemClock.elapsedRealtimeNanos());
                if (matches(scan.scanFilters(), result)) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    private static ScanRecord advertisement(Band band) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        List<UUID> uuids = band.advertisedServices();
        out.write(1 + 16 * uuids.size());
        out.write(0x07);
        for (UUID uuid : uuids) {
            for (int i = 0; i < 8; i++) {
                out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
            }
            for (int i = 0; i < 8; i++) {
                out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
            }
        }
        byte[] name = band.name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + name.length);
        out.write(0x09);
        out.writeBytes(name);
        return ScanRecord.parseFromBytes(out.toByteArray());
    }
}
