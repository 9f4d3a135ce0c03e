/*
 * Drives PlayerActivity the way the web app does. VlcLauncher.play records a started intent, which
 * the test builds into a running activity, and the test then reads the layout's children by
 * position. waitFor polls in real time while draining the main looper, for player state that
 * arrives from other threads. advance only moves the looper's clock, for the activity's own
 * timers. The tests cover the play controls, overlay auto-hide, VOD seeking, the tracks dialog,
 * the live reconnect schedule and the empty-URL exit.
 */
package de.melrivia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class PlayerActivityTest extends AppTest {
    private ActivityController<PlayerActivity> controller;
    /**
     * This is the first child of the content view, or null when the activity set no layout. The
     * getters below read its children by index, so they break if the activity adds its views in
     * another order.
     */
    private FrameLayout root;

    /** VlcLauncher.play from the web side, then the started intent built as the activity. */
    private PlayerActivity open(String options) throws Exception {
        assertTrue(call("VlcLauncher", "play", options).getBoolean("success"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Under Robolectric, play only records the intent, so the activity is built from it here;
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        root = content.getChildCount() > 0 ? (FrameLayout) content.getChildAt(0) : null;
        return controller.get();
    }

    @After
    public void closePlayer() {
        // Destroying the player after every test, failed ones included, lets its release path run
        // before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Only the virtual clock moves: delayed main-thread tasks such as the overlay's hide timer
     * fire, and nothing waits in real time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View loading() { return root.getChildAt(1); }
    private TextView errorText() { return (TextView) root.getChildAt(2); }
    private LinearLayout topBar() { return (LinearLayout) root.getChildAt(3); }
    private ImageButton playPause() { return (ImageButton) root.getChildAt(4); }
    private LinearLayout bottomBar() { return (LinearLayout) root.getChildAt(5); }

    private int icon() {
        return shadowOf(playPause().getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsWithTitleSpinnerPlayPauseAndOverlay() throws Exception {
        open("{\"url\":\"" + CLIP + "\",\"title\":\"Das Erste\"}");
        assertEquals("Das Erste", ((TextView) topBar().getChildAt(1)).getText().toString());
        waitFor("playing", () -> loading().getVisibility() == View.GONE);
        // While the stream plays, the button shows the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, icon());

        playPause().performClick();
        waitFor("paused", () -> icon() == android.R.drawable.ic_media_play);
        playPause().performClick();
        waitFor("resumed", () -> icon() == android.R.drawable.ic_media_pause);

        // Each tap on the root toggles the overlay: the first hides the bars and the button, and
        // the second shows them again.
        root.performClick();
        assertEquals(View.GONE, topBar().getVisibility());
        assertEquals(View.GONE, playPause().getVisibility());
        root.performClick();
        assertEquals(View.VISIBLE, topBar().getVisibility());
        // The overlay hides between 3.4 s and 3.6 s after it is shown. It is still visible 3400 ms
        // after the tap and gone 200 ms later.
        advance(3400);
        assertEquals(View.VISIBLE, topBar().getVisibility());
        advance(200);
        assertEquals(View.GONE, topBar().getVisibility());
    }

    @Test
    public void vodSeekBarShowsTimesSeeksAndTheEndClosesThePlayer() throws Exception {
        PlayerActivity player = open("{\"url\":\"" + CLIP + "\",\"title\":\"Film\",\"isLive\":false}");
        waitFor("playing", () -> loading().getVisibility() == View.GONE);
        TextView pos = (TextView) bottomBar().getChildAt(0), dur = (TextView) bottomBar().getChildAt(2);
        SeekBar seek = (SeekBar) bottomBar().getChildAt(1);
        advance(1000);
        // The clip lasts 20 s, so the bar's max is its length in ms (within 100 ms) and the
        // duration text reads 0:20.
        assertEquals(20000, seek.getMax(), 100);
        assertEquals("0:20", dur.getText().toString());
        // About one second into playback, the position reads 0:0 followed by a single digit.
        assertTrue(pos.getText().toString(), pos.getText().toString().matches("0:0\\d"));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // The listener is called directly to mimic a user drag: start, then a move with fromUser
        // set to true, then stop.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(18500);
        drag.onProgressChanged(seek, 18500, true);
        // While the drag lasts, the position text follows the thumb: 18500 ms shows as 0:18.
        assertEquals("0:18", pos.getText().toString());
        drag.onStopTrackingTouch(seek);
        // Releasing seeks to 18.5 s, which leaves 1.5 s of clip, and the end of the media finishes
        // the activity.
        waitFor("end of the film", player::isFinishing);
    }

    @Test
    public void tracksDialogListsMarksAndSwitchesTracks() throws Exception {
        open("{\"url\":\"" + CLIP + "\",\"title\":\"Film\",\"isLive\":false}");
        TextView tracks = (TextView) topBar().getChildAt(2);
        // The button stays hidden until the tracks are known.
        waitFor("Ton/UT button", () -> tracks.getVisibility() == View.VISIBLE);
        // Each list has a heading, then one item per track, with ● on the selected track and ○ on
        // the others. The subtitle list starts with Disable.
        assertEquals("Ton / Sprache|●  English - [English]|○  Kommentar - [German]|Untertitel|●  Disable|○  Track 1 - [German]|",
                pick(tracks, null));
        pick(tracks, "○  Kommentar - [German]");
        pick(tracks, "○  Track 1 - [German]");
        assertEquals("Ton / Sprache|○  English - [English]|●  Kommentar - [German]|Untertitel|○  Disable|●  Track 1 - [German]|",
                pick(tracks, null));
        pick(tracks, "○  Disable");
        assertTrue(pick(tracks, null).endsWith("|●  Disable|○  Track 1 - [German]|"));
    }

    /** Opens the tracks dialog and taps the item with this label; returns the items it listed. */
    private static String pick(TextView tracksButton, String label) {
        tracksButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds a LinearLayout whose children are the headings and items,
        // in display order.
        LinearLayout box = (LinearLayout) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView item = (TextView) box.getChildAt(i);
            items.append(item.getText()).append('|');
            // Clicking does not stop the loop, so the returned list still names every item.
            if (item.getText().toString().equals(label)) item.performClick();
        }
        // The dialog is dismissed here if the click did not close it, so the next pick reads a
        // freshly opened dialog.
        if (dialog.isShowing()) dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return items.toString();
    }

    @Test
    public void liveStreamReconnectsThenShowsTheErrorAndRetriesOnTap() throws Exception {
        // Nothing listens on port 9 of the loopback address, so every connection attempt fails.
        open("{\"url\":\"http://127.0.0.1:9/live.ts\",\"title\":\"Live\"}");
        // These are the expected waits before each of the six reconnect attempts, in ms: 2 s, 2 s,
        // 6 s, 9 s, 12 s and 12 s.
        long[] delays = {2000, 2000, 6000, 9000, 12000, 12000};
        for (int n = 1; n <= 6; n++) {
            String text = "Verbinde neu… (" + n + "/6)";
            waitFor(text, () -> errorText().getText().toString().equals(text) && errorText().getVisibility() == View.VISIBLE);
            // 100 ms before each wait ends, the same attempt number is still shown; the last 100
            // ms lets the next attempt start.
            advance(delays[n - 1] - 100);
            assertEquals(text, errorText().getText().toString());
            advance(100);
        }
        // Once the sixth attempt fails, the error message replaces the counter and the spinner is
        // hidden.
        waitFor("error text", () -> errorText().getText().toString().startsWith("Wiedergabe fehlgeschlagen"));
        assertEquals(View.GONE, loading().getVisibility());
        // Tapping the error starts the count again at 1/6.
        errorText().performClick();
        waitFor("retry after tap", () -> errorText().getText().toString().equals("Verbinde neu… (1/6)"));
    }

    @Test
    public void emptyUrlFinishesAtOnceWithoutPlayer() throws Exception {
        PlayerActivity player = open("{\"url\":\"\",\"title\":\"Leer\"}");
        assertTrue(player.isFinishing());
        // An empty URL makes the activity finish before it sets a layout, so there is no root
        // view.
        assertNull(root);
    }
}
