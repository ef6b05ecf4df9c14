package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.9's Timeline (that API is not served): only the members the app calls.
 */
public final class Timeline {
    final long durationMs;
    final boolean dynamic;

    Timeline(long durationMs, boolean dynamic) {
        this.durationMs = durationMs;
        this.dynamic = dynamic;
    }

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
        long durationMs = C.TIME_UNSET;

        public long getDurationMs() {
            return durationMs;
        }
    }

    public static final class Period {
        long durationMs = C.TIME_UNSET;

        public long getDurationMs() {
            return durationMs;
        }
    }

    public int getWindowCount() {
        return 1;
    }

    public int getPeriodCount() {
        return 1;
    }

    /**
     * The index is ignored: there is always one window, seekable exactly when not dynamic, whereas
     * ExoPlayer takes both flags from the source.
     */
    public Window getWindow(int index, Window window) {
        window.durationMs = durationMs;
        window.isDynamic = dynamic;
        window.isSeekable = !dynamic;
        return window;
    }

    public Period getPeriod(int index, Period period) {
        period.durationMs = durationMs;
        return period;
    }
}
