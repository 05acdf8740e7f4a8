/*
 * Drives the bridge's connect, reconnect and disconnect calls through a scripted Host under
 * Robolectric, and checks the exact lines the host prints: band-side lines such as a token written
 * or a login refused, JS callbacks and JS events. Each test passes a list of commands to host.run
 * and gets back the output they produced, with wait lines between steps. Every test adds band
 * K-1001 with the BAND line and closes it itself, with "}" or with an extra token field. start
 * calls host.start before each test.
 */
package com.dranotia.kiddo_single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lib.kiddoble.Constants;
import com.lib.kiddoble.KiddoListener;
import com.lib.kiddoble.KiddoListenerHelper;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    /**
     * Left open so a test can append more fields, such as the token the band holds, before the
     * closing brace.
     */
    private static final String BAND = "band add {\"name\":\"K-1001\",\"address\":\"AA:BB:CC:DD:EE:01\",\"bonded\":true";
    /**
     * Success callback: an error with empty code and message, then the device list. The second
     * placeholder takes the token, as the expected output puts it in the device field.
     */
    private static final String CONNECTED = "callback BLEBridge.%s [{\"code\":\"\",\"message\":\"\"},[{\"device\":\"%s\"}]]";
    private static final String EVENT = "event %s {\"connectedKiddo\":\"K-1001\",\"isConnect\":true,\"token\":\"%s\"}";
    private static final String UUID = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";
    /**
     * The UUID with its four dashes removed: 32 hex digits.
     */
    private static final String TOKEN = UUID.replace("-", "");
    private final Host host = new Host();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void connectDisconnectAndReconnect() {
        // Connects with the dashed UUID, disconnects, and reconnects with the undashed token.
        // Removing the band at the end drops the link, so a deviceDisconnect event follows.
        List<String> out = host.run(List.of(BAND + "}", "BLEBridge.selectedKiddoDevice \"K-1001\"",
                "BLEBridge.connect \"K-1001\" \"" + UUID + "\"", "wait 6000",
                "BLEBridge.disconnectUnpairedDevice \"K-1001\"",
                "BLEBridge.reconnect \"K-1001\" \"" + TOKEN + "\"", "wait 6000",
                "band remove K-1001", "wait 100"));
        // The token is used without its dashes.
        assertEquals(List.of("band K-1001 token " + TOKEN, String.format(EVENT, "deviceConnect", TOKEN),
                String.format(CONNECTED, "connect", TOKEN),
                "callback BLEBridge.disconnectUnpairedDevice [null,\"K-1001\"]", "band K-1001 disconnected",
                "band K-1001 token " + TOKEN, String.format(EVENT, "deviceConnect", TOKEN),
                String.format(CONNECTED, "reconnect", TOKEN),
                "event deviceDisconnect {\"disconnectDevice\":\"K-1001\",\"isBeforeConnect\":false,"
                        + "\"selectedKiddo\":\"K-1001\",\"value\":false}"), out);
    }

    @Test
    public void addingABandPairsItWithAFreshTokenAndDisconnectAllEndsTheLink() {
        List<String> out = host.run(List.of(BAND + "}", "BLEBridge.setIsAddDevice true", "BLEBridge.getIsAddDevice",
                "BLEBridge.connect \"K-1001\" \"0a1b2c3d\"", "wait 6000", "BLEBridge.disconnectAll"));
        // The third output line carries the token written while adding a device. It is not fixed
        // in advance, so the test reads it back instead of predicting it.
        String token = out.get(2).substring("band K-1001 token ".length());
        // A fresh token is 32 lowercase hex digits, the same shape as a UUID without dashes.
        assertTrue(token, token.matches("[0-9a-f]{32}"));
        assertEquals(List.of("callback BLEBridge.setIsAddDevice []", "callback BLEBridge.getIsAddDevice [true]",
                "band K-1001 token " + token, String.format(EVENT, "ConnectingPair", token),
                String.format(CONNECTED, "connect", token), "band K-1001 disconnected"), out);
    }

    @Test
    public void aBandRefusesADigestOfAnotherTokenAndTheLoginStops() {
        // The band holds 00ff, so the digest made from 0a1b2c3d is refused and no connect callback
        // follows.
        List<String> out = host.run(List.of(BAND + ",\"token\":\"00ff\"}", "BLEBridge.connect \"K-1001\" \"0a1b2c3d\"", "wait 6000"));
        assertEquals(List.of("band K-1001 login refused"), out);
        // After the refusal, the connection's auth state stays at 3.
        assertEquals(3, RNKiddoBLEModule.mKiddoSdkManager.getKiddoConnection(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")).getAuthState());
        // Connecting again with the right token logs in.
        out = host.run(List.of("BLEBridge.connect \"K-1001\" \"00ff\"", "wait 6000"));
        assertEquals(String.format(CONNECTED, "connect", "00ff"), out.get(out.size() - 1));
    }

    @Test
    public void anOddLengthTokenLogsInWithTheDefaultToken() {
        // 0a1b2c3 has an odd length, so the default token is used instead. The band holds that
        // default, and the callback carries it.
        List<String> out = host.run(List.of(BAND + ",\"token\":\"" + Constants.authToken + "\"}",
                "BLEBridge.connect \"K-1001\" \"0a1b2c3\"", "wait 6000"));
        assertEquals(String.format(CONNECTED, "connect", Constants.authToken), out.get(2));
    }

    @Test
    public void connectingFromPairedOrConnectedBandsNamesWhatIsMissing() {
        List<String> out = host.run(List.of(BAND + "}",
                "BLEBridge.connectFromPairedDevices \"K-9999\" \"\" 0",
                "BLEBridge.connectFromPairedDevices \"\" \"\" 0",
                "BLEBridge.connectFromConnectedDevices \"K-1001\" \"\" 0"));
        // Each failure reaches the callback with a code naming what is missing: an unknown band,
        // an empty name, or an empty connected list.
        assertEquals(List.of(
                "callback BLEBridge.connectFromPairedDevices [{\"code\":\"DNFIPD_1000\",\"device\":\"K-9999\","
                        + "\"message\":\"K-9999 not found in paired device\"}]",
                "callback BLEBridge.connectFromPairedDevices [{\"code\":\"EDN_1000\",\"device\":\"\","
                        + "\"message\":\" is empty in connectFromPairedDevices()\"}]",
                "callback BLEBridge.connectFromConnectedDevices [{\"code\":\"NCD_1000\",\"device\":\"K-1001\","
                        + "\"message\":\"Device not found K-1001 Connected device list is empty.\"}]"), out);
    }

    @Test
    public void aLinkThatDropsBeforeItIsReportedIsNeverReportedConnected() {
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        List<String> heard = new ArrayList<>();
        // A dynamic proxy implements KiddoListener and records only the names of methods starting
        // with onDevice.
        KiddoListener listener = (KiddoListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{KiddoListener.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("onDevice")) {
                        heard.add(method.getName());
                    }
                    return null;
                });
        KiddoListenerHelper.registerKiddoListener(host.context(), listener, band);
        // The band is removed one second into the connection, before the connect is reported, so
        // the listener should hear only the disconnect.
        host.run(List.of(BAND + "}", "BLEBridge.connect \"K-1001\" \"0a\"", "wait 1000", "band remove K-1001", "wait 5000"));
        KiddoListenerHelper.unregisterKiddoListener(host.context(), listener);
        assertEquals(List.of("onDeviceDisconnected"), heard);
    }

    @Test
    public void aConnectionStartedBeforeTheManagerIsClearedStillCompletes() {
        host.run(List.of(BAND + "}", "BLEBridge.connect \"K-1001\" \"0a\""));
        // clearInstance runs while the connection is under way; the following wait still yields
        // the token, the event and the callback.
        RNKiddoBLEModule.mKiddoSdkManager.clearInstance();
        assertEquals(List.of("band K-1001 token 0a", String.format(EVENT, "deviceConnect", "0a"), String.format(CONNECTED, "connect", "0a")),
                host.run(List.of("wait 6000")));
    }
}
