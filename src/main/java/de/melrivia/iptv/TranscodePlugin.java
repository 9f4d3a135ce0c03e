/*
 * Turns a stream URL into H.264/AAC HLS segments with libVLC, writes them to a cache folder and
 * serves them over a small HTTP server on the device's LAN IPv4, so another device on the network
 * can play the result. start tears down any earlier session, stores the parameters in the
 * c-fields, starts the server, the locks and libVLC, then polls the playlist until the prebuffer
 * is filled before it resolves with the playlist URL. Player events call scheduleReconnect, which
 * restarts the input on a background thread and continues the segment numbering read from the
 * playlist. The monitor `lock` serializes start, stop, status, reconnects and the service's stop
 * callback, and teardown releases everything. probeTracks uses its own separate libVLC instance to
 * list tracks.
 */
package de.melrivia.iptv;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

@CapacitorPlugin(name = "Transcode")
public class TranscodePlugin extends Plugin {

    /**
     * The server binds this port, and both the returned playlist URL and the segment URLs written
     * into the playlist use it.
     */
    private static final int PORT = 8792;
    private static final String INDEX = "stream.m3u8";
    /**
     * One pattern names both the segment files on disk and the URLs in the playlist, so every
     * listed URL matches a served file name.
     */
    private static final String SEG_PATTERN = "stream-########.ts"; // feste Breite der Segmentnummer
    /**
     * Once a reconnect attempt number exceeds this, the reconnect thread gives up. retry is reset
     * by each Playing event, so this limits consecutive failures.
     */
    private static final int MAX_RETRY = 8;
  private LibVLC libVLC;

  /**
   * Held by start, stop, status, the reconnect thread and the service stop callback, so teardown
   * never overlaps setup or an input restart.
   */
  private final Object lock = new Object();
    private MediaPlayer player;
    private SegmentServer server;
    private File dir;
  /**
   * Written by the libVLC event listener and read by start's polling loop and by status.
   */
  private volatile boolean vlcError;
  private volatile boolean vlcEnded;
    /**
     * Starts true so that scheduleReconnect ignores events before the first start.
     */
    private volatile boolean stopped = true;

    // gespeicherte Transcode-Parameter fuer Reconnect
    private String cUrl, cIp, cPreset;
    /**
     * The c-fields are captured in start and read again by startInput and buildSout on every
     * reconnect.
     */
    private boolean cLive, cHw;
    private int cVb, cMaxW, cMaxH, cSeglen, cNumsegs;
  // cAudioTrack: -1 = Auto (Default-Tonspur). cSubTrack: Untertitel auf Wunsch ins Bild eingebrannt, -1 = keine.
  private int cAudioTrack = -1, cSubTrack = -1;
    /**
     * Set only after the prebuffer is reached. Until then scheduleReconnect ignores events, and
     * start's polling loop reports the failure instead.
     */
    private volatile boolean started = false;
    /**
     * Only one reconnect thread may be pending at a time.
     */
    private volatile boolean reconnecting = false;
    private int retry = 0;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    // Startet den Transcoder und wartet, bis genug Segmente fuer den Vorpuffer vorliegen.
    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("no url"); return; }
        boolean live      = call.getBoolean("live", true);
        int vb            = call.getInt("vb", 4000);
        int maxW          = call.getInt("maxWidth", 1280);
        int maxH          = call.getInt("maxHeight", 720);
        String preset     = sanitizePreset(call.getString("preset", "veryfast"));
        // Clamped lower bounds: seglen 0 becomes 1, numsegs 1 becomes 2, prebuffer 0 becomes 1.
        int seglen        = Math.max(1, call.getInt("seglen", 4));
        int numsegs       = Math.max(2, call.getInt("numsegs", 10));
        int prebuffer     = Math.max(1, call.getInt("prebuffer", 3));
        boolean hw        = call.getBoolean("hw", false);
        // -1 = Auto (Default-Tonspur)
        int audioTrack    = call.getInt("audioTrack", -1);
        // -1 = kein Untertitel, sonst Index -> wird ins Bild gebrannt
        int subTrack      = call.getInt("subTrack", -1);

        synchronized (lock) {
            // Frees the previous player, server port and files first, so a second start can bind
            // PORT again. teardown sets stopped, and the flag is cleared further down.
            teardown();
        try {
            String ip = wlanIp();
            // Without a LAN address the returned URL would be unusable on other devices.
            if (ip == null) { call.reject("no wlan ip"); return; }
            Context ctx = getContext();
            dir = new File(ctx.getCacheDir(), "casthls");
            if (!dir.exists() && !dir.mkdirs()) { call.reject("cannot create segment dir"); return; }
            // Clears leftover playlist and segments, so countSegs sees only this session's entries
            // and numbering can start at 0.
            wipe(dir);
            server = new SegmentServer(PORT, dir);
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            acquireLocks();

            // The fields must be set before startInput, because buildSout reads them.
            cUrl = url; cLive = live; cIp = ip; cVb = vb; cMaxW = maxW; cMaxH = maxH;
            cPreset = preset; cSeglen = seglen; cNumsegs = numsegs; cHw = hw;
            cAudioTrack = audioTrack; cSubTrack = subTrack;
            stopped = false; started = false; reconnecting = false; retry = 0;

          ArrayList<String> opts = new ArrayList<>();
          // Netz-Puffer gegen IPTV-Jitter
            opts.add("--network-caching=3000");
            opts.add("--http-reconnect");
          // Keine externen Untertitel-Dateien automatisch laden
            opts.add("--no-sub-autodetect-file");
            // One LibVLC instance per session; teardown releases it together with the player.
            libVLC = new LibVLC(ctx.getApplicationContext(), opts);
            player = new MediaPlayer(libVLC);
            vlcError = false;
            vlcEnded = false;
            // The listener runs on libVLC's event thread. During startup scheduleReconnect returns
            // at once because started is still false.
            player.setEventListener(new MediaPlayer.EventListener() {
                @Override public void onEvent(MediaPlayer.Event e) {
                    if (e.type == MediaPlayer.Event.EncounteredError) { vlcError = true; scheduleReconnect(); }
                    // Live: Ende -> Neustart des Inputs; VOD: Ende wird nur vermerkt.
                    else if (e.type == MediaPlayer.Event.EndReached) { vlcEnded = true; if (cLive) scheduleReconnect(); }
                    /* Retry-Zaehler erst bei echten Playing-Events zuruecksetzen,
                       nicht schon beim Input-Start. */
                    else if (e.type == MediaPlayer.Event.Playing) { retry = 0; }
                }
            });
            // Segment numbering starts at 0 because the folder was just wiped.
            startInput(0);

            // Warten, bis genug Segmente im Index stehen.
            File index = new File(dir, INDEX);
          long needMs = (long) prebuffer * seglen * 1000L;
            // Example: prebuffer 3 and seglen 4 give needMs 12000, so start waits at most
            // 12000+20000+15000 = 47000 ms. The lock stays held meanwhile, so stop and status
            // block until start returns.
            long deadline = System.currentTimeMillis() + needMs + 20000 + 15000;
          int have = 0;
            while (System.currentTimeMillis() < deadline) {
                if (vlcError) { teardown(); call.reject("libVLC-Transcoder-Fehler (Stream nicht lesbar oder Codec-Problem)"); return; }
                // An ended input with no segments gets its own message. If it ended after some
                // segments, polling continues until the prebuffer or the deadline is reached.
                if (vlcEnded && countSegs(index) == 0) { teardown(); call.reject("Stream endete sofort (Slot belegt oder URL tot)"); return; }
                have = countSegs(index);
                if (have >= prebuffer) break;
              try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            }
          if (have < prebuffer) {
              teardown();
              call.reject("Transcoder liefert zu wenig Segmente (" + have + "/" + prebuffer + ", Timeout) – Gerät evtl. zu langsam (Profil \"stabil\") oder Stream nicht erreichbar");
              return;
          }
            // From here on, error and end events trigger reconnects.
            started = true;

            // TranscodeService starten und Stop-Callback setzen
            TranscodeService.stopCallback = new Runnable() {
                @Override public void run() { synchronized (lock) { teardown(); } }
            };
            // A failing service start is ignored, and transcoding continues without it.
            try { TranscodeService.start(getContext()); } catch (Exception ignored) {}

            JSObject r = new JSObject();
            r.put("url", "http://" + ip + ":" + PORT + "/" + INDEX);
          r.put("segments", have);
            call.resolve(r);
        } catch (Throwable t) {
            teardown();
            call.reject("transcode start failed: " + t.getMessage());
        }
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves even when nothing was running, because teardown checks every field for null.
        synchronized (lock) { teardown(); }
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        synchronized (lock) {
            // running only means a player exists. playing asks libVLC, and any exception from that
            // query reports false.
            boolean running = player != null;
            r.put("running", running);
            r.put("error", vlcError);
            r.put("segments", dir != null ? countSegs(new File(dir, INDEX)) : 0);
            try { r.put("playing", running && player.isPlaying()); }
            catch (Exception e) { r.put("playing", false); }
        }
        call.resolve(r);
    }

    /**
     * Listet die Audio- und Untertitelspuren eines Streams via
     * libVLC-Parsing (kein Transcoding).
     * Liefert Index + Beschreibung + Sprache pro Spur.
     */
    @PluginMethod
    public void probeTracks(PluginCall call) {
      // Runs on its own thread with a separate LibVLC instance and does not take `lock`, so it
      // does not touch a running transcode session.
      final String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("no url"); return; }
        final int timeoutMs = call.getInt("timeoutMs", 8000);
        new Thread(new Runnable() {
            @Override public void run() {
                LibVLC lib = null;
                Media media = null;
                try {
                  ArrayList<String> opts = new ArrayList<>();
                    opts.add("--no-video"); // nur Tracks, kein Videodecoder noetig
                    lib = new LibVLC(getContext().getApplicationContext(), opts);
                    media = new Media(lib, Uri.parse(url));
                    // The one-element array lets the anonymous listener set a flag that the
                    // waiting thread sees. plock's notifyAll wakes the wait early.
                    final Object plock = new Object();
                    final boolean[] done = { false };
                    media.setEventListener(new IMedia.EventListener() {
                        @Override public void onEvent(IMedia.Event e) {
                            if (e.type == IMedia.Event.ParsedChanged) {
                                synchronized (plock) { done[0] = true; plock.notifyAll(); }
                            }
                        }
                    });
                    media.parseAsync(Media.Parse.ParseNetwork, timeoutMs);
                    // Example: timeoutMs 8000 waits at most 9500 ms, rechecking every 400 ms.
                    // Tracks are read even if ParsedChanged never arrived, and a failing count
                    // leaves n at 0, giving empty lists.
                    long deadline = System.currentTimeMillis() + timeoutMs + 1500;
                    synchronized (plock) {
                        while (!done[0] && System.currentTimeMillis() < deadline) {
                            try { plock.wait(400); } catch (InterruptedException ignored) {}
                        }
                    }
                    JSArray audio = new JSArray();
                  JSArray subs  = new JSArray();
                    int n = 0;
                    try { n = media.getTrackCount(); } catch (Exception ignored) {}
                    // Indices are counted per type, separately from i. For example, tracks video,
                    // audio, text, audio give audio indices 0 and 1 and subtitle index 0.
                    int aIdx = 0, sIdx = 0;
                    for (int i = 0; i < n; i++) {
                        IMedia.Track tr = null;
                        try { tr = media.getTrack(i); } catch (Exception ignored) {}
                        if (tr == null) continue;
                        if (tr.type == IMedia.Track.Type.Audio) {
                            JSObject o = new JSObject();
                            o.put("index", aIdx);
                            // The fallback name is 1-based, so audio index 0 becomes "Tonspur 1".
                            o.put("name", trackLabel(tr, "Tonspur " + (aIdx + 1)));
                            o.put("language", tr.language != null ? tr.language : "");
                            audio.put(o);
                      aIdx++;
                        } else if (tr.type == IMedia.Track.Type.Text) {
                            JSObject o = new JSObject();
                            o.put("index", sIdx);
                            o.put("name", trackLabel(tr, "Untertitel " + (sIdx + 1)));
                            o.put("language", tr.language != null ? tr.language : "");
                            subs.put(o);
                            sIdx++;
                      }
                    }
                    final JSObject ret = new JSObject();
                    ret.put("audio", audio);
                    ret.put("subs", subs);
                  call.resolve(ret);
                } catch (Throwable t) {
                    JSObject ret = new JSObject();
                    // Resolve mit leeren Listen statt Reject
                    ret.put("audio", new JSArray());
                    ret.put("subs", new JSArray());
                    ret.put("error", String.valueOf(t.getMessage()));
                    call.resolve(ret);
                } finally {
                    // Media is released before the LibVLC instance that created it, and each
                    // release failure is ignored.
                    try { if (media != null) media.release(); } catch (Exception ignored) {}
                    try { if (lib != null) lib.release(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Example: description "Deutsch" and language "de" give "Deutsch", because "deutsch" contains
     * "de". "Stereo" with "eng" gives "Stereo (eng)". With neither value, the fallback is
     * returned.
     */
    private static String trackLabel(IMedia.Track tr, String fallback) {
        String d = tr.description != null ? tr.description.trim() : "";
        String l = tr.language != null ? tr.language.trim() : "";
        if (!d.isEmpty() && !l.isEmpty()) {
            // Nur "(lang)" anhaengen, wenn die Beschreibung nicht die Sprache enthaelt
            return d.toLowerCase(Locale.US).contains(l.toLowerCase(Locale.US)) ? d : d + " (" + l + ")";
        }
        if (!d.isEmpty()) return d;
        if (!l.isEmpty()) return l;
        return fallback;
    }

    // ---------- helpers ----------

    /** Baut die sout-Kette fuer libVLC.
     *  - vcodec=h264 + venc=x264 mit fester GOP (keyint).
     *  - maxwidth/maxheight zum Downscale, Audio als AAC stereo.
     *  - soverlay brennt Untertitel ins Bild, falls gewaehlt.
     *  - Ausgabe als HLS-Segmente via livehttp.
     */
  private String buildSout(int initialSeg) {
      // Absolute paths, because libVLC writes the playlist and segment files itself.
      String idx = new File(dir, INDEX).getAbsolutePath();
      String segDst = new File(dir, SEG_PATTERN).getAbsolutePath();
        // These URLs are written into the playlist, so clients fetch segments from SegmentServer
        // at the LAN address.
        String segUrl = "http://" + cIp + ":" + PORT + "/" + SEG_PATTERN;
      String access;
        // Live keeps a sliding window of numsegs segments and deletes older ones. initialSeg lets
        // numbering continue across reconnects.
        if (cLive) {
            access = "livehttp{seglen=" + cSeglen +
                    ",delsegs=true,numsegs=" + cNumsegs +
                    ",initial-segment-number=" + initialSeg +
                    ",index='" + idx + "',index-url='" + segUrl + "'" +
                    "}";
        } else {
            // VOD: alle Segmente behalten
            access = "livehttp{seglen=" + cSeglen +
                    ",delsegs=false" +
                    ",initial-segment-number=" + initialSeg +
                    ",index='" + idx + "',index-url='" + segUrl + "'" +
                    "}";
        }
      // Untertitel optional ins Bild einbrennen.
      String sub = (cSubTrack >= 0) ? ",soverlay" : "";
        // cPreset has passed sanitizePreset, so only known preset names are spliced into this
        // option string. The audio settings are fixed whatever the input is.
        String xopt =
                "vcodec=h264,venc=x264{preset=" + cPreset + ",tune=zerolatency,keyint=100}," +
                "vb=" + cVb + ",maxwidth=" + cMaxW + ",maxheight=" + cMaxH + "," +
                "acodec=mp4a,ab=128,channels=2,samplerate=44100" + sub;
      // Result shape:
      // ":sout=#transcode{...}:std{access=livehttp{...},mux=ts{use-key-frames},dst='.../stream-########.ts'}",
      // passed to libVLC as a media option.
      return ":sout=#transcode{" + xopt + "}" +
                ":std{access=" + access + ",mux=ts{use-key-frames},dst='" + segDst + "'}";
    }

  /**
   * Called by start and by reconnects. It needs libVLC, player, dir and the c-fields to be set
   * already.
   */
  private void startInput(int initialSeg) {
      Media m = new Media(libVLC, Uri.parse(cUrl));
        m.setHWDecoderEnabled(cHw, false);
        m.addOption(":network-caching=3000");
        m.addOption(":no-sout-all");
        // -1: keine Tonspur-Auswahl -> Default-Track.
        if (cAudioTrack >= 0) m.addOption(":audio-track=" + cAudioTrack);
      if (cSubTrack >= 0) m.addOption(":sub-track=" + cSubTrack);
      m.addOption(buildSout(initialSeg));
      player.setMedia(m);
      // The local reference is released right after setMedia, and the player keeps the media it
      // was given.
      m.release();
      player.play();
    }

  /** Naechste freie Segmentnummer aus stream.m3u8 (max seq + 1).
   *  Damit laeuft die Nummerierung beim Input-Reconnect weiter.
   */
  private int nextSegNumber() {
      File index = new File(dir, INDEX);
        int max = -1;
        try (FileInputStream in = new FileInputStream(index)) {
            byte[] buf = new byte[(int) index.length()];
          int n = in.read(buf); if (n <= 0) return 0;
            String s = new String(buf, 0, n, StandardCharsets.UTF_8);
            Matcher m = Pattern
                    .compile("stream-(\\d+)\\.ts").matcher(s);
            while (m.find()) {
                try { int v = Integer.parseInt(m.group(1)); if (v > max) max = v; }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return (max >= 0) ? max + 1 : 0;
    }

  /** Startet den vollen Input neu (End-of-Stream / Fehler). */
    private void scheduleReconnect() {
        // Ignores events after stop, during startup, or while a reconnect is already pending.
        if (stopped || !started || reconnecting) return;
        reconnecting = true;
        // Backoff per attempt: 1 and 2 wait 1500 ms, 3 waits 4000, 4 waits 6000, and 5 or more are
        // capped at 8000 ms.
        final int attempt = ++retry;
        final MediaPlayer session = player;
        new Thread(new Runnable() {
            @Override public void run() {
                // Backoff: erst schnell, spaeter etwas langsamer.
                long delay = attempt <= 2 ? 1500 : Math.min(2000L * (attempt - 1), 8000);
              try { Thread.sleep(delay); } catch (InterruptedException ignored) {}
                synchronized (lock) {
                    // A reconnect of an earlier session leaves a newer one and its flag alone.
                    if (player != session) return;
                    if (stopped || player == null) { reconnecting = false; return; }
                    // After MAX_RETRY attempts nothing more is scheduled, and the stopped input
                    // stays as it is until stop or a new start.
                    if (attempt > MAX_RETRY) { reconnecting = false; return; }
                  try {
                        // The next number is read before stopping, so the restarted input appends
                        // to the playlist instead of reusing names.
                        int next = nextSegNumber();
                        try { player.stop(); } catch (Exception ignored) {}
                        startInput(next);
                    } catch (Exception e) { /* naechster Versuch */ }
                }
                // Cleared after the lock is released, so End/Error events from the restarted input
                // can schedule the next attempt.
                reconnecting = false;
                // Weitere Versuche loesen die End/Error-Events aus
              }
        }).start();
    }

    // ---------- teardown / locks ----------

    private void teardown() {
        // Flags go first, so events fired while the player is released do not schedule a
        // reconnect. It can run repeatedly because every field is null-checked and then nulled.
        stopped = true;
        started = false;
        // The player is stopped and released before the LibVLC instance it was built from.
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignored) {}
        player = null;
        try { if (libVLC != null) libVLC.release(); } catch (Exception ignored) {}
        libVLC = null;
        try { if (server != null) server.stop(); } catch (Exception ignored) {}
        server = null;
        // Deletes the playlist and segments but keeps the folder itself.
        try { if (dir != null) wipe(dir); } catch (Exception ignored) {}
        releaseLocks();
        TranscodeService.stopCallback = null;
        try { TranscodeService.stop(getContext()); } catch (Exception ignored) {}
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off, and the high-performance
     * Wi-Fi lock keeps the link fast. The null checks stop a second acquire, and failures are
     * ignored so start still goes on.
     */
    private void acquireLocks() {
        try {
            Context ctx = getContext().getApplicationContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(
                    Context.POWER_SERVICE);
            if (pm != null && wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iptv:castTranscode");
                wakeLock.acquire();
            }
            WifiManager wm = (WifiManager) ctx.getSystemService(
                    Context.WIFI_SERVICE);
            if (wm != null && wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "iptv:castTranscode");
                wifiLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    private void releaseLocks() {
        // Each lock is released only while held, then dropped.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
        wifiLock = null;
    }

    /**
     * Whitelist of x264 preset names. Null or any other string falls back to "veryfast".
     */
    private static String sanitizePreset(String p) {
        if (p == null) return "veryfast";
        switch (p) {
            case "ultrafast": case "superfast": case "veryfast": case "faster": case "fast":
            case "medium": case "slow": case "slower": case "veryslow": return p;
            default: return "veryfast";
        }
    }

    /**
     * Deletes only direct entries, not recursively. listFiles returns null for a missing folder,
     * and each delete failure is ignored.
     */
    private static void wipe(File d) {
        File[] fs = d.listFiles();
        if (fs == null) return;
      for (File f : fs) try { f.delete(); } catch (Exception ignored) {}
    }

    /**
     * Counts "#EXTINF" tags, one per segment entry in an HLS playlist, and adds 7 (the tag length)
     * to move past each match. A missing, empty or unreadable file counts 0.
     */
    private static int countSegs(File index) {
        if (!index.exists()) return 0;
        try (FileInputStream in = new FileInputStream(index)) {
            byte[] buf = new byte[(int) index.length()];
          int n = in.read(buf); if (n <= 0) return 0;
          String s = new String(buf, 0, n, StandardCharsets.UTF_8);
            int c = 0, i = 0;
            while ((i = s.indexOf("#EXTINF", i)) != -1) { c++; i += 7; }
            return c;
        } catch (Exception e) { return 0; }
    }

  /** LAN-IPv4 des WLAN/Hotspot.
   *  Primaer WifiManager.getConnectionInfo(),
   *  Fallback: erste IPv4 eines aktiven Nicht-Loopback-Interfaces. */
    private String wlanIp() {
      try {
            WifiManager wm = (WifiManager) getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null) {
                int ip = wm.getConnectionInfo().getIpAddress();
              if (ip != 0) {
                  return String.format(Locale.US, "%d.%d.%d.%d",
                            (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
              }
          }
        } catch (Exception ignored) {}
      try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                // Returns the first IPv4 address of the first up, non-loopback interface in
                // enumeration order.
                if (!ni.isUp() || ni.isLoopback()) continue;
              Enumeration<InetAddress> addrs = ni.getInetAddresses();
              while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

  /**
   * Serves only the playlist and stream-*.ts files from root, and adds CORS headers to every
   * response.
   */
  private static class SegmentServer extends NanoHTTPD {
      private final File root;
        SegmentServer(int port, File root) { super(port); this.root = root; }
        @Override public Response serve(IHTTPSession s) {
            Method method = s.getMethod();
            String name = s.getUri();
            // "/stream.m3u8" becomes "stream.m3u8" before it is checked.
            if (name.startsWith("/")) name = name.substring(1);
            boolean isIndex = name.endsWith(".m3u8");
            String mime = isIndex ? "application/vnd.apple.mpegurl" : "video/mp2t";
          // OPTIONS and HEAD get an empty OK before any name check, which answers CORS preflights.
          if (Method.OPTIONS.equals(method) || Method.HEAD.equals(method))
                return cors(newFixedLengthResponse(Response.Status.OK, mime, ""));

          // Rejects sub-paths and "..", and accepts only the playlist name or "stream-…ts".
          // "/../x" fails, and "stream-00000001.ts" passes.
          if (name.isEmpty() || name.contains("/") || name.contains("..")
                  || !(name.equals(INDEX) || (name.startsWith("stream-") && name.endsWith(".ts"))))
              return cors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found"));

          File f = new File(root, name);
          // Segments removed by delsegs or wipe after being listed end up here.
          if (!f.exists() || !f.isFile())
              return cors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "gone"));
          try {
                // A fixed-length response whose length is the file size. NanoHTTPD reads the
                // stream when sending.
                Response r = newFixedLengthResponse(Response.Status.OK, mime,
                        new FileInputStream(f), f.length());
              // Index nie cachen.
              if (isIndex) r.addHeader("Cache-Control", "no-cache, no-store");
              return cors(r);
          } catch (Exception e) {
              return cors(newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "read error"));
          }
        }
        /**
         * Wildcard CORS headers let players loaded from other origins fetch the playlist and
         * segments.
         */
        private Response cors(Response r) {
          r.addHeader("Access-Control-Allow-Origin", "*");
          r.addHeader("Access-Control-Allow-Headers", "*");
          r.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS");
          return r;
      }
    }
}
