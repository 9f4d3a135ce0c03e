/*
 * Stand-in for libVLC's Android LibVLC class (org.videolan.android:libvlc-all), which is native
 * Android code and cannot load on a desktop JVM. It hands the work on to the machine's libVLC
 * through vlcj. A device build uses libvlc-all instead of stubs/.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

/** One libVLC instance with the caller's options. */
public class LibVLC {
    final MediaPlayerFactory factory;

    public LibVLC(Context context, ArrayList<String> options) {
        ArrayList<String> all = new ArrayList<>(options);
        // There is no screen and no sound card here.
        all.add("--vout=dummy");
        all.add("--aout=dummy");
        all.add("--quiet");
        factory = new MediaPlayerFactory(all);
    }

    public void release() {
        factory.release();
    }
}
