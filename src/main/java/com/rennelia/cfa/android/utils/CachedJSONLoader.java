/*
 * Reads cached JSON for the last logged-in user's models and parses it with Gson into model
 * objects for a ServerDelegate. Every method first looks up that username through PrefsUtils and
 * then asks FileUtils for the cached text under that name. Each call reports one outcome:
 * onFailure with a message when no user has logged in, when no cached text exists or when parsing
 * yields null, and onSuccess otherwise. loadUser, loadPDFsJSON, loadQuestionsJSON and
 * loadConceptProgress call the delegate before they return, while loadCourse and loadSchedule post
 * the same work to a Handler, so their delegate runs later on the calling thread's Looper.
 */
package com.rennelia.cfa.android.utils;

import android.app.Activity;
import android.os.Handler;

import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.model.gsonadapters.AtomTypeAdapter;
import com.rennelia.cfa.android.model.gsonadapters.EventTypeAdapter;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

public class CachedJSONLoader {

    public void loadUser(Activity activity, ServerDelegate<User> delegate) {

        String username = PrefsUtils.getLastUserLoggedInUsername(activity);
        // Without a stored username there is no file to look up, so the method fails fast and
        // never touches FileUtils.
        if (username == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }

        String json = FileUtils.loadCachedJson(activity, FileUtils.ModelType.USER, username);
        if (json != null) {
            // Lenient parsing accepts slightly malformed JSON, but input that still fails to parse
            // throws JsonSyntaxException, which is not caught here and reaches the caller.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            User user = gson.fromJson(json, User.class);
            // Gson.fromJson returns null for empty input such as a blank cached file, and this
            // branch reports that as a failure instead of passing null on.
            if (user != null) {
                delegate.onSuccess(user);
            } else {
                delegate.onFailure("User object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }

    public void loadCourse(final Activity activity, final ServerDelegate<Course> delegate) {
        // The no-argument Handler binds to the Looper of the calling thread, so this must be
        // called from a thread that has one, such as the main thread, or the constructor throws;
        // the Runnable runs only after loadCourse has returned.
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                String username = PrefsUtils.getLastUserLoggedInUsername(activity);
                if (username == null) {
                    delegate.onFailure("A user has never been logged in");
                    return;
                }

                String json = FileUtils.loadCachedJson(activity, FileUtils.ModelType.COURSE, username);
                if (json != null) {
                    // AtomTypeAdapter is registered so that Atom values nested inside the course
                    // are built by that adapter instead of by Gson's default reflection.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Atom.class, new AtomTypeAdapter())
                            .setLenient()
                            .create();
                    Course course = gson.fromJson(json, Course.class);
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

    public void loadSchedule(final Activity activity, final ServerDelegate<Schedule> delegate) {
        // Posted the same way as loadCourse, so the delegate is called only after this method
        // returns, on the caller's Looper thread.
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                String username = PrefsUtils.getLastUserLoggedInUsername(activity);
                if (username == null) {
                    delegate.onFailure("A user has never been logged in");
                    return;
                }

                String json = FileUtils.loadCachedJson(activity, FileUtils.ModelType.SCHEDULE, username);
                if (json != null) {
                    // EventTypeAdapter builds each Event inside the schedule.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Event.class, new EventTypeAdapter())
                            .setLenient()
                            .create();
                    Schedule schedule = gson.fromJson(json, Schedule.class);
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

    /**
     * The cached file is chosen by username plus courseId, topicId, studySessionId and readingId,
     * so each reading has its own PDF list.
     */
    public void loadPDFsJSON(Activity activity,
                                String courseId,
                                String topicId,
                                String studySessionId,
                                String readingId,
                                ServerDelegate<List<PDF>> delegate) {

        String username = PrefsUtils.getLastUserLoggedInUsername(activity);
        if (username == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }

        String json = FileUtils.loadPDFs(activity, username, courseId, topicId, studySessionId, readingId);
        if (json != null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            // The cached text must be a top-level JSON array parsed as PDF[]; an empty array "[]"
            // gives an empty list and still counts as success.
            PDF[] pdfs = gson.fromJson(json, PDF[].class);
            if (pdfs != null) {
                // Arrays.asList wraps the array in a fixed-size list, so a delegate that adds or
                // removes entries gets UnsupportedOperationException.
                List<PDF> list = Arrays.asList(pdfs);
                delegate.onSuccess(list);
            } else {
                delegate.onFailure("PDF list object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }

    public void loadQuestionsJSON(Activity activity,
                                 String courseId,
                                 String topicId,
                                 String studySessionId,
                                 String readingId,
                                 ServerDelegate<Questions> delegate) {

        String username = PrefsUtils.getLastUserLoggedInUsername(activity);
        if (username == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }

        // Questions are keyed by the same username and reading path as the PDFs, but they are read
        // through FileUtils.loadQuestions into a single Questions object.
        String json = FileUtils.loadQuestions(activity, username, courseId, topicId, studySessionId, readingId);
        if (json != null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            Questions questions = gson.fromJson(json, Questions.class);
            if (questions != null) {
                delegate.onSuccess(questions);
            } else {
                delegate.onFailure("Questions list object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }

    public void loadConceptProgress(Activity activity,
                              String courseId,
                              String topicId,
                              String studySessionId,
                              String readingId,
                              String conceptId,
                              ServerDelegate<ConceptProgress> delegate) {

        String username = PrefsUtils.getLastUserLoggedInUsername(activity);
        if (username == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }

        // Progress is cached per concept, so conceptId is part of the lookup key alongside the
        // reading path.
        String json = FileUtils.loadCachedJsonConceptProgress(activity, username, courseId, topicId, studySessionId, readingId, conceptId);
        if (json != null) {
            // Progress objects can hold Atom values, so the same AtomTypeAdapter as for Course is
            // registered here.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Atom.class, new AtomTypeAdapter())
                    .setLenient()
                    .create();
            ConceptProgress conceptProgress = gson.fromJson(json, ConceptProgress.class);
            if (conceptProgress != null) {
                delegate.onSuccess(conceptProgress);
            } else {
                delegate.onFailure("ConceptProgress object is null");
            }
        } else {
            delegate.onFailure("Json string is null");
        }
    }
}
