/*
 * Server connector used when there is no network. Reads are served from JSON cached on disk for
 * the last user who logged in, parsed with Gson and passed to the delegate. Atom status changes
 * are reported as successful and queued in AtomUpdater for upload once back online. Login, video
 * lookup and the connectivity probe fail. Password reset tries the live connector after a
 * successful probe through it.
 */
package com.rennelia.cfa.android.server.offline;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.model.VideoItem;
import com.rennelia.cfa.android.model.gsonadapters.AtomTypeAdapter;
import com.rennelia.cfa.android.model.gsonadapters.EventTypeAdapter;
import com.rennelia.cfa.android.server.interfaces.ServerConnector;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.server.live.LoginCredentials;
import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.CachedJSONLoader;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

public class OfflineServerConnector extends ServerConnector {

    @Override
    public void login(Context context,
                      LoginCredentials credentials,
                      ServerDelegate<Void> delegate,
                      boolean showDialog) {
        // Offline login fails unconditionally with the generic connection error, so callers such
        // as the account authenticator see a failure rather than a stale session.
        delegate.onFailure(context.getString(R.string.error_connecting_to_server_please_try_again));
    }

    @Override
    public void resetPassword(Activity activity, final String emailAddress, final ServerDelegate<Void> delegate, final boolean showDialog) {
        // The probe goes through the live connector; only if it succeeds is the reset sent through
        // the live connector. Any probe failure is replaced by the generic connection message, and
        // the probe's own error text is dropped.
        DataStore.getLiveServerConnector().generate204(activity, new ServerDelegate<Void>() {
            @Override
            public void onSuccess(Void result) {
                DataStore.getLiveServerConnector().resetPassword(activity, emailAddress, delegate, showDialog);
            }

            @Override
            public void onFailure(String errorString) {
                delegate.onFailure(activity.getString(R.string.error_connecting_to_server_please_try_again));
            }
        }, showDialog);
    }

    /**
     * Logout while offline: invokes the delegate's onSuccess() immediately.
     */
    @Override
    public void logout(Activity activity, ServerDelegate<Void> delegate, boolean showDialog) {
        delegate.onSuccess(null);

    }

    @Override
    public void getConceptProgress(Activity activity,
                                   String course_id,
                                   String topic_id,
                                   String studySession_id,
                                   String reading_id,
                                   String conceptId,
                                   ServerDelegate<ConceptProgress> delegate,
                                   boolean showDialog) {

        // Concept progress comes from CachedJSONLoader; showDialog is not used.
        new CachedJSONLoader().loadConceptProgress(activity, course_id, topic_id, studySession_id, reading_id, conceptId, delegate);
    }

    @Override
    public void updateAtom(Context context,
                           String course_id,
                           String topic_id,
                           String study_session_id,
                           String reading_id,
                           String concept_id,
                           String atom_id,
                           int status,
                           String type,
                           ServerDelegate<String> delegate,
                           boolean showDialog) {

        // The caller is told the update succeeded before anything is stored; the change only
        // reaches the server when AtomUpdater replays its queue in nowOnline.
        delegate.onSuccess(atom_id);

        /** LOCALLY TRACKING THE ATOM STATUS CHANGE */
        AtomUpdater.addAtom(context, topic_id, study_session_id, reading_id, concept_id, atom_id, status, type);
    }

    @Override
    public void updateAtoms(Context context,
                            String courseId,
                            List<AtomUpdater.AtomDetails> atoms,
                            ServerDelegate<Void> serverDelegate,
                            boolean showProgressDialog) {

    }

    @Override
    public void getSchedule(final Activity activity, final String courseId, final ServerDelegate<Schedule> delegate, boolean showProgress) {
        // The Handler is bound to the calling thread's Looper, so this must be called on a thread
        // that has one. The delegate then runs on a later pass of that loop, after this method has
        // returned.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String lastUserLoggedInUsername = PrefsUtils.getLastUserLoggedInUsername(activity);
                // Every cached model is filed under the last logged-in username, so with no such
                // user there is nothing to read.
                if (lastUserLoggedInUsername == null) {
                    delegate.onFailure("A user has never been logged in");
                    return;
                }
                String jsonString = FileUtils.loadCachedJson(activity, FileUtils.ModelType.SCHEDULE, lastUserLoggedInUsername);
                if (jsonString != null) {
                    GsonBuilder builder = new GsonBuilder();
                    // Events need the custom adapter, presumably because the JSON can hold several
                    // kinds of event; lenient mode also accepts slightly malformed JSON.
                    builder.registerTypeAdapter(Event.class, new EventTypeAdapter());
                    builder.setLenient();
                    Gson gson = builder.create();
                    Schedule schedule = gson.fromJson(jsonString, Schedule.class);
                    // Gson yields null for empty input, which is reported as a failure rather than
                    // an empty schedule.
                    if (schedule != null) {
                        delegate.onSuccess(schedule);
                    } else {
                        delegate.onFailure("Schedule object is null");
                    }
                } else {
                    delegate.onFailure("Json string is null");
                }
            }
        });
    }

    @Override
    public void getPDFs(Activity activity, String course_id, String topic_id, String study_session_id, String reading_id, ServerDelegate<List<PDF>> delegate, boolean showProgress) {
        // Unlike getSchedule and getCourseForId, this runs synchronously, so the delegate is
        // called before the method returns.
        String lastUserLoggedInUsername = PrefsUtils.getLastUserLoggedInUsername(activity);
        if (lastUserLoggedInUsername == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }
        // PDFs are cached per reading, keyed by the full course, topic, study session and reading
        // path as well as the user.
        String jsonString = FileUtils.loadPDFs(activity, lastUserLoggedInUsername, course_id, topic_id, study_session_id, reading_id);
        if (jsonString != null) {
            Gson gson = new Gson();
            PDF[] pdfs = gson.fromJson(jsonString, PDF[].class);
            if (pdfs != null) {
                // Arrays.asList returns a fixed-size list backed by the parsed array, so receivers
                // cannot add to or remove from it.
                delegate.onSuccess(Arrays.asList(pdfs));
            } else {
                delegate.onFailure("PDFs object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }

    @Override
    public void getUser(Activity activity, final ServerDelegate<User> delegate, boolean showProgress) {
        String lastUserLoggedInUsername = PrefsUtils.getLastUserLoggedInUsername(activity);
        if (lastUserLoggedInUsername == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }
        // The user model is a single cached file per username, with no course or topic keys.
        String jsonString = FileUtils.loadCachedJson(activity, FileUtils.ModelType.USER, lastUserLoggedInUsername);
        if (jsonString != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setLenient();
            Gson gson = builder.create();
            User user = gson.fromJson(jsonString, User.class);
            if (user != null) {
                delegate.onSuccess(user);
            } else {
                delegate.onFailure("User object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }

    @Override
    public void getCourseForId(final Activity activity, String courseId, final ServerDelegate<Course> delegate, boolean showProgress) {
        // Same deferred pattern as getSchedule. The String courseId parameter is not read here.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String lastUserLoggedInUsername = PrefsUtils.getLastUserLoggedInUsername(activity);
                if (lastUserLoggedInUsername == null) {
                    delegate.onFailure("A user has never been logged in");
                    return;
                }
                String jsonString = FileUtils.loadCachedJson(activity, FileUtils.ModelType.COURSE, lastUserLoggedInUsername);
                if (jsonString != null) {
                    GsonBuilder builder = new GsonBuilder();
                    // Atoms are parsed through AtomTypeAdapter, so the course's atoms come back as
                    // Atom objects built by that adapter.
                    builder.registerTypeAdapter(Atom.class, new AtomTypeAdapter());
                    builder.setLenient();
                    Gson gson = builder.create();
                    Course course = gson.fromJson(jsonString, Course.class);
                    if (course != null) {
                        delegate.onSuccess(course);
                    } else {
                        delegate.onFailure("Course object is null");
                    }
                } else {
                    delegate.onFailure("Json string is null");
                }
            }
        });
    }

    @Override
    public void fetchNewToken(Context context, ServerDelegate<Void> delegate, boolean showProgress) {
        // The delegate may be null here; no token is fetched offline, and success is reported so
        // callers carry on with what they have.
        if (delegate != null) {
            delegate.onSuccess(null);
        }
    }

    @Override
    public void getVideo(Activity activity, String videoId, ServerDelegate<VideoItem> delegate, boolean showProgress) {
        // There is no cached video data, so this request fails every time.
        delegate.onFailure("offline mode");
    }

    @Override
    public void generate204(Context context, ServerDelegate<Void> serverDelegate, boolean showProgress) {
        serverDelegate.onFailure("");// Offline: always reports no connectivity
    }

    @Override
    public void getQuestionsForReading(Activity activity, String course_id, String topic_id, String study_session_id, String reading_id, ServerDelegate<Questions> delegate, boolean showProgress) {
        String lastUserLoggedInUsername = PrefsUtils.getLastUserLoggedInUsername(activity);
        if (lastUserLoggedInUsername == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }
        // Questions, like PDFs, are looked up by the full path down to the reading.
        String jsonString = FileUtils.loadQuestions(activity, lastUserLoggedInUsername, course_id, topic_id, study_session_id, reading_id);
        if (jsonString != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setLenient();
            Gson gson = builder.create();
            Questions questionList = gson.fromJson(jsonString, Questions.class);
            if (questionList != null) {
                delegate.onSuccess(questionList);
            } else {
                delegate.onFailure("Questions list object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }
}
