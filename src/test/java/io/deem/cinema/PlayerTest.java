package io.deem.cinema;

import static org.junit.Assert.*;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlayTask;
import unnamed.PlayerController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    HttpServer server;
    Screen s;
    /**
     * JUnit builds a new instance for each test, so these fields never carry over between tests.
     */
    PlayerController p;

    @Before
    public void start() throws Exception {
        server = iptv.IptvStandIn.start(0);
        s = new Screen(Screen.Host.class);
        p = s.activity.playbackController;
        s.activity.profileStore.saveProfile(new JSONObject().put("type", "xtream").put("name", "Demo")
                .put("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .put("username", "demo").put("password", "demo123"));
        // Marks the web view ready, as the page would when it starts.
        s.answer("ready", "{}");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void play(String id) {
        // A movie with the mp4 extension; the answer must report that playback started.
        assertTrue(s.answer("play", "{\"id\":\"" + id + "\",\"type\":\"movie\",\"containerExt\":\"mp4\"}").contains("started"));
    }

    boolean at(long ms) {
        // Positions come from a running player, so 50 ms of drift either way is allowed; 1530
        // passes for 1500.
        return Math.abs(p.exoPlayer.getCurrentPosition() - ms) < 50;
    }

    @Test
    public void playsAndControlsAStreamThenStopsWithTheSavedPosition() {
        play("201");
        assertTrue(s.runUntil(20000, () -> p.exoPlayer != null && p.exoPlayer.isPlaying()));
        // The xtream movie URL is /movie/user/password/id.ext on the profile's server.
        assertTrue(p.streamUrl.endsWith("/movie/demo/demo123/201.mp4"));
        assertTrue(s.runUntil(10000, () -> "playing".equals(s.activity.playerViewModel.state.getValue().state)));
        // Time and playing-state events must reach the page as scripts.
        assertTrue(s.runUntil(10000, () -> s.find("\"event\":\"time\"") != null && s.find("\"state\":\"playing\"") != null));
        s.answer("mediaPause", "{}");
        s.answer("seek", "{\"positionMs\":1500}");
        // After pausing, seeking to 1500 must leave playWhenReady off and the position at 1500.
        assertTrue(s.runUntil(10000, () -> !p.exoPlayer.getPlayWhenReady() && at(1500)));
        s.answer("seekBy", "{\"deltaMs\":-1000}");
        // A delta of -1000 from 1500 lands at 500.
        assertTrue(s.runUntil(10000, () -> at(500)));
        s.answer("mute", "{}");
        assertTrue(s.runUntil(10000, () -> p.muted && p.exoPlayer.getVolume() == 0f));
        s.answer("setAspect", "{\"ratio\":\"zoom\"}");
        // "zoom" maps to resize mode 4, media3's RESIZE_MODE_ZOOM.
        assertTrue(s.runUntil(10000, () -> p.playerView.getResizeMode() == 4));
        s.answer("mediaPlay", "{}");
        assertTrue(s.runUntil(10000, () -> p.exoPlayer.getPlayWhenReady()));
        // playPause toggles the playing stream back to paused, which the next assertion checks
        // after seeking to 1200.
        s.answer("playPause", "{}");
        s.answer("seek", "{\"positionMs\":1200}");
        assertTrue(s.runUntil(10000, () -> !p.exoPlayer.getPlayWhenReady() && at(1200)));
        String stop = s.answer("stop", "{}");
        // The stop answer carries the item id and a saved position from 1100 to 1299, matched by
        // the regex to allow drift around 1200; the item then clears and the state returns to
        // idle.
        assertTrue(stop, stop.contains("\"stopped\":true") && stop.matches(".*\"id\":\"201\".*\"positionMs\":1[12]\\d\\d.*"));
        assertNull(p.itemJson);
        assertEquals("idle", s.activity.playerViewModel.state.getValue().state);
    }

    @Test
    public void aLiveChannelInTheM3u8FormatPlaysThroughItsPlaylist() {
        // With liveStreamFormat m3u8, the live URL ends in .m3u8 instead of the default extension.
        s.answer("saveSettings", "{\"liveStreamFormat\":\"m3u8\"}");
        s.answer("play", "{\"id\":\"101\",\"type\":\"live\"}");
        assertTrue(s.runUntil(20000, () -> p.exoPlayer != null && p.exoPlayer.isPlaying()));
        assertTrue(p.streamUrl.endsWith("/live/demo/demo123/101.m3u8"));
        s.answer("stop", "{}");
    }

    @Test
    public void aFailingStreamReconnectsThreeTimesThenReportsTheError() {
        play("299");
        for (int attempt = 1; attempt <= 3; attempt++) {
            int n = attempt;
            assertTrue(s.runUntil(20000, () -> s.count("\"reconnecting\"") == n));
            assertNotNull(s.find("(" + n + "/3)"));
            assertEquals(attempt, p.reconnectAttempts);
        }
        assertTrue(s.runUntil(20000, () -> s.find("\"event\":\"error\"") != null));
        // After the third failure an error event is pushed and the attempt count resets to 0.
        assertEquals(0, p.reconnectAttempts);
        // While paused, scheduleReconnect only marks a reconnect pending; it schedules no task and
        // counts no attempt.
        p.paused = true;
        p.scheduleReconnect("x");
        assertTrue(p.reconnectPending && p.reconnectTask == null && p.reconnectAttempts == 0);
    }

    @Test
    public void resumePositionsBufferSettingsAndSaveInterval() throws Exception {
        String profileId = s.activity.profileStore.getActiveProfileId();
        // History is stored under "hist_" plus the profile id as a JSON array of positions; commit
        // writes it before the tasks read it.
        s.activity.profileStore.getPreferences().edit().putString("hist_" + profileId, new JSONArray()
                .put(new JSONObject().put("id", "201").put("type", "movie").put("positionMs", 2500))
                .put(new JSONObject().put("id", "202").put("type", "movie").put("positionMs", 1500)).toString()).commit();
        // PlayTask runs on the test thread; a saved 2500 ms resumes, but 202's saved 1500 ms
        // starts at 0. Port 1 serves nothing, yet the position is already set.
        new PlayTask(p, new JSONObject().put("id", "201").put("type", "movie").put("streamUrl", "http://127.0.0.1:1/a"), profileId).run();
        assertEquals(2500, p.exoPlayer.getCurrentPosition());
        new PlayTask(p, new JSONObject().put("id", "202").put("type", "movie").put("streamUrl", "http://127.0.0.1:1/a"), profileId).run();
        assertEquals(0, p.exoPlayer.getCurrentPosition());

        Player first = p.exoPlayer;
        // The same cache and buffer settings as the current player keep that instance; a 500 MB
        // buffer rebuilds the player and caps the buffer at 64 MB.
        p.ensurePlayer(new JSONObject().put("networkCacheMs", 1500).put("playerBufferMb", 32));
        assertSame(first, p.exoPlayer);
        p.ensurePlayer(new JSONObject().put("networkCacheMs", 1500).put("playerBufferMb", 500));
        assertNotSame(first, p.exoPlayer);
        assertEquals(64, p.bufferMb);

        // With an m3u profile active, an explicit streamUrl is played exactly as given.
        s.activity.profileStore.saveProfile(new JSONObject().put("type", "m3u").put("name", "M").put("m3uUrl", "http://x/p.m3u"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/movie/demo/demo123/202.mp4";
        s.answer("play", new JSONObject().put("id", "202").put("type", "movie").put("streamUrl", url).toString());
        assertTrue(s.runUntil(20000, () -> url.equals(p.streamUrl) && p.exoPlayer.isPlaying() && p.exoPlayer.getCurrentPosition() > 1000));
        // onPause saves progress, marks a reconnect pending and pauses; an immediate
        // reportProgress(false) does not save again, so lastProgressSaveTime stays unchanged.
        s.activity.onPause();
        long saved = p.lastProgressSaveTime;
        assertTrue(saved > 0 && p.reconnectPending && !p.exoPlayer.getPlayWhenReady());
        p.reportProgress(false);
        assertEquals(saved, p.lastProgressSaveTime);
        // onResume clears paused and restarts playback.
        s.activity.onResume();
        assertTrue(!p.paused && p.exoPlayer.getPlayWhenReady());
    }
}
