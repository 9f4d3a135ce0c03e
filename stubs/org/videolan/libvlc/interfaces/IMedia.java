/*
 * Stand-in for libVLC's Android IMedia interface (org.videolan.android:libvlc-all): the event and
 * track types that Media hands out. A device build uses libvlc-all instead of stubs/.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class Event {
        public static final int ParsedChanged = 3;
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    interface EventListener {
        void onEvent(Event event);
    }

    /** One elementary stream found by a parse. */
    class Track {
        /** Track kinds, as libVLC numbers them. */
        public static final class Type {
            public static final int Unknown = -1;
            /**
             * This stub omits Video, which libVLC numbers 1, between Audio and Text.
             */
            public static final int Audio = 0;
            public static final int Text = 2;
        }

        public final int type;
        public final String language;
        public final String description;

        public Track(int type, String language, String description) {
            this.type = type;
            this.language = language;
            this.description = description;
        }
    }
}
