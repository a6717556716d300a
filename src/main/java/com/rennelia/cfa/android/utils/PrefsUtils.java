/*
 * Keeps the app's login state and cached reading and video data in two SharedPreferences files.
 * The tokens file holds the OAuth token, the user token and the last logged-in username. The
 * general file holds the next-reading pointers, per-atom video metadata and playback progress.
 * Keys for the general file come from string resources formatted with the ids passed in, so each
 * topic, study session, reading and atom combination gets its own entries. Methods that go through
 * getSharedPreferences return early or fall back to a default when the context is null. The token
 * methods use the context directly and expect a non-null one.
 */
package com.rennelia.cfa.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.brightcove.player.model.Source;
import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.VideoItem;

/**
 * Manages all preference fetching and saving to {@code SharedPreferences}
 */
public class PrefsUtils {

    private static final String TAG = PrefsUtils.class.getSimpleName();

    /**
     * Opens the general preference file named by the prefs_all resource in private mode; a null
     * context yields null instead of throwing.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.prefs_all), Activity.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Reads from the separate tokens file, not the general one; returns null when no token has
     * been saved.
     */
    public static String getOAUTHToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.pref_oauth_token), null);
    }

    public static String getUserToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.pref_user_token), null);
    }

    /**
     * The token is written with apply, so the in-memory value is visible to getOAUTHToken at once
     * while the disk write happens in the background.
     */
    public static void setOAUTHToken(Context context, String token) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(context.getString(R.string.pref_oauth_token), token);
        editor.apply();
    }

    public static void setUserToken(Context context, String token) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(context.getString(R.string.pref_user_token), token);
        editor.apply();
    }

    /**
     * Clears every entry in the tokens file, which also drops the last logged-in username kept
     * there.
     */
    public static void removeTokens(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Removes the AccountManager account built from the saved username and the account_type
     * resource, then deletes only the username key; the tokens stay. With no saved username
     * nothing happens, and passing null callbacks means the removal result is not awaited.
     */
    public static void removeUser(Activity activity) {
        if (getLastUserLoggedInUsername(activity) != null) {
            Account account = new Account(getLastUserLoggedInUsername(activity), activity.getString(R.string.account_type));
            AccountManager am = AccountManager.get(activity);
            am.removeAccount(account, null, null);
            activity.getSharedPreferences(activity.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE)
                    .edit()
                    .remove(activity.getString(R.string.pref_last_user_logged_in))
                    .apply();
        }
    }

    public static String getLastUserLoggedInUsername(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.pref_last_user_logged_in), null);
    }

    public static void setLastUserLoggedInUsername(Context context, String username) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.prefs_tokens), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(context.getString(R.string.pref_last_user_logged_in), username);
        editor.apply();
    }

    /**
     * Stores information about the next reading for the given user.
     */
    public static void setWhatsNextReading(Context context, String username, String topicId, String studySessionId, String readingId, String atomId) {
        // Both guards make this a silent no-op when no preference file can be opened.
        if (context == null) {
            return;
        }
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        if (sharedPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The topic id is keyed per user. The study session and reading ids are keyed per user and
        // topic. For example, user "anna" with topic "t1" formats those two keys with "anna_t1".
        editor.putString(context.getString(R.string.pref_next_topic_id, username), topicId);
        editor.putString(context.getString(R.string.pref_next_study_session_id, username + "_" + topicId), studySessionId);
        editor.putString(context.getString(R.string.pref_next_reading_id, username + "_" + topicId), readingId);
        // The atom id is stored under the bare reading id as its key, in the same file as every
        // other general preference.
        editor.putString(readingId, atomId);
        // All four keys go in one apply, so they are written together.
        editor.apply();
    }

    public static VideoItem getVideoItem(Context context, String topicId, String studySessionId, String readingId, String atomId) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        if (sharedPref == null) {
            return null;
        }
        // Every field is read from its own key, formatted from the same four ids used by
        // addVideoItem and saveVideoProgress.
        String url = sharedPref.getString(context.getString(R.string.pref_video_url, topicId, studySessionId, readingId, atomId), null);
        String captionUrl = sharedPref.getString(context.getString(R.string.pref_video_caption_url, topicId, studySessionId, readingId, atomId), null);
        String mime_type = sharedPref.getString(context.getString(R.string.pref_video_mime_type, topicId, studySessionId, readingId, atomId), null);
        // A value of -1 marks an integer that was never stored.
        int duration = sharedPref.getInt(context.getString(R.string.pref_video_duration, topicId, studySessionId, readingId, atomId), -1);
        int width = sharedPref.getInt(context.getString(R.string.pref_video_width, topicId, studySessionId, readingId, atomId), -1);
        int height = sharedPref.getInt(context.getString(R.string.pref_video_height, topicId, studySessionId, readingId, atomId), -1);

        // The url and the duration decide whether a cached item exists; width and height may still
        // come back as -1.
        if (url == null || duration == -1) {
            return null;
        }

        VideoItem videoItem = new VideoItem();
        videoItem.setSource(new Source(url));
        // The caption is optional and is only set when a caption url was saved.
        if(captionUrl != null) {
            videoItem.setCaptionSource(Uri.parse(captionUrl));
        }
        videoItem.setMimeType("");
        videoItem.setDuration(duration);
        videoItem.setWidth(width);
        videoItem.setHeight(height);

        return videoItem;
    }

    /**
     * Only fields that are present are written; a null videoItem still calls apply, with no
     * changes.
     */
    public static void addVideoItem(Context context, String topicId, String studySessionId, String readingId, String atomId, VideoItem videoItem) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();

        if (videoItem != null) {
            // A missing source or url leaves any previously stored url in place, so a later
            // getVideoItem can combine old and new fields.
            if (videoItem.getSource() != null && videoItem.getSource().getUrl() != null) {
                editor.putString(context.getString(R.string.pref_video_url, topicId, studySessionId, readingId, atomId), videoItem.getSource().getUrl());
            }
            if (videoItem.getCaptionSource() != null ) {
                editor.putString(context.getString(R.string.pref_video_caption_url, topicId, studySessionId, readingId, atomId), videoItem.getCaptionSource().toString());
            }

            if (videoItem.getMimeType() != null) {
                editor.putString(context.getString(R.string.pref_video_mime_type, topicId, studySessionId, readingId, atomId), "");
            }

            // The three integers are always written for a non-null item. A stored duration of -1
            // makes getVideoItem treat the whole item as not cached.
            editor.putInt(context.getString(R.string.pref_video_duration, topicId, studySessionId, readingId, atomId), videoItem.getDuration());
            editor.putInt(context.getString(R.string.pref_video_width, topicId, studySessionId, readingId, atomId), videoItem.getWidth());
            editor.putInt(context.getString(R.string.pref_video_height, topicId, studySessionId, readingId, atomId), videoItem.getHeight());
        }

        editor.apply();
    }

    /**
     * Progress is kept in milliseconds, one value per topic, study session, reading and atom.
     */
    public static void saveVideoProgress(Context context, String topicId, String studySessionId, String readingId, String atomId, int progressMillis) {
        // The log line is written even when no preference file can be opened.
        Log.d(TAG, "saving " + atomId + ":   " + progressMillis);
        SharedPreferences sharedPref = getSharedPreferences(context);
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        // One value per topic, study session, reading and atom; a new save for the same four ids
        // overwrites the previous value.
        editor.putInt(context.getString(R.string.pref_video_progress, topicId, studySessionId, readingId, atomId), progressMillis);
        editor.apply();
    }

    public static int getVideoProgress(Context context, String topicId, String studySessionId, String readingId, String atomId) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        if (sharedPref == null) {
            return 0;
        }
        // Both a null context and a missing key give 0, so callers can't tell unsaved progress
        // from a saved position of 0.
        return sharedPref.getInt(context.getString(R.string.pref_video_progress, topicId, studySessionId, readingId, atomId), 0);
    }
}
