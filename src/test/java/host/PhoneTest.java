/*
 * Runs one script of BLEBridge calls that reach the phone (Bluetooth switching, a toast, a
 * notification, a timer, a log and a cache file), mixed with phone lines that print what the phone
 * now holds. It compares the first nine output lines, then matches the file line against a
 * pattern.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void bluetoothSwitchToastNotificationTimerLogsAndGetData() {
        Host host = new Host();
        host.start();
        // setBluetooth answers and also sends onBluetoothStatusChange. The timer fires as an
        // executeTimer event during the 700 ms wait. The nine compared lines cover every call
        // except postBioDataFile, which prints nothing itself, so the cache file's content is line
        // nine.
        List<String> out = host.run(List.of("BLEBridge.setBluetooth true", "BLEBridge.setBluetooth false",
                "BLEBridge.show \"Synced\" 1", "phone toast", "BLEBridge.createNotification \"Charge me\"", "phone notifications",
                "BLEBridge.addTimerFor \"baselineData\" \"timeout\"", "wait 700", "BLEBridge.displayLog \"hi\"",
                "phone log ReactNativeJS", "BLEBridge.getData", "BLEBridge.postBioDataFile \"{}\"", "phone file kiddoLog/cacheLog.txt"));
        assertEquals(List.of("callback BLEBridge.setBluetooth [null,\"Bluetooth is enabled\"]", "event onBluetoothStatusChange true",
                "callback BLEBridge.setBluetooth [null,\"Bluetooth is disabled\"]", "event onBluetoothStatusChange false",
                "phone toast \"Synced\" 1",
                "phone notification {\"channel\":\"notification\",\"largeIcon\":\"48x48\",\"opens\":\"com.dranotia.kiddo_single.MainActivity\","
                        + "\"smallIcon\":\"ic_notification_white\",\"text\":\"Charge me\",\"title\":\"Kiddo\"}",
                "event executeTimer {\"timerType\":\"timeout\",\"type\":\"baselineData\"}",
                "phone log I ReactNativeJS \"hi\"", "callback BLEBridge.getData [\"\"]"), out.subList(0, 9));
        // The entry, then a separator line holding the time in seconds.
        assertTrue(out.get(9), out.get(9).matches("phone file kiddoLog/cacheLog.txt \"\\{}\\\\n\\\\n=+ \\d+ =+\\\\n\\\\n\\\\n\""));
    }
}
