/*
 * Manages video files under the activity's external cache directory: it empties the video-cache
 * folder and names the cache file for a URL.
 */
package com.rennelia.cfa.android.utils;

import android.app.Activity;
import android.util.Log;

import com.rennelia.cfa.android.model.VideoItem;

import java.io.File;
import java.io.IOException;

public class VideoUtils {

    public static final String TAG = VideoUtils.class.getSimpleName();

    public static final String BASE_CACHE_VIDEO = "video-cache";

    /**
     * Empties the video-cache subfolder, logging and swallowing an IOException so callers never
     * receive it.
     */
    public static void clearAllVideosFromCache(Activity activity) {
        try {
            FileUtils.cleanDirectory(new File(
                    activity.getExternalCacheDir(), BASE_CACHE_VIDEO + "/"));
        } catch (IOException e) {
            Log.e(TAG, "Couldn't clear video cache");
            e.printStackTrace();
        }
    }

    public static void clearVideoFromCache(Activity activity, VideoItem video) {
        try {
            File dir = new File(activity.getExternalCacheDir(), BASE_CACHE_VIDEO);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't clear videoItem cache");
            e.printStackTrace();
        }
    }

    /**
     * For example, URL "a/b/c.mp4" becomes the file "a_b_c.mp4" in the external cache directory.
     */
    public static File getCacheFile(Activity activity, String videoUrl) {
        // The cache file is named by the URL string with each '/' as '_', directly under the
        // external cache directory.
        File saveFile = new File(activity.getExternalCacheDir(), ("" + videoUrl).replace('/', '_'));
        Log.d(TAG, "VideoItem2 file: " + new File(saveFile, "" + videoUrl).getAbsolutePath());
        return saveFile;
    }
}
