package com.rennelia.cfa.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class MiscUtils {

    /**
     * A duration label: 245 gives "4:05" and 3723 gives "1:02:03". A negative value (Atom passes
     * -1 while it has no video yet) gives "", so no time shows until the video is known.
     */
    public static String secondsToTimeString(int seconds) {
        if (seconds < 0) {
            return "";
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.UK, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.UK, "%d:%02d", minutes, secs);
    }

    /**
     * Runs at once on the main thread, or posts to it from any other thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
