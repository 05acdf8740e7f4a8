// Stand-in for the phone's Bluetooth stack on one GATT link to a band: what the app's BluetoothGatt
// does reaches the band, and the answers reach the app's callback later on the main looper.
package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.Set;

/**
 * Put in place of the app's callback on the shadow gatt, which calls it at once for each request;
 * each answer goes to the app's callback as a task on the main looper, and none once the app closed
 * the gatt.
 */
final class BandLink extends BluetoothGattCallback {
    private final Band band;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final Set<String> subscribed = new HashSet<>();
    private boolean up;
    /** Set by a right login digest on this link. */
    boolean authorised;

    BandLink(Band band, BluetoothGatt gatt) {
        this.band = band;
        this.gatt = gatt;
        shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService service : Band.services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
    }

    private void post(Runnable answer) {
        band.bands.main.post(() -> {
            if (!shadow.isClosed()) {
                answer.run();
            }
        });
    }

    void connected() {
        up = true;
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    void failed(int status) {
        post(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The band ended the link. */
    void dropped(int status) {
        up = false;
        post(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        shadow.notifyDisconnection(gatt.getDevice().getAddress());
    }

    /** Sends value on uuid if the app switched its notifications on. */
    void notify(String uuid, byte[] value) {
        if (!up || !subscribed.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        byte[] sent = value.clone();
        post(() -> {
            characteristic.setValue(sent);
            app.onCharacteristicChanged(gatt, characteristic, sent);
        });
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().equals(uuid)) {
                    return characteristic;
                }
            }
        }
        throw new IllegalStateException("no characteristic " + uuid);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!up) {
                return;
            }
            up = false;
            // The link goes down once the stack has done so, after the request returned.
            band.bands.main.post(() -> band.linkDown(this));
        }
        post(() -> app.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        post(() -> app.onServicesDiscovered(gatt, status));
    }

    /** A read of characteristic, as BandGattShadow hands it over: false when it cannot be read. */
    boolean read(BluetoothGattCharacteristic characteristic) {
        if (!up || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0
                || characteristic.getService() == null) {
            return false;
        }
        String uuid = characteristic.getUuid().toString();
        post(() -> {
            byte[] value = band.read(uuid);
            characteristic.setValue(value);
            app.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!up) {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue().clone();
        post(() -> app.onCharacteristicWrite(gatt, characteristic, band.write(uuid, value)));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (!up) {
            return;
        }
        String uuid = descriptor.getCharacteristic().getUuid().toString();
        boolean on = descriptor.getValue() != null && descriptor.getValue().length > 0 && descriptor.getValue()[0] != 0;
        post(() -> {
            if (on) {
                subscribed.add(uuid);
            } else {
                subscribed.remove(uuid);
            }
            app.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            band.subscribed(uuid, on);
        });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        post(() -> app.onReadRemoteRssi(gatt, band.rssi, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        post(() -> app.onMtuChanged(gatt, mtu, status));
    }
}
