/*
 * Runs the BLE scans against bands simulated by the Host and checks which band names each scan
 * reports and when. Scans are started as scripted BLEBridge commands or straight through
 * RNKiddoBLEModule.mKiddoSdkManager, and "wait" advances time past the scan window so the stop
 * callback fires. One test also registers a proxy KiddoListener for the failure path and removes
 * it before asserting.
 */
package com.dranotia.kiddo_single;

import static org.junit.Assert.assertEquals;

import com.lib.kiddoble.KiddoListener;
import com.lib.kiddoble.KiddoListenerHelper;
import com.lib.kiddoble.KiddoSdkManager;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    private final Host host = new Host();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void scanNamesTheAdvertisingKBands() {
        // K-1003 is not advertising and DfuTarg lacks the K- name, so the plain scan reports only
        // K-1001 and K-1002, charging or not.
        List<String> out = host.run(List.of(
                "band add {\"name\":\"K-1001\",\"address\":\"AA:BB:CC:DD:EE:01\"}",
                "band add {\"name\":\"K-1002\",\"address\":\"AA:BB:CC:DD:EE:02\",\"charging\":true}",
                "band add {\"name\":\"K-1003\",\"address\":\"AA:BB:CC:DD:EE:03\",\"advertising\":false}",
                "band add {\"name\":\"DfuTarg\",\"address\":\"AA:BB:CC:DD:EE:04\"}",
                "BLEBridge.scan 0",
                "wait 12500"));
        // The callback arrives only after the 12.5 s wait, once the scan window has closed.
        assertEquals(List.of("callback BLEBridge.scan [{\"code\":\"onScanningStopped\",\"device\":null,"
                + "\"message\":\"device found\"},[\"K-1001\",\"K-1002\"]]"), out);
    }

    @Test
    public void aSmartScanAfterADfuScanFindsTheBandsOnTheirChargers() {
        // The DFU scan and the smart scan run one after the other on the same bands, each with its
        // own wait.
        List<String> out = host.run(List.of(
                "band add {\"name\":\"K-1001\",\"address\":\"AA:BB:CC:DD:EE:01\"}",
                "band add {\"name\":\"K-1002\",\"address\":\"AA:BB:CC:DD:EE:02\",\"charging\":true}",
                "band add {\"name\":\"DfuTarg\",\"address\":\"AA:BB:CC:DD:EE:04\"}",
                "BLEBridge.scanDFUBands 0", "wait 12500", "BLEBridge.startSmartScan 0", "wait 15500"));
        // The DFU scan reports only DfuTarg; the smart scan reports only K-1002, the band marked
        // as charging.
        assertEquals(List.of(
                "callback BLEBridge.scanDFUBands [{\"code\":\"onScanningStopped\",\"device\":null,"
                        + "\"message\":\"device found\"},[\"DfuTarg\"]]",
                "callback BLEBridge.startSmartScan [{\"code\":\"onSmartScanningStopped\",\"device\":null,"
                        + "\"message\":\"device found\"},[\"K-1002\"]]"), out);
    }

    @Test
    public void aFailedScanReachesJsAndItsBandNameTheListeners() {
        List<List<Object>> failures = new ArrayList<>();
        // The proxy records each onScanFailed call with its arguments and returns null for every
        // method.
        KiddoListener listener = (KiddoListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{KiddoListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onScanFailed")) {
                        failures.add(Arrays.asList(args));
                    }
                    return null;
                });
        // A scan failure carries no device, so a listener registered for no device hears it.
        KiddoListenerHelper.registerKiddoListener(host.context(), listener, null);
        // scanfail 2 makes the next scan fail with code 2; the 1.5 s wait lets the failure be
        // delivered.
        List<String> out = host.run(List.of("band add {\"name\":\"K-1001\",\"address\":\"AA:BB:CC:DD:EE:01\"}",
                "band scanfail 2", "BLEBridge.scanForDeviceName \"K-1001\" \"\" 0", "wait 1500"));
        // Unregistered before the assertions, so the listener is removed even if an assertion
        // fails.
        KiddoListenerHelper.unregisterKiddoListener(host.context(), listener);
        assertEquals(List.of("event scanFailedListener 2"), out);
        // The listener gets the band name the scan was looking for, along with the code.
        assertEquals(List.of(List.of("K-1001", 2)), failures);
    }

    @Test
    public void stoppingARunningScanReportsOnceAndEndsItsWindow() {
        List<List<String>> reports = new ArrayList<>();
        // Only onScanningStopped records anything, so reports counts the stop reports.
        KiddoSdkManager.ScanningCallback callback = new KiddoSdkManager.ScanningCallback() {
            public void onScanningStarted() { }
            public void onScanningStopped(ArrayList<String> names) { reports.add(names); }
            public void onScanningFailed(int errorCode) { }
        };
        host.run(List.of("band add {\"name\":\"K-1001\",\"address\":\"AA:BB:CC:DD:EE:01\"}"));
        // Starts the scan directly on the SDK manager, bypassing the bridge, so the callback
        // object is the one stopScan later receives.
        RNKiddoBLEModule.mKiddoSdkManager.startScan("", false, callback, false);
        host.run(List.of("wait 1000"));
        // Stopped 1 s into the scan; the 12.5 s wait then runs past where the window would have
        // ended.
        RNKiddoBLEModule.mKiddoSdkManager.stopScan(callback);
        host.run(List.of("wait 12500"));
        // A single report shows that the stop reported and the window's end added nothing more.
        assertEquals(List.of(List.of("K-1001")), reports);
    }
}
