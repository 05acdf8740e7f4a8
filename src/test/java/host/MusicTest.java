/*
 * Covers BLEBridge's music calls and MediaPlayerHolder. The first case adds tracks to the media
 * store with media lines, lists them, reads album art and polls the player's time. The second case
 * drives MediaPlayerHolder directly on Robolectric's shadow player, whose time moves when the main
 * looper is idled, and records every listener report.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranotia.kiddo_single.MediaPlayer.MediaPlayerHolder;
import com.dranotia.kiddo_single.MediaPlayer.PlaybackInfoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    @Test
    public void listsTracksAlbumArtAndThePlayersTime() {
        Host host = new Host();
        host.start();
        // Only Rain has is_music 1, so Ring is left out of getSongList, and Ring's album 8 has no
        // art, so getSongImage answers an empty string. After the 1200 ms wait the 1000 ms track
        // has ended: getPlayerTime reports it completed, with its time texts reset to 0.0.
        List<String> out = host.run(List.of(
                "media add {\"title\":\"Rain\",\"album\":\"Songs\",\"artist\":\"Ana\",\"_data\":\"/music/rain.mp3\",\"_display_name\":\"rain.mp3\","
                        + "\"album_id\":7,\"is_music\":1,\"date_added\":100,\"duration\":1000,\"art\":\"examples/dot.png\"}",
                "media add {\"title\":\"Ring\",\"album\":\"Alarms\",\"_data\":\"/music/ring.mp3\",\"_display_name\":\"ring.mp3\","
                        + "\"album_id\":8,\"is_music\":0,\"date_added\":200,\"duration\":2000}",
                "BLEBridge.getSongList",
                "BLEBridge.getSongImage \"8\"",
                "media play \"/music/rain.mp3\"",
                "BLEBridge.getPlayerTime",
                "wait 1200",
                "BLEBridge.getPlayerTime"));
        // Album, artist, and the display name as the song's title.
        assertEquals(List.of(
                "callback BLEBridge.getSongList [[{\"albumTitle\":\"Songs\",\"artistName\":\"Ana\","
                        + "\"path\":\"/music/rain.mp3\",\"songTitle\":\"rain.mp3\"}]]",
                "callback BLEBridge.getSongImage [null,\"\"]",
                "callback BLEBridge.getPlayerTime [{\"currentPosition\":0,\"duration\":1000,\"isSongCompleted\":false,"
                        + "\"playedTime\":\"00:00\",\"remainingTime\":\"00:01\"}]",
                "callback BLEBridge.getPlayerTime [{\"currentPosition\":0,\"duration\":1000,\"isSongCompleted\":true,"
                        + "\"playedTime\":\"0.0\",\"remainingTime\":\"0.0\"}]"), out);
        // Album 7 carries examples/dot.png as its art, which comes back as Base64 PNG.
        assertTrue(host.run(List.of("BLEBridge.getSongImage \"7\"")).get(0)
                .startsWith("callback BLEBridge.getSongImage [null,\"iVBORw0KGgo"));
    }

    @Test
    public void playerReportsDurationPositionStatesAndCompletion() throws Exception {
        // Synchronized because reports can arrive on a thread other than the one running the case.
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        MediaPlayerHolder player = new MediaPlayerHolder(RuntimeEnvironment.getApplication());
        player.setPlaybackInfoListener(new PlaybackInfoListener() {
            public void onStateChanged(int state) { reports.add("state " + state); }
            public void onPlaybackCompleted() { reports.add("completed"); }
            public void onPositionChanged(int position, int duration, String played, String remaining) {
                reports.add(position + "/" + duration + " " + played + " " + remaining);
            }
            public void onDurationChanged(int duration) { reports.add("duration " + duration); }
            public void onLogUpdated(String message) { }
        });
        // Registers a 95000 ms track with no preparation delay, so loadMedia can prepare it at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/long.mp3"), new ShadowMediaPlayer.MediaInfo(95000, 0));

        player.loadMedia("/music/long.mp3");
        player.play();
        // The real sleep lets the once-a-second position reports begin; idleFor then moves the
        // shadow player 30 s into the track.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(1100); // the next once-a-second report
        // Pausing and playing again add their own state reports before completion.
        player.pause();
        player.play();
        Thread.sleep(200);
        // Seventy more seconds take the player from 30 s to past the 95 s length, so the track
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));

        // Position reports all contain '/', so this filter leaves the duration, the four state
        // reports in order and the completion.
        assertEquals(List.of("duration 95000", "state 0", "state 1", "state 0", "state 3", "completed"),
                reports.stream().filter(r -> !r.contains("/")).collect(Collectors.toList()));
        // The first position report comes straight after the duration: 95000 ms shows as 01:35
        // remaining.
        assertEquals("0/95000 00:00 01:35", reports.get(1));
        // At 30 s in, 95 - 30 = 65 s remain, shown as 01:05.
        assertTrue(reports.contains("30000/95000 00:30 01:05"));
        // The report just before the final state holds zeros and the 0.0 text form, matching
        // getPlayerTime after completion in the first case.
        assertEquals("0/0 0.0 0.0", reports.get(reports.indexOf("state 3") - 1));
    }
}
