/*
 * Checks that DataBridge answers isDatabaseMigrated with a success status and true while
 * getDailySleepData and saveBattery print nothing, and that TrackEventBridge's sendEvent and
 * setDistinctID print nothing at all.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataAndTrackEventBridgeTest {
    @Test
    public void dataBridgeAnswersMigratedAndItsOtherMethodsStayEmpty() {
        Host host = new Host();
        host.start();
        assertEquals(List.of("callback DataBridge.isDatabaseMigrated [{\"code\":\"\",\"message\":\"\"},true]"),
                host.run(List.of("DataBridge.isDatabaseMigrated", "DataBridge.getDailySleepData",
                        "DataBridge.saveBattery 80 1700000000 \"child-1\"")));
    }

    @Test
    public void trackEventBridgeAcceptsEventsAndDoesNothing() {
        Host host = new Host();
        host.start();
        // An empty list: neither call invokes a callback or sends an event.
        assertEquals(List.of(), host.run(List.of("TrackEventBridge.sendEvent \"opened\"",
                "TrackEventBridge.setDistinctID \"parent-1\"")));
    }
}
