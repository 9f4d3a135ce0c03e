/*
 * Stand-in for libVLC's Android Media class (org.videolan.android:libvlc-all), handing the work on
 * to the machine's libVLC through vlcj. A device build uses libvlc-all instead of stubs/.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

import uk.co.caprica.vlcj.media.AudioTrackInfo;
import uk.co.caprica.vlcj.media.MediaEventAdapter;
import uk.co.caprica.vlcj.media.MediaParsedStatus;
import uk.co.caprica.vlcj.media.ParseFlag;
import uk.co.caprica.vlcj.media.TextTrackInfo;
import uk.co.caprica.vlcj.media.TrackInfo;

/** A location and its options; a MediaPlayer copies both in setMedia. */
public class Media implements IMedia {
    /** Parse flags, as libVLC numbers them. */
    public static final class Parse {
        public static final int ParseNetwork = 0x01;
    }

    private final LibVLC libVLC;
    final String mrl;
    final List<String> options = new ArrayList<>();
    private uk.co.caprica.vlcj.media.Media parsed;
    private IMedia.EventListener listener;
    private List<? extends TrackInfo> tracks;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.mrl = uri.toString();
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** There is no hardware decoder here; the choice goes to libVLC's avcodec-hw option. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        addOption(enabled ? ":avcodec-hw=any" : ":avcodec-hw=none");
    }

    public void setEventListener(IMedia.EventListener listener) {
        this.listener = listener;
    }

    /** Starts libVLC's parse; ParsedChanged follows when its status changes. */
    public boolean parseAsync(int flags, int timeoutMs) {
        parsed = libVLC.factory.media().newMedia(mrl, options.toArray(new String[0]));
        parsed.events().addMediaEventListener(new MediaEventAdapter() {
            @Override
            public void mediaParsedChanged(uk.co.caprica.vlcj.media.Media media, MediaParsedStatus status) {
                IMedia.EventListener l = listener;
                if (l != null) l.onEvent(new IMedia.Event(IMedia.Event.ParsedChanged));
            }
        });
        return (flags & Parse.ParseNetwork) != 0
                ? parsed.parsing().parse(timeoutMs, ParseFlag.PARSE_NETWORK)
                : parsed.parsing().parse(timeoutMs);
    }

    private List<? extends TrackInfo> tracks() {
        if (tracks == null) tracks = parsed != null ? parsed.info().tracks() : new ArrayList<TrackInfo>();
        return tracks;
    }

    public int getTrackCount() {
        return tracks().size();
    }

    public IMedia.Track getTrack(int i) {
        TrackInfo t = tracks().get(i);
        // Video tracks come back as Unknown in this stub, unlike libVLC, which types them as
        // video.
        int type = t instanceof AudioTrackInfo ? IMedia.Track.Type.Audio
                : t instanceof TextTrackInfo ? IMedia.Track.Type.Text : IMedia.Track.Type.Unknown;
        return new IMedia.Track(type, t.language(), t.description());
    }

    public void release() {
        if (parsed != null) parsed.release();
        parsed = null;
    }
}
