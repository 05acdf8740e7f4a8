// Stand-in for the phone's Bluetooth switch: Robolectric's adapter shadow, plus the state-change broadcast the system sends.
package host;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Registered in robolectric.properties. The app's enable() and disable() switch the adapter and
 * broadcast ACTION_STATE_CHANGED when its state changes; setEnabled (a script setting the scene,
 * as {@code band add} does) switches it without a broadcast.
 */
@Implements(BluetoothAdapter.class)
public class PhoneBluetoothShadow extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean enable() {
        return switchTo(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return switchTo(BluetoothAdapter.STATE_OFF);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setState(enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private boolean switchTo(int state) {
        int previous = getState();
        setState(state);
        if (previous != state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        return true;
    }
}
