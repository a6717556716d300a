package com.rennelia.cfa.android.server.interfaces;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.model.VideoItem;
import com.rennelia.cfa.android.server.live.LoginCredentials;
import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.MiscUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;

import java.util.List;

/**
 * Base of the live and offline connectors. Each call passes an id (0 login, 1 resetPassword,
 * 2 logout, 3 getConceptProgress, 4 updateAtom, 5 updateAtoms, 6 getSchedule, 7 getUser, 8 getPDFs,
 * 9 getQuestionsForReading, 10 getCourseForId, 11 fetchNewToken, 12 getVideo, 13 generate204) to
 * callStarted and callEnded. The trailing boolean of each call asks for progress UI.
 */
public abstract class ServerConnector {

    private static final int CALL_COUNT = 14;

    /**
     * Calls of one id can overlap, so each id keeps a count rather than a flag.
     */
    private final int[] callsInProgress = new int[CALL_COUNT];
    /**
     * Only touched on the UI thread.
     */
    private final ProgressDialog[] progressDialogs = new ProgressDialog[CALL_COUNT];

    public abstract void login(Context context, LoginCredentials credentials, ServerDelegate<Void> delegate, boolean showError);

    public abstract void resetPassword(Activity context, String emailAddress, ServerDelegate<Void> delegate, boolean showError);

    public abstract void logout(Activity context, ServerDelegate<Void> delegate, boolean showError);

    public abstract void getConceptProgress(Activity context, String courseId, String topicId, String studySessionId,
                                            String readingId, String conceptId, ServerDelegate<ConceptProgress> delegate, boolean showError);

    public abstract void updateAtom(Context context, String courseId, String topicId, String studySessionId, String readingId,
                                    String conceptId, String atomId, int status, String type, ServerDelegate<String> delegate, boolean showError);

    public abstract void updateAtoms(Context context, String courseId, List<AtomUpdater.AtomDetails> atomDetailsList,
                                     ServerDelegate<Void> delegate, boolean showError);

    public abstract void getSchedule(Activity context, String courseId, ServerDelegate<Schedule> delegate, boolean showError);

    public abstract void getUser(Activity context, ServerDelegate<User> delegate, boolean showError);

    public abstract void getPDFs(Activity context, String courseId, String topicId, String studySessionId, String readingId,
                                 ServerDelegate<List<PDF>> delegate, boolean showError);

    public abstract void getQuestionsForReading(Activity context, String courseId, String topicId, String studySessionId,
                                                String readingId, ServerDelegate<Questions> delegate, boolean showError);

    public abstract void getCourseForId(Activity context, String courseId, ServerDelegate<Course> delegate, boolean showError);

    public abstract void fetchNewToken(Context context, ServerDelegate<Void> delegate, boolean showError);

    public abstract void getVideo(Activity context, String videoId, ServerDelegate<VideoItem> delegate, boolean showError);

    public abstract void generate204(Context context, ServerDelegate<Void> delegate, boolean showError);

    /**
     * Marks one call of this id as running. With showDialog set and an Activity context, a progress
     * dialog stays up until no call of this id is left. Other contexts, such as the account
     * authenticator's Service on a binder thread, get no UI.
     */
    protected void callStarted(Context context, final int callId, boolean showDialog) {
        synchronized (callsInProgress) {
            callsInProgress[callId]++;
        }
        if (showDialog && context instanceof Activity) {
            final Activity activity = (Activity) context;
            MiscUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The call may have ended before this ran on the UI thread.
                    if (isCallInProgress(callId) && progressDialogs[callId] == null && !activity.isFinishing()) {
                        ProgressDialog dialog = new ProgressDialog(activity, R.style.TransparentProgressDialog);
                        dialog.setOwnerActivity(activity);
                        dialog.setCancelable(false);
                        dialog.show();
                        progressDialogs[callId] = dialog;
                    }
                }
            });
        }
    }

    /**
     * May come twice for one call, so the count stops at 0.
     */
    protected void callEnded(final int callId) {
        synchronized (callsInProgress) {
            if (callsInProgress[callId] > 0) {
                callsInProgress[callId]--;
            }
        }
        MiscUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = progressDialogs[callId];
                if (dialog != null && !isCallInProgress(callId)) {
                    progressDialogs[callId] = null;
                    // A dialog of a destroyed screen is no longer attached and cannot be dismissed.
                    if (dialog.isShowing() && !dialog.getOwnerActivity().isDestroyed()) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    public boolean isCallInProgress(int callId) {
        synchronized (callsInProgress) {
            return callsInProgress[callId] > 0;
        }
    }

    protected String getClientID(Context context) {
        return context.getString(R.string.client_id);
    }

    protected String getClientSecret(Context context) {
        return context.getString(R.string.client_secret);
    }

    /**
     * Local sign-out, reached after the server logout whatever its outcome (code 200 or 0). The
     * user is removed before the tokens, because removeTokens also forgets the username that
     * removeUser needs. The login screen then starts as a new task. The delegate may be null.
     */
    public void logout(Activity activity, int code, ServerDelegate<Void> delegate) {
        if (activity == null) {
            return;
        }

        PrefsUtils.removeUser(activity);
        PrefsUtils.removeTokens(activity);
        DataStore.init();

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();

        if (delegate != null) {
            delegate.onSuccess(null);
        }
    }
}
