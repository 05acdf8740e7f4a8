/*
 * Connects one band that has a fixed RSSI and a list of motion samples, selects it, runs each
 * case's lines, and compares the output without the band's own report lines. RSSI arrives as
 * geoFenceRSSI events, and motion is read back through a phone motion line; both are checked again
 * after JS stops them.
 */
package host;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** RSSI and motion notifications of a connected band, switched on and off from JS. */
@RunWith(RobolectricTestRunner.class)
public class BandSignalsTest {
    /**
     * band set can later replace the rssi and motion values while the band stays connected.
     */
    private static final String BAND = "band add {\"name\":\"K-1\",\"address\":\"AA:BB:CC:DD:EE:01\",\"bonded\":true,"
            + "\"rssi\":-60,\"motion\":[[0,0,1000],[300,0,1000],[300,200,800]]}";


    /**
     * Each call builds and starts its own Host, so nothing carries over between cases; lines
     * starting with "band " are dropped before returning.
     */
    private static List<String> run(String... lines) {
        Host host = new Host();
        host.start();
        host.run(List.of(BAND, "BLEBridge.connect \"K-1\" \"0a1b\"", "wait 3000", "BLEBridge.selectedKiddoDevice \"K-1\""));
        return host.run(List.of(lines)).stream().filter(line -> !line.startsWith("band ")).collect(Collectors.toList());
    }

    @Test
    public void geoFenceRssiCarriesTheBandsRssiUntilStopRssi() {
        // getRSSI answers once with [1], then reports -60 and -75 as the band's value changes;
        // after stopRSSI, the change to -90 produces no event.
        assertEquals(List.of("callback BLEBridge.getRSSI [{\"code\":\"\",\"message\":\"\"},[1]]",
                        "event geoFenceRSSI {\"kiddoName\":\"K-1\",\"rssiValue\":-60}",
                        "event geoFenceRSSI {\"kiddoName\":\"K-1\",\"rssiValue\":-75}"),
                run("BLEBridge.getRSSI", "wait 300", "band set K-1 {\"rssi\":-75}", "wait 300",
                        "BLEBridge.stopRSSI", "wait 300", "band set K-1 {\"rssi\":-90}", "wait 300"));
    }

    @Test
    public void motionVectorsReachTheListenersConverterUntilStopped() {
        // Energetic value 0.9 * last + 0.1 * (sum of axis changes of 150 or more): 0, 30, 67, then
        // 67 * 0.9 + 230 = 290.3 for the change to [1000, 1000, 0].
        assertEquals(List.of("phone motion energetic 290.3 max 290.3", "phone motion energetic 290.3 max 290.3"),
                run("BLEBridge.startMotionService", "wait 300", "band set K-1 {\"motion\":[[1000,1000,0]]}", "wait 300",
                        "phone motion", "BLEBridge.stopMotionService", "wait 300",
                        "band set K-1 {\"motion\":[[0,0,0]]}", "wait 300", "phone motion"));
    }
}
