/*
 * Stand-in for libVLC's Android MediaPlayer class (org.videolan.android:libvlc-all), handing the
 * work on to the machine's libVLC through a vlcj media player. A device build uses libvlc-all
 * instead of stubs/.
 */
package org.videolan.libvlc;

import java.util.List;

import org.videolan.libvlc.util.VLCVideoLayout;

import uk.co.caprica.vlcj.media.TrackType;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;

public class MediaPlayer {
    /** A player event; the type numbers are libVLC's. */
    public static class Event {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** An audio or subtitle track as the player lists it; id -1 is the "off" entry. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final uk.co.caprica.vlcj.player.base.MediaPlayer player;
    private volatile EventListener listener;

    public MediaPlayer(LibVLC libVLC) {
        player = libVLC.factory.mediaPlayers().newMediaPlayer();
        player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override public void buffering(uk.co.caprica.vlcj.player.base.MediaPlayer p, float cache) { fire(Event.Buffering, cache); }
            @Override public void playing(uk.co.caprica.vlcj.player.base.MediaPlayer p) { fire(Event.Playing, 0); }
            @Override public void paused(uk.co.caprica.vlcj.player.base.MediaPlayer p) { fire(Event.Paused, 0); }
            @Override public void finished(uk.co.caprica.vlcj.player.base.MediaPlayer p) { fire(Event.EndReached, 0); }
            @Override public void error(uk.co.caprica.vlcj.player.base.MediaPlayer p) { fire(Event.EncounteredError, 0); }
            // The track type and id are dropped here. libVLC's ESAdded and ESDeleted events carry
            // both.
            @Override public void elementaryStreamAdded(uk.co.caprica.vlcj.player.base.MediaPlayer p, TrackType t, int id) { fire(Event.ESAdded, 0); }
            @Override public void elementaryStreamDeleted(uk.co.caprica.vlcj.player.base.MediaPlayer p, TrackType t, int id) { fire(Event.ESDeleted, 0); }
        });
    }

    /** libVLC's callback thread must not call back into the player: events go out on vlcj's own. */
    private void fire(int type, float buffering) {
        // Listeners here run on vlcj's thread, unlike libVLC on Android, which delivers events on
        // the main thread.
        EventListener l = listener;
        if (l != null) player.submit(() -> l.onEvent(new Event(type, buffering)));
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Takes a copy of the media's location and options, so the caller may release the media. */
    public void setMedia(Media media) {
        player.media().prepare(media.mrl, media.options.toArray(new String[0]));
    }

    /** Video goes to libVLC's dummy output here; there is nothing to attach. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void play() {
        player.controls().play();
    }

    public void pause() {
        player.controls().setPause(true);
    }

    public void stop() {
        player.controls().stop();
    }

    public void release() {
        listener = null;
        player.release();
    }

    public boolean isPlaying() {
        return player.status().isPlaying();
    }

    public long getLength() {
        return player.status().length();
    }

    public long getTime() {
        return player.status().time();
    }

    public void setTime(long time) {
        player.controls().setTime(time);
    }

    public TrackDescription[] getAudioTracks() {
        return describe(player.audio().trackDescriptions());
    }

    public TrackDescription[] getSpuTracks() {
        return describe(player.subpictures().trackDescriptions());
    }

    private static TrackDescription[] describe(List<uk.co.caprica.vlcj.player.base.TrackDescription> list) {
        TrackDescription[] out = new TrackDescription[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = new TrackDescription(list.get(i).id(), list.get(i).description());
        return out;
    }

    public int getAudioTrack() {
        return player.audio().track();
    }

    public int getSpuTrack() {
        return player.subpictures().track();
    }

    public void setAudioTrack(int id) {
        player.audio().setTrack(id);
    }

    public void setSpuTrack(int id) {
        player.subpictures().setTrack(id);
    }
}
