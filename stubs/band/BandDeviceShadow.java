// Stand-in for the phone's Bluetooth stack on removing a bond: a band's bond goes from its state.
package band;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Registered in robolectric.properties; the stock shadow removes only bonds it created itself. */
@Implements(BluetoothDevice.class)
public class BandDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean removeBond() {
        Band band = Bands.band(device);
        return band == null ? super.removeBond() : band.unbond();
    }
}
