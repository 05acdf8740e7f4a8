// Stand-in for the phone's Bluetooth stack on the connected-devices query: the bands linked over GATT.
package band;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Registered in robolectric.properties; the stock shadow lists only devices added by hand. */
@Implements(BluetoothManager.class)
public class BandManagerShadow extends ShadowBluetoothManager {
    @Implementation
    @Override
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
        if (profile != BluetoothProfile.GATT) {
            return super.getDevicesMatchingConnectionStates(profile, states);
        }
        boolean connected = Arrays.stream(states).anyMatch(state -> state == BluetoothProfile.STATE_CONNECTED);
        return connected ? Bands.linkedDevices() : new ArrayList<>();
    }
}
