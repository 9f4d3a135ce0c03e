package de.melrivia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranscodePluginTest extends AppTest {
    /**
     * The url that start returns must equal this, with the Wi-Fi address set below as the host.
     */
    private static final String INDEX = "http://127.0.0.1:8792/stream.m3u8";

    @Before
    public void wlanOnLoopback() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With the reported Wi-Fi address on loopback, the absolute segment URLs in the playlist
        // point back at this machine.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    @After
    public void stopTranscode() throws Exception {
        // This also runs after a failed test, so no server or transcode is left running for the
        // next one.
        call("Transcode", "stop", "{}");
    }

    private JSONObject start(String options) throws Exception {
        JSONObject reply = call("Transcode", "start", options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request, so a refused connection throws here, not at the first
        // read.
        c.getResponseCode();
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Returns the lowest and highest segment number in a playlist: stream-4.ts and stream-7.ts
     * give {4, 7}. A playlist without segments gives {MAX_VALUE, -1}.
     */
    private static int[] segmentNumbers(String index) {
        Matcher m = Pattern.compile("stream-(\\d+)\\.ts").matcher(index);
        int min = Integer.MAX_VALUE, max = -1;
        while (m.find()) { int n = Integer.parseInt(m.group(1)); min = Math.min(min, n); max = Math.max(max, n); }
        return new int[] {min, max};
    }

    private JSONObject status() throws Exception {
        return call("Transcode", "status", "{}").getJSONObject("data");
    }

    @Test
    public void startServesTheStreamAsHlsAndStopTearsItDown() throws Exception {
        JSONObject r = start("{\"url\":\"" + CLIP + "\",\"live\":false}");
        assertEquals(INDEX, r.getString("url"));
        // At least three segments exist by the time start replies.
        assertTrue(r.getInt("segments") >= 3);
        assertTrue(status().getBoolean("running"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TranscodeService.class.getName(), service.getComponent().getClassName());

        HttpURLConnection index = get(INDEX);
        assertEquals(200, index.getResponseCode());
        // The wildcard CORS header lets a web page on another origin fetch the index.
        assertEquals("*", index.getHeaderField("Access-Control-Allow-Origin"));
        String playlist = read(index);
        // Segment lines are absolute URLs on the same host and port as the index.
        Matcher seg = Pattern.compile("http://127\\.0\\.0\\.1:8792/(stream-\\d+\\.ts)").matcher(playlist);
        assertTrue(playlist, seg.find());
        HttpURLConnection segment = get("http://127.0.0.1:8792/" + seg.group(1));
        assertEquals(200, segment.getResponseCode());
        assertEquals("video/mp2t", segment.getContentType());
        assertEquals(0x47, read(segment).charAt(0)); // MPEG-TS sync byte
        // Only the index and the stream segments are served; any other name, and an encoded ../
        // path, get 404.
        assertEquals(404, get("http://127.0.0.1:8792/other.txt").getResponseCode());
        assertEquals(404, get("http://127.0.0.1:8792/..%2Fstream.m3u8").getResponseCode());

        // start() stops the service of any earlier session first.
        while (shadowOf(activity.getApplication()).getNextStoppedService() != null) { }
        // Stop records left by start's cleanup of earlier sessions were drained above, so the next
        // stopped-service record read belongs to this stop.
        call("Transcode", "stop", "{}");
        assertFalse(status().getBoolean("running"));
        // casthls in the cache directory holds the segments, and stop leaves it empty.
        assertEquals(0, new File(activity.getCacheDir(), "casthls").list().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(TranscodeService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Once the server is gone, a connection to its port is refused.
        try {
            get(INDEX);
            throw new AssertionError("server still up");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void startWithAudioTrackAndBurntInSubtitles() throws Exception {
        // audioTrack 1 and subTrack 0 are per-type indices, as probeTracks reports them; the
        // subtitle is burnt into the video.
        JSONObject r = start("{\"url\":\"" + CLIP + "\",\"live\":false,\"audioTrack\":1,\"subTrack\":0}");
        assertTrue(r.getInt("segments") >= 3);
    }

    @Test
    public void liveInputThatEndsIsRestartedWithTheNumberingGoingOn() throws Exception {
        start("{\"url\":\"" + CLIP + "\",\"live\":true,\"prebuffer\":1}");
        // This is the highest segment number listed before the input ends.
        int before = segmentNumbers(read(get(INDEX)))[1];
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            // The index is gone for a moment while the input is swapped.
            HttpURLConnection c = get(INDEX);
            // A missing index, while the input is being swapped, counts as a list with no
            // segments.
            int[] listed = c.getResponseCode() == 200 ? segmentNumbers(read(c)) : new int[] {0, -1};
            // A reconnect is proven once the list is non-empty and even its lowest number is above
            // the old highest, so the numbering went on rather than starting again at 0.
            if (listed[1] >= 0 && listed[0] > before) break;
            assertTrue("no reconnect", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        assertTrue(status().getBoolean("running"));
    }

    @Test
    public void reconnectOfAStoppedSessionLeavesTheNextOneAlone() throws Exception {
        start("{\"url\":\"" + CLIP + "\",\"live\":true,\"prebuffer\":1}");
        // The input's end schedules a reconnect; the next session starts within its delay.
        long deadline = System.currentTimeMillis() + 30_000;
        // #EXT-X-ENDLIST in the index shows that the input has ended.
        while (!read(get(INDEX)).contains("#EXT-X-ENDLIST")) {
            assertTrue("input did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        call("Transcode", "stop", "{}");
        // The new session starts while the old session's reconnect is still pending.
        start("{\"url\":\"" + CLIP + "\",\"live\":false,\"prebuffer\":1}");
        Thread.sleep(2000);
        // A fresh session numbers its segments from 0. A list starting higher would mean the
        // stopped session's reconnect had taken over.
        assertEquals(0, segmentNumbers(read(get(INDEX)))[0]);
    }

    @Test
    public void probeTracksListsAudioAndSubtitleTracks() throws Exception {
        JSONObject r = call("Transcode", "probeTracks", "{\"url\":\"" + CLIP + "\"}").getJSONObject("data");
        JSONArray audio = r.getJSONArray("audio"), subs = r.getJSONArray("subs");
        // The clip has two audio tracks and one subtitle track, and index is the position within
        // each type.
        assertEquals(2, audio.length());
        assertEquals(1, subs.length());
        assertEquals(1, audio.getJSONObject(1).getInt("index"));
        assertEquals("English", audio.getJSONObject(0).getString("name"));
        assertEquals("Kommentar (deu)", audio.getJSONObject(1).getString("name"));
        assertEquals("eng", audio.getJSONObject(0).getString("language"));
        assertEquals(0, subs.getJSONObject(0).getInt("index"));
        assertEquals("deu", subs.getJSONObject(0).getString("name"));
    }

    @Test
    public void errorPaths() throws Exception {
        JSONObject noUrl = call("Transcode", "start", "{}");
        assertFalse(noUrl.getBoolean("success"));
        // Without a url, start is rejected with the message "no url".
        assertEquals("no url", noUrl.getJSONObject("error").getString("message"));

        // Nothing listens on port 9 of this machine.
        String dead = "http://127.0.0.1:9/live.ts";
        JSONObject unreadable = call("Transcode", "start", "{\"url\":\"" + dead + "\"}");
        assertFalse(unreadable.getBoolean("success"));
        // An unreadable input makes start fail with the transcoder's error, and it leaves nothing
        // running and no wake lock held.
        assertTrue(unreadable.toString(), unreadable.getJSONObject("error").getString("message").startsWith("libVLC-Transcoder-Fehler"));
        assertFalse(status().getBoolean("running"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        JSONObject probe = call("Transcode", "probeTracks", "{\"url\":\"" + dead + "\"}").getJSONObject("data");
        // probeTracks still succeeds for a dead input, but both lists come back empty.
        assertEquals(0, probe.getJSONArray("audio").length());
        assertEquals(0, probe.getJSONArray("subs").length());

    }

    @Test
    public void serviceStopActionTearsTheTranscodeDown() throws Exception {
        start("{\"url\":\"" + CLIP + "\",\"live\":false}");
        // This separate service instance is built only to reach its notification, because the
        // service that start launched is merely recorded.
        ServiceController<TranscodeService> service = Robolectric.buildService(TranscodeService.class).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        // The notification's first action is sent back as a start command, as tapping Beenden
        // would do.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // destroy runs onDestroy, which runs the stop callback the plugin set and so ends the
        // transcode and clears the cache.
        service.destroy();
        assertFalse(status().getBoolean("running"));
        assertEquals(0, new File(activity.getCacheDir(), "casthls").list().length);
    }
}
