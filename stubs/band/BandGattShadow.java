// Stand-in for the phone's Bluetooth stack on a characteristic read: Robolectric's BluetoothGatt
// shadow, except that a read goes to the band's link even while the phone holds no value yet.
package band;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Registered in robolectric.properties; the stock shadow calls back only when a value is cached. */
@Implements(BluetoothGatt.class)
public class BandGattShadow extends ShadowBluetoothGatt {
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (getGattCallback() instanceof BandLink) {
            return ((BandLink) getGattCallback()).read(characteristic);
        }
        return super.readCharacteristic(characteristic);
    }
}
