/*
 * Drives the firmware update bridge through the scripted Host and compares the lines the host
 * prints with the expected events, callbacks and service starts and stops. setUp starts the host,
 * calls resetForDFU, and caches a fake band named Kiddo-1 at ADDRESS, so an update naming Kiddo-1
 * can find it. Each test sends FirmwareUpdate commands and simulated dfu service events in a set
 * order, and each dfu event only prints something once an update has been requested. tearDown
 * aborts after every test, as its own comment explains.
 */
package com.dranotia.kiddo_single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import no.nordicsemi.android.dfu.DfuBaseService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Expected output embeds this address, so it must match the device cached in setUp.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final Host host = new Host();
    private String zip;

    @Before
    public void setUp() throws Exception {
        host.start();
        RNKiddoFirmwareUpdateBridgeModule.resetForDFU();
        // The device comes from the host's Bluetooth adapter, so its shadow can be given a name
        // that the update path reads back.
        BluetoothDevice band = host.context().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(ADDRESS);
        shadowOf(band).setName("Kiddo-1");
        // Cached under its name, so firmWareFileURL with Kiddo-1 resolves to this device without
        // any scan or connection.
        RNKiddoBLEModule.mKiddoSdkManager.mCachedKiddos.put("Kiddo-1", band);
        // new File only builds the path; the tests pass the path in commands and never write the
        // file.
        zip = new File(host.context().getFilesDir(), "fw.zip").getPath();
    }

    @After
    public void tearDown() {
        // Nordic's listener helper and LocalBroadcastManager are static: an abort unregisters this
        // module's listeners, so the next test's module is the only one listening.
        host.run(List.of("dfu aborted"));
    }

    /** A bonded band in range, and the app connecting to it (each test's connection outlives it). */
    private static List<String> bandConnected(String name, String address) {
        // The third command, wait 1000, runs after connect, so later commands see the band
        // connected; the tests below rely on it appearing as connected.
        return List.of("band add {\"name\":\"" + name + "\",\"address\":\"" + address + "\",\"bonded\":true}",
                "BLEBridge.connect \"" + name + "\" \"0a1b2c3d4e5f\"", "wait 1000");
    }

    /**
     * Expected "dfu started" line for the cached band; file is the path the service was given,
     * which differs from the command's input when a content URI is copied.
     */
    private String started(String file) {
        return "dfu started {\"address\":\"" + ADDRESS + "\",\"file\":\"" + file + "\",\"name\":\"Kiddo-1\"}";
    }

    @Test
    public void updateRunsFromFileUrlToUpdateDone() {
        List<String> out = host.run(List.of(
                "FirmwareUpdate.firmWareFileURL \"" + zip + "\" Kiddo-1 true",
                "dfu started",
                "dfu progress 50 2 2",
                "dfu completed"));
        // Part 2 of 2 at 50% is 50/2 + (100/2)*1 = 75, reported as 0.75; completion reports
        // updateDone true, and the DFU notification channel must exist by then.
        assertEquals(List.of(started(zip), "event progressEvent 0.75", "event updateDone true"), out);
        assertNotNull(host.context().getSystemService(NotificationManager.class)
                .getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));
    }

    @Test
    public void aConnectedBandIsFoundByNameAndItsLinkClosedBeforeTheUpdate() {
        // Kiddo-2 is not in the cache set up for Kiddo-1, so it must be found among connected
        // bands by name.
        host.run(bandConnected("Kiddo-2", "C0:FF:EE:00:00:02"));
        List<String> out = host.run(List.of("FirmwareUpdate.firmWareFileURL \"" + zip + "\" Kiddo-2 false", "dfu started"));
        // The disconnect is printed before the service start, so the band's link is closed before
        // the update begins.
        assertEquals(List.of("band Kiddo-2 disconnected", "dfu started {\"address\":\"C0:FF:EE:00:00:02\",\"file\":\""
                + zip + "\",\"name\":\"Kiddo-2\"}"), out);
    }

    @Test
    public void aBandConnectedWhenTheUpdateCompletesIsDisconnectedAndUnbonded() {
        // The update is requested first and the band connects afterwards, so the completion
        // handler must look for the connection at the moment the update ends.
        host.run(List.of("FirmwareUpdate.firmWareFileURL \"" + zip + "\" Kiddo-1 true"));
        host.run(bandConnected("Kiddo-1", ADDRESS));
        // Order matters: the bond is removed, then updateDone is emitted, then the disconnect is
        // printed.
        assertEquals(List.of("band Kiddo-1 bond removed", "event updateDone true", "band Kiddo-1 disconnected"),
                host.run(List.of("dfu completed")));
    }

    @Test
    public void onlyAZipForAKnownBandStartsTheService() {
        // The .bin path, the path with no extension, the empty path and the unknown Kiddo-9 each
        // start nothing, so the first "dfu started" prints "dfu started none".
        List<String> out = host.run(List.of(
                "FirmwareUpdate.firmWareFileURL \"/fw/kiddo.bin\" Kiddo-1 true",
                "FirmwareUpdate.firmWareFileURL \"/fw/kiddo\" Kiddo-1 true",
                "FirmwareUpdate.firmWareFileURL \"\" Kiddo-1 true",
                "FirmwareUpdate.firmWareFileURL \"/fw/kiddo.zip\" Kiddo-9 true",
                "dfu started",
                "FirmwareUpdate.firmWareFileURL \"/fw/KIDDO.ZIP\" Kiddo-1 true",
                "dfu started"));
        // The upper-case name starting the service shows the .zip check ignores case.
        assertEquals(List.of("dfu started none", started("/fw/KIDDO.ZIP")), out);
    }

    @Test
    public void contentUriIsCopiedToDocumentsAsZip() throws Exception {
        // A content URI with no extension; the copy takes its last path segment and adds ".zip".
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/kiddo-fw");
        shadowOf(host.context().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Expected copy location is the app's external Documents directory.
        File copy = new File(host.context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "kiddo-fw.zip");
        List<String> out = host.run(List.of(
                "FirmwareUpdate.firmWareFileURL \"" + uri + "\" Kiddo-1 true", "dfu started"));
        assertEquals(List.of(started(copy.getPath())), out);
        // All three registered bytes reach the copy.
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
    }

    @Test
    public void progressIsPartOfTheWholeInWholePercents() {
        // The event values are floats widened to double, so 20% is printed as 0.20000000298023224.
        List<String> out = host.run(List.of(
                "FirmwareUpdate.firmWareFileURL \"" + zip + "\" Kiddo-1 true",
                "dfu progress 40 1 2",
                "dfu progress 100 3 3"));
        // 40/2 + 0 = 20; 100/3 + (100/3)*2 = 33 + 66 = 99, in integers.
        assertEquals(List.of("event progressEvent 0.20000000298023224", "event progressEvent 0.9900000095367432"),
                out);
    }

    @Test
    public void errorStopsTheServiceAndReportsTheLog() throws Exception {
        // One log line, then an error, then a log read through the bridge while the service is
        // still running.
        List<String> out = host.run(List.of(
                "FirmwareUpdate.firmWareFileURL \"" + zip + "\" Kiddo-1 true",
                "dfu log 10 \"Connected\"",
                "dfu error 4096",
                "FirmwareUpdate.getFirmwareLog",
                "dfu stopped"));
        // The report begins with two newlines, prefixes each message with "[DFU]" and ends with
        // the line the error appends.
        String log = "\n\nLevel: 10 Message: [DFU] Connected\nDFU DEVICE DISCONNECTED";
        // The getFirmwareLog callback passes null first and then the same text as the failure
        // event.
        assertEquals(List.of("event updateFailed " + Host.toJson(log),
                "callback FirmwareUpdate.getFirmwareLog [null," + Host.toJson(log) + "]",
                "dfu stopped com.dranotia.kiddo_single.service.DfuService"), out);
        // The log file is named after the band, under kiddoLog in the external files directory.
        File file = new File(host.context().getExternalFilesDir(null), "kiddoLog/firmwareUpdateLog-Kiddo-1.txt");
        // The file holds the log lines without the error's line, so the error text only goes to
        // the failure event and the callback.
        assertEquals(List.of("", "Level: 10 Message: [DFU] Connected"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void restartAbortsStopsAndStartsAgain() {
        // Records the action of each DFU control broadcast sent while the test runs.
        List<Integer> actions = new ArrayList<>();
        // The receiver uses the same LocalBroadcastManager instance the DFU library listens on, so
        // it sees the control broadcasts.
        LocalBroadcastManager.getInstance(host.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        // restartDFU comes after the first start; the second "dfu started" shows the service was
        // started again with the same file.
        List<String> out = host.run(List.of(
                "FirmwareUpdate.firmWareFileURL \"" + zip + "\" Kiddo-1 true",
                "dfu started",
                "FirmwareUpdate.restartDFU",
                "dfu stopped",
                "dfu started",
                "dfu aborted"));
        // The abort that ends the restarted update reports failure with an empty log.
        assertEquals(List.of(started(zip), "dfu stopped com.dranotia.kiddo_single.service.DfuService",
                started(zip), "event updateFailed \"\""), out);
        // Exactly one abort broadcast, which restartDFU sent; the final "dfu aborted" is a
        // simulated event and broadcasts nothing.
        assertEquals(List.of(DfuBaseService.ACTION_ABORT), actions);
    }
}
