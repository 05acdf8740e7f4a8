/*
 * Checks that a started Host registers its five modules in a fixed order and that
 * BLEBridge.getTimeZone answers with the JVM's default zone ID.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void allFiveModulesRegister() {
        Host host = new Host();
        host.start();
        // The list is compared in order, so reordering the modules fails this case as well.
        assertEquals(List.of("BLEBridge", "DataBridge", "FileBridge", "TrackEventBridge", "FirmwareUpdate"),
                host.moduleNames());
    }

    @Test
    public void getTimeZoneAnswersTheDefaultZone() {
        Host host = new Host();
        host.start();
        List<String> out = host.run(List.of("BLEBridge.getTimeZone"));
        // getTimeZone invokes its callback with TimeZone.getDefault().getID() alone.
        assertEquals(List.of("callback BLEBridge.getTimeZone [" + Host.toJson(TimeZone.getDefault().getID()) + "]"),
                out);
    }
}
