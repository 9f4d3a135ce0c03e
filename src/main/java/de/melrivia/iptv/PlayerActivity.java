/*
 * Plays one stream URL full screen with LibVLC, with controls built in code. onCreate reads the
 * url, title and isLive extras, builds the views and creates the LibVLC instance and MediaPlayer.
 * onStart attaches the video and loads, onStop stops and detaches, and onDestroy releases both.
 * Player events go to handleEvent, which drives the spinner, play icon and tracks button, plus a
 * reconnect cycle that reloads with growing delays until MAX_RETRIES and then waits for a tap.
 * Event-driven view changes, the auto-hide, reloads and the VOD progress poll all run through the
 * main-thread Handler ui.
 */
package de.melrivia.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class PlayerActivity extends Activity {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP  = ViewGroup.LayoutParams.WRAP_CONTENT;

    // Max. automatische Reconnect-Versuche; danach nur noch Fehleranzeige
    private static final int MAX_RETRIES = 6;

    private VLCVideoLayout videoLayout;
    private ProgressBar loading;
    private TextView errorText;
    /**
     * seekBar, bottomBar, posText and durText are created only when isLive is false and stay null
     * for live streams, so code that uses them checks seekBar first.
     */
    private SeekBar seekBar;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private ImageButton playPause;
    private TextView tracksButton;
    private TextView posText, durText;

    /**
     * Created in onCreate and nulled in onDestroy; they also stay null when onCreate closes early
     * for a missing url, so most methods return at once on a null player.
     */
    private LibVLC libVLC;
    private MediaPlayer player;

    private String url;
    private String title;
    /**
     * Defaults to true when the intent lacks the extra; it decides whether the seek bar is built
     * and whether EndReached reconnects or closes the activity.
     */
    private boolean isLive = true;
    /**
     * True while a finger drags the seek bar, so updateProgress leaves the thumb and time text
     * alone.
     */
    private boolean userSeeking = false;
    /**
     * Main-looper handler for posted and delayed tasks; the tasks are the Runnable fields below,
     * kept as single instances so removeCallbacks can cancel exactly them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final Runnable hideControls = () -> setControls(false);
    private final Runnable reloadRunnable = this::loadAndPlay;
    private final Runnable finishRunnable = this::finish;
    /**
     * Reposts itself every 1000 ms until removed; loadAndPlay removes a pending copy before
     * posting, so only one polling loop runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            updateProgress();
            ui.postDelayed(this, 1000);
        }
    };
    /**
     * Reconnect attempts since the last successful start; the Playing event, onStart and a tap on
     * the error text reset it, each granting a fresh MAX_RETRIES budget.
     */
    private int retryCount = 0;
    /**
     * Starts true because the bars are built visible; the scheduleHide call at the end of onCreate
     * hides them after 3.5 s.
     */
    private boolean controlsVisible = true;

    // Wartezeit vor dem n-ten Reconnect: 2 s, danach steigend bis max. 12 s
    private static long retryDelayMs(int attempt) {
        // Attempts 1 and 2 wait 2000 ms; from attempt 3 the wait is (attempt - 1) * 3000, giving
        // 6000, 9000, 12000, and attempt 6 would give 15000 but is capped at 12000.
        if (attempt <= 2) return 2000;
        return Math.min((long)(attempt - 1) * 3000, 12000);
    }

    private static String fmtTime(long ms) {
        // Negative input shows as 0:00. Example: 3725000 ms gives s = 3725, h = 1, m = 2, sec = 5,
        // so "1:02:05"; 65000 ms has h = 0 and gives "1:05". Locale.US keeps ASCII digits on any
        // device locale.
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0
            ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
            : String.format(Locale.US, "%d:%02d", m, sec);
    }

    private void updateProgress() {
        if (player == null || seekBar == null || userSeeking) return;
        long dur = 0, pos = 0;
        try { dur = player.getLength(); pos = player.getTime(); } catch (Exception ignored) {}
        // A length of zero or less is treated as unknown and leaves the bar and texts untouched.
        if (dur <= 0) return;
        // Max is the length in milliseconds, so progress is in milliseconds too and
        // onStopTrackingTouch can pass it straight to setTime; the position is clamped into
        // 0..dur, e.g. pos 5000 with dur 4000 shows 4000.
        seekBar.setMax((int) dur);
        seekBar.setProgress((int) Math.max(0, Math.min(pos, dur)));
        posText.setText(fmtTime(pos));
        durText.setText(fmtTime(dur));
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates, e.g. density 2.75 makes dp(44) = 121.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        isLive = getIntent().getBooleanExtra("isLive", true);
        // Without a url the activity closes before any view or player exists, leaving player null
        // for the lifecycle guards.
        if (url == null || url.isEmpty()) { finish(); return; }

        // FrameLayout stacks children in add order: video at the bottom, then spinner, error text,
        // top bar, play button and, for VOD, the bottom bar on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoLayout = new VLCVideoLayout(this);
        root.addView(videoLayout, new FrameLayout.LayoutParams(MATCH, MATCH));

        loading = new ProgressBar(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP, WRAP);
        lp.gravity = Gravity.CENTER;
        root.addView(loading, lp);

        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorText.setVisibility(View.GONE);
        FrameLayout.LayoutParams erp = new FrameLayout.LayoutParams(MATCH, WRAP);
        erp.gravity = Gravity.CENTER;
        root.addView(errorText, erp);

        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0x99000000);
        topBar.setPadding(dp(8), dp(8), dp(8), dp(8));

        ImageButton back = new ImageButton(this);
        back.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setColorFilter(Color.WHITE);
        back.setOnClickListener(v -> finish());
        topBar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));

        TextView t = new TextView(this);
        t.setText(title != null ? title : "");
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setSingleLine(true);
        t.setPadding(dp(8), 0, 0, 0);
        // Zero width with weight 1 lets the title take all space between the back button and the
        // tracks button.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        topBar.addView(t, tlp);

        // Separater Tracks-Button (Ton/UT) — zeigt sich nur wenn mehrere
        // Ton-Tracks oder UT wirklich verfügbar sind.
        tracksButton = new TextView(this);
        tracksButton.setText("Ton/UT");
        tracksButton.setTextColor(Color.WHITE);
        tracksButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tracksButton.setPadding(dp(12), dp(8), dp(12), dp(8));
        tracksButton.setBackgroundColor(0x33FFFFFF);
        tracksButton.setVisibility(View.GONE);
        tracksButton.setOnClickListener(v -> showTracksMenu());
        topBar.addView(tracksButton, new LinearLayout.LayoutParams(WRAP, WRAP));

        root.addView(topBar, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP));

        playPause = new ImageButton(this);
        playPause.setImageResource(android.R.drawable.ic_media_pause);
        playPause.setBackgroundColor(0x66000000);
        playPause.setColorFilter(Color.WHITE);
        playPause.setOnClickListener(v -> togglePlay());
        root.addView(playPause, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));

        // Seek bar (VOD only)
        if (!isLive) {
            bottomBar = new LinearLayout(this);
            bottomBar.setOrientation(LinearLayout.HORIZONTAL);
            bottomBar.setGravity(Gravity.CENTER_VERTICAL);
            bottomBar.setBackgroundColor(0x99000000);
            bottomBar.setPadding(dp(12), dp(8), dp(12), dp(8));
            posText = new TextView(this);
            posText.setTextColor(Color.WHITE);
            posText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            posText.setText("0:00");
            bottomBar.addView(posText, new LinearLayout.LayoutParams(WRAP, WRAP));
            seekBar = new SeekBar(this);
            // This max holds only until updateProgress sets it to the media length in
            // milliseconds.
            seekBar.setMax(1000);
            seekBar.setPadding(dp(12), 0, dp(12), 0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    if (fromUser && posText != null) posText.setText(fmtTime(p));
                }
                @Override public void onStartTrackingTouch(SeekBar s) {
                    userSeeking = true; ui.removeCallbacks(hideControls);
                }
                @Override public void onStopTrackingTouch(SeekBar s) {
                    userSeeking = false;
                    // Seeking happens only on release, to the millisecond the thumb points at;
                    // then the hide countdown restarts.
                    if (player != null) try { player.setTime(s.getProgress()); } catch (Exception ignored) {}
                    scheduleHide();
                }
            });
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, WRAP, 1f);
            bottomBar.addView(seekBar, slp);
            durText = new TextView(this);
            durText.setTextColor(Color.WHITE);
            durText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            durText.setText("0:00");
            bottomBar.addView(durText, new LinearLayout.LayoutParams(WRAP, WRAP));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
            root.addView(bottomBar, blp);
        }

        root.setOnClickListener(v -> toggleControls());
        setContentView(root);

        // Tippen auf den Fehlertext startet die Wiedergabe neu
        errorText.setOnClickListener(v -> { retryCount = 0; loadAndPlay(); });

        // LibVLC options: a 1500 ms network buffer, HTTP reconnect, no loading of external
        // subtitle files, and audio time stretching.
        ArrayList<String> opts = new ArrayList<>();
        opts.add("--network-caching=1500");
        opts.add("--http-reconnect");
        opts.add("--no-sub-autodetect-file");
        opts.add("--audio-time-stretch");
        libVLC = new LibVLC(this, opts);
        player = new MediaPlayer(libVLC);
        player.setEventListener(e -> handleEvent(e));

        scheduleHide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // player is null here only when onCreate closed early for a missing url.
        if (player == null) return;
        // Views are attached on every start because onStop detaches them; each start also begins
        // with a full retry budget.
        player.attachViews(videoLayout, null, false, false);
        retryCount = 0;
        loadAndPlay();
    }

    /**
     * Reopens the stream from scratch: stops current playback, builds a new Media from url, hands
     * it to the player and plays; retries use this same path, so each one is a full reconnect
     * rather than a resume.
     */
    private void loadAndPlay() {
        if (player == null) return;
        try { player.stop(); } catch (Exception ignored) {}
        Media m = new Media(libVLC, Uri.parse(url));
        m.setHWDecoderEnabled(true, false);
        m.addOption(":network-caching=1500");
        player.setMedia(m);
        // Drops this method's reference to the Media once it has been handed to the player.
        m.release();
        showLoading(true);
        // Clears both a final error and a reconnect message before the new attempt.
        errorHide();
        player.play();
        // The progress poll first runs 500 ms after play, and only for VOD, where a seek bar
        // exists.
        if (!isLive && seekBar != null) {
            ui.removeCallbacks(progressUpdater);
            ui.postDelayed(progressUpdater, 500);
        }
    }

    /**
     * Called on errors and at the end of a live stream. Once MAX_RETRIES attempts are used it
     * shows the tap-to-retry message and schedules nothing; otherwise it counts the attempt, shows
     * "n/6" with the spinner and schedules the reload. Example: the third failure since the last
     * Playing event gives n = 3 and a 6000 ms wait.
     */
    private void scheduleReconnect() {
        if (player == null) return;
        if (retryCount >= MAX_RETRIES) {
            showError("Wiedergabe fehlgeschlagen – Stream nicht erreichbar oder Slot belegt (nur 1 Stream gleichzeitig).\n\nTippen für neuen Versuch.");
            return;
        }
        final int n = ++retryCount;
        ui.post(() -> {
            loading.setVisibility(View.VISIBLE);
            errorText.setText("Verbinde neu… (" + n + "/" + MAX_RETRIES + ")");
            errorText.setVisibility(View.VISIBLE);
        });
        // Removing first keeps repeated errors from stacking several pending reloads; only the
        // latest delay counts.
        ui.removeCallbacks(reloadRunnable);
        ui.postDelayed(reloadRunnable, retryDelayMs(n));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending reload is cancelled so nothing reconnects while the activity is stopped;
        // onStart loads again anyway.
        ui.removeCallbacks(reloadRunnable);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.detachViews(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending task on ui before releasing, and the nulled fields then make the
        // remaining guards return early.
        ui.removeCallbacksAndMessages(null);
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
        if (libVLC != null) { try { libVLC.release(); } catch (Exception ignored) {} libVLC = null; }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can reappear, e.g. while a dialog holds focus, so they are hidden again
        // whenever focus returns.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Maps player events to UI state, posting each view change to ui; event types not listed are
     * ignored.
     */
    private void handleEvent(MediaPlayer.Event e) {
        switch (e.type) {
            case MediaPlayer.Event.Buffering:
                showLoading(e.getBuffering() < 100f);
                break;
            case MediaPlayer.Event.Playing:
                // Reaching Playing counts as success, so the retry budget resets and the tracks
                // button is recounted for the new media.
                retryCount = 0;
                showLoading(false);
                errorHide();
                updatePlayIcon(true);
                refreshTracksButton();
                break;
            case MediaPlayer.Event.Paused:
                updatePlayIcon(false);
                break;
            case MediaPlayer.Event.EncounteredError:
                scheduleReconnect();
                break;
            case MediaPlayer.Event.ESAdded:
            case MediaPlayer.Event.ESDeleted:
                refreshTracksButton();
                break;
            case MediaPlayer.Event.EndReached:
                // A live stream ending is treated like an error and uses one retry; a VOD ending
                // closes the player.
                if (isLive) scheduleReconnect();
                else ui.post(finishRunnable);
                break;
        }
    }

    private void togglePlay() {
        if (player == null) return;
        // The icon is not changed here; the resulting Playing or Paused event updates it.
        if (player.isPlaying()) player.pause(); else player.play();
        scheduleHide();
    }

    private void toggleControls() { setControls(!controlsVisible); }

    /**
     * Toggles only topBar and playPause, not the VOD bottom bar; a pending hide is always
     * cancelled and a new 3.5 s hide is scheduled only when showing.
     */
    private void setControls(boolean b) {
        controlsVisible = b;
        int vis = b ? View.VISIBLE : View.GONE;
        topBar.setVisibility(vis);
        playPause.setVisibility(vis);
        ui.removeCallbacks(hideControls);
        if (b) scheduleHide();
    }

    private void scheduleHide() {
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, 3500);
    }

    /**
     * Counts real tracks (id >= 0) and shows the button for more than one audio track or any
     * subtitle track. Example: one audio track plus a subtitle entry with id -1 gives audioReal 1
     * and spuReal 0, so it stays hidden.
     */
    private void refreshTracksButton() {
        if (tracksButton == null || player == null) return;
        // Erst zählen ⇒ Button nur zeigen, wenn tatsächlich menügrenswert.
        // "Aus" allein erzwingt keinen Button.
        int audioReal = 0, spuReal = 0;
        try {
            MediaPlayer.TrackDescription[] a = player.getAudioTracks();
            if (a != null) for (MediaPlayer.TrackDescription td : a)
                if (td != null && td.id >= 0) audioReal++;
        } catch (Exception ignored) {}
        try {
            MediaPlayer.TrackDescription[] s = player.getSpuTracks();
            if (s != null) for (MediaPlayer.TrackDescription td : s)
                if (td != null && td.id >= 0) spuReal++;
        } catch (Exception ignored) {}
        final boolean show = audioReal > 1 || spuReal >= 1;
        ui.post(() -> {
            if (tracksButton != null)
                tracksButton.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Builds the track dialog by hand: an audio section when real audio tracks exist, a subtitle
     * section that always has an off entry, and the current track of each kind marked.
     */
    private void showTracksMenu() {
        if (player == null) return;
        ScrollView sv = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        sv.addView(box);
        // One-element holder so item click lambdas, created before the dialog exists, can dismiss
        // it once dlg[0] is set.
        final AlertDialog[] dlg = new AlertDialog[1];

        // Audio-Tracks (Ton/Sprache). Nur ≥1 echte ⇒ Sektion anzeigen.
        MediaPlayer.TrackDescription[] audio = null;
        try { audio = player.getAudioTracks(); } catch (Exception ignored) {}
        // -2 remains when the query fails; it matches no listed id, so nothing is marked, and
        // curSpu below works the same way.
        int curAudio = -2;
        try { curAudio = player.getAudioTrack(); } catch (Exception ignored) {}
        boolean anyAudio = false;
        if (audio != null) for (MediaPlayer.TrackDescription td : audio)
            if (td != null && td.id >= 0) anyAudio = true;
        if (anyAudio) {
            box.addView(header("Ton / Sprache"));
            for (MediaPlayer.TrackDescription td : audio) {
                if (td == null || td.id < 0) continue;
                final int id = td.id;
                box.addView(item(td.name, id == curAudio, () -> {
                    try { player.setAudioTrack(id); } catch (Exception ignored) {}
                }, dlg));
            }
        }
        // Untertitel
        MediaPlayer.TrackDescription[] spu = null;
        try { spu = player.getSpuTracks(); } catch (Exception ignored) {}
        int curSpu = -2;
        try { curSpu = player.getSpuTrack(); } catch (Exception ignored) {}
        box.addView(header("Untertitel"));
        // id == -1 bedeutet "Aus". Fehlt ein solcher Eintrag,
        // wird ein eigener "Aus"-Eintrag hinzugefügt.
        boolean hasDisable = false;
        if (spu != null) for (MediaPlayer.TrackDescription td : spu)
            if (td != null && td.id == -1) hasDisable = true;
        if (!hasDisable) {
            box.addView(item("Aus", curSpu == -1, () -> {
                try { player.setSpuTrack(-1); } catch (Exception ignored) {}
            }, dlg));
        }
        // Every entry, including the -1 one, is listed; a nameless -1 entry is labelled "Aus", and
        // other nameless entries get "?" from item.
        if (spu != null) for (MediaPlayer.TrackDescription td : spu) {
            if (td == null) continue;
            final int id = td.id; final String nm = td.name;
            String lbl = (id == -1 && (nm == null || nm.isEmpty())) ? "Aus" : nm;
            box.addView(item(lbl, id == curSpu, () -> {
                try { player.setSpuTrack(id); } catch (Exception ignored) {}
            }, dlg));
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(sv);
        b.setNegativeButton("Schließen", null);
        dlg[0] = b.create();
        // The controls stay up while the dialog is open; dismissing it hides the system bars again
        // and restarts the countdown.
        ui.removeCallbacks(hideControls);
        dlg[0].setOnDismissListener(d -> {
            hideSystemBars();
            scheduleHide();
        });
        dlg[0].show();
    }

    private TextView header(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(0xFFAAAAAA);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setPadding(0, dp(12), 0, dp(4));
        return t;
    }

    /**
     * A filled circle marks the current track; a tap runs onPick, ignoring its exceptions, and
     * then closes the dialog.
     */
    private TextView item(String label, boolean sel, Runnable onPick, AlertDialog[] dlg) {
        TextView t = new TextView(this);
        String txt = (sel ? "●  " : "○  ") + (label == null || label.isEmpty() ? "?" : label);
        t.setText(txt);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setPadding(dp(4), dp(12), dp(4), dp(12));
        t.setOnClickListener(v -> {
            try { onPick.run(); } catch (Exception ignored) {}
            if (dlg[0] != null) dlg[0].dismiss();
        });
        return t;
    }

    /**
     * Posted to ui so the change runs on the main thread whichever thread calls it.
     */
    private void showLoading(final boolean b) {
        ui.post(() -> loading.setVisibility(b ? View.VISIBLE : View.GONE));
    }

    private void updatePlayIcon(final boolean playing) {
        ui.post(() -> playPause.setImageResource(
            playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play));
    }

    private void showError(final String m) {
        ui.post(() -> {
            loading.setVisibility(View.GONE);
            errorText.setText(m);
            errorText.setVisibility(View.VISIBLE);
        });
    }

    private void errorHide() {
        ui.post(() -> errorText.setVisibility(View.GONE));
    }
}
