/*
 * Feeds health-data packets from bands into BLEBridge's sync methods and reads back the
 * getSyncData events JS receives. Each case adds bands whose packet lists hold hex strings,
 * connects them, starts a pull sync or a subscription for a child id, and stops it. Every output
 * line is kept in out across the case's runs. syncData turns each event into sorted lists of
 * timestamp:value strings and checks that every record carries the expected child id, so cases
 * compare whole decoded results.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Health-data sync through the host and the band stand-in. Packets: [len, type, ts u32 LE, data]. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Host host = new Host();
    /**
     * Collects the output of every run in one case, so later lines can be searched and decoded
     * together.
     */
    private final List<String> out = new ArrayList<>();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void pullSyncHandsEachRecordToJsOnceWithTheChildOfTheList() {
        // 11 all; 12 activity and 74 SpO2 in one notification; 40 unread count; 7 log; 229 end.
        run("band add {\"name\":\"K-1\",\"address\":\"AA:BB:CC:DD:EE:01\",\"bonded\":true,\"hardware\":\"0.2.3\",\"packets\":["
                        + "\"100B010000002201800C4803090120004D\",\"0A0C02000000280210014C094A0300000061341205\","
                        + "\"052800040000\",\"070704000000ABCD\",\"05E505000000\"]}",
                "BLEBridge.connect \"K-1\" \"0a\"", "wait 8000",
                "BLEBridge.setChildList [{\"device\":\"K-1\",\"childId\":\"c1\"}]",
                "BLEBridge.pullSubscribeHealthData \"K-1\" \"c1\"", "wait 12000");
        // All records arrive in one event; cache lists only the timestamps 1 to 3, and the log
        // record keeps its whole packet as hex.
        assertEquals("[{actionType=[1:1, 2:2], activity=[1:32, 2:272], adjustedGSR=[3:4660], battery=[1:77, 2:76], "
                + "cache=[1, 2, 3], gsrData=[1:290], heartrate=[1:72], hrCount=[3:5], log=[4:070704000000ABCD], "
                + "spo2=[3:97], steps=[1:9, 2:40], temperature=[1:35.5861]}]", syncData("c1").toString());
        // The band's remaining byte count reaches JS as an event of its own.
        assertTrue(out.contains("event remainingBytes {\"bytes\":1024,\"kiddoName\":\"K-1\"}"));
    }

    @Test
    public void subscribedModeSendsBatchesOfOver1000RecordsAndUnsubscribeDiscards() {
        // 1002 SpO2 records, two to a 20-byte notification, and the band's clock ahead of the phone's.
        StringBuilder packets = new StringBuilder();
        // Each pass writes two SpO2 packets, for ts and ts + 1, with the timestamp low byte first
        // and only its two low bytes used: ts 299 (0x12B) gives 2B01. The last pass covers 1001
        // and 1002.
        for (int ts = 1; ts <= 1002; ts += 2) {
            packets.append(packets.length() == 0 ? "\"" : ",\"").append(String.format("094A%02X%02X000061000000094A%02X%02X000061000000\"",
                    ts & 0xFF, ts >> 8, (ts + 1) & 0xFF, (ts + 1) >> 8));
        }
        // After the first stopPullToSync the band gets one more packet, with ts 0x03F0 = 1008, and
        // is subscribed again. unsubscribeHealthData follows before the stop, and the 1008 record
        // never reaches JS.
        run("band add {\"name\":\"K-1\",\"address\":\"AA:BB:CC:DD:EE:01\",\"bonded\":true,\"clock\":2000000000,\"packets\":[" + packets + "]}",
                "BLEBridge.connect \"K-1\" \"0a\"", "wait 8000", "BLEBridge.selectedKiddoDevice \"K-1\"",
                "BLEBridge.setChildId \"c2\"", "BLEBridge.subscribeHealthData \"K-1\" \"c2\"", "wait 6000",
                "BLEBridge.stopPullToSync \"K-1\" \"c2\"",
                "band set K-1 {\"packets\":[\"094AF003000061000000\"]}", "BLEBridge.subscribeHealthData \"K-1\" \"c2\"", "wait 1000",
                "BLEBridge.unsubscribeHealthData \"K-1\"", "BLEBridge.stopPullToSync \"K-1\" \"c2\"");
        List<TreeMap<String, List<String>>> events = syncData("c2");
        List<String> spo2 = new ArrayList<>();
        events.forEach(event -> spo2.addAll(event.get("spo2")));
        assertEquals(IntStream.rangeClosed(1, 1002).mapToObj(ts -> ts + ":97").collect(Collectors.toList()), spo2);
        // The 1002 records arrive split across three getSyncData events and are concatenated above
        // in order.
        assertEquals(3, events.size());
        // The band reports the time the app set on it; 14 is the length of "band K-1 time ".
        long set = Long.parseLong(out.stream().filter(line -> line.startsWith("band K-1 time ")).findFirst().get().substring(14));
        // Although the band's clock starts at 2000000000, the app sets it to within 30 s of the
        // phone's clock in seconds.
        assertTrue(Math.abs(set - System.currentTimeMillis() / 1000) < 30);
    }

    @Test
    public void temperatureIsDecodedByHardwareVersion() {
        // Raw 0x0FF0 (12-bit -1.0), 0xFF80 (16-bit -1.0), 30 (kept raw, then mapped from [16, 36.7]).
        String[][] bands = {{"1", "0.2.1", "F00F"}, {"2", "0.2.2", "80FF"}, {"3", "1.0", "1E00"}};
        // The three bands differ only in hardware version, in the timestamp (the band's number)
        // and in the raw temperature bytes, stored low byte first.
        for (String[] band : bands) {
            run("band add {\"name\":\"K-" + band[0] + "\",\"address\":\"AA:BB:CC:DD:EE:0" + band[0] + "\",\"bonded\":true,\"hardware\":\""
                    + band[1] + "\",\"packets\":[\"100B0" + band[0] + "0000000000" + band[2] + "3C010000000032\"]}",
                    "BLEBridge.connect \"K-" + band[0] + "\" \"0a\"");
        }
        // Each band is subscribed with an empty child id and only K-3 is stopped, yet all three
        // temperatures are expected in the first event.
        run("wait 8000", "BLEBridge.subscribeHealthData \"K-1\" \"\"", "BLEBridge.subscribeHealthData \"K-2\" \"\"",
                "BLEBridge.subscribeHealthData \"K-3\" \"\"", "wait 1000", "BLEBridge.stopPullToSync \"K-3\" \"\"");
        assertEquals("[1:-1, 2:-1, 3:36.6176]", syncData("").get(0).get("temperature").toString());
    }

    @Test
    public void aSubscriptionAfterAPullSyncRunsUntilJsStopsItAndThePacketListEnablesKnownTypes() {
        run("band add {\"name\":\"K-1\",\"address\":\"AA:BB:CC:DD:EE:01\",\"bonded\":true,\"packets\":[\"094A0100000061000000\"]}",
                "BLEBridge.connect \"K-1\" \"0a\"", "wait 8000", "BLEBridge.pullSubscribeHealthData \"K-1\" \"\"", "wait 11000",
                "band set K-1 {\"packets\":[\"094A0200000062000000\",\"052302000000\"]}", "BLEBridge.readListOfPackets \"K-1\"",
                "BLEBridge.subscribeHealthData \"K-1\" \"\"", "wait 11000", "BLEBridge.stopPullToSync \"K-1\" \"\"");
        // Type 0x23 is one the app enables; the pull sync's 10 s timer no longer ends the subscription.
        assertTrue(out.contains("band K-1 enable packet 2300"));
        List<TreeMap<String, List<String>>> events = syncData("");
        // One event comes from the pull sync and one from the later subscription, which carries
        // the new record with ts 2 and value 98.
        assertEquals(2, events.size());
        assertEquals(List.of("2:98"), events.get(1).get("spo2"));
    }

    /**
     * Appends every output line, so a case can split its script over several calls.
     */
    private void run(String... lines) {
        out.addAll(host.run(List.of(lines)));
    }

    /** Each getSyncData event as list → ["ts:value"] ("ts" for cache), checking every record's child id. */
    private List<TreeMap<String, List<String>>> syncData(String childId) {
        List<TreeMap<String, List<String>>> events = new ArrayList<>();
        for (String line : out) {
            if (!line.startsWith("event getSyncData ")) {
                continue;
            }
            // TreeMap orders the list names alphabetically, which fixes the order that the
            // toString comparisons rely on.
            TreeMap<String, List<String>> lists = new TreeMap<>();
            // 18 is the length of "event getSyncData "; the rest is the event's JSON object of
            // named lists.
            JsonObject data = JsonParser.parseString(line.substring(18)).getAsJsonObject();
            for (String list : data.keySet()) {
                List<String> items = new ArrayList<>();
                for (JsonElement element : data.getAsJsonArray(list)) {
                    JsonObject item = element.getAsJsonObject();
                    assertEquals(childId, item.get("child_id").getAsString());
                    // Records that have act_type report it in place of value; ts goes through
                    // JsonElement.toString, so a number prints without quotes.
                    JsonElement value = item.has("act_type") ? item.get("act_type") : item.get("value");
                    items.add(item.get("ts") + (list.equals("cache") ? "" : ":" + value.getAsString()));
                }
                lists.put(list, items);
            }
            events.add(lists);
        }
        return events;
    }
}
