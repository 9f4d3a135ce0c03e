/*
 * Stand-in for libVLC's Android VLCVideoLayout (org.videolan.android:libvlc-all): a plain view
 * group. No video is drawn here; libVLC renders to its dummy output. A device build uses
 * libvlc-all instead of stubs/.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    /**
     * Unlike libVLC's class, this stub has no AttributeSet constructor for XML layouts.
     */
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
