package com.rennelia.cfa.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.server.live.LoginCredentials;
import com.rennelia.cfa.android.utils.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import stubhost.AppHost;
import stubserver.StubServer;

/**
 * Shared by the tests: the server stand-in, started before the live connector first loads (it
 * reads the base URLs then), the main looper run until real-thread callbacks have arrived, and a
 * signed-in account as LoginFragment leaves it.
 */
public final class TestSupport {

    static {
        AppHost.useAndroidMainThread();
        StubServer.start();
    }

    private TestSupport() {
    }

    /**
     * Forgets what earlier tests left in the app's singletons (preferences are reset by Robolectric)
     * and the stand-in's failure switch (cfa.stub.fail).
     */
    public static void reset() {
        DataStore.init();
        System.clearProperty("cfa.stub.fail");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, in real and looper time, until the condition holds; fails after 20 s. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next started activity and returns its intent. */
    public static Intent awaitStartedActivity() {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in, as below, from a new blank activity, and returns that activity. */
    public static Activity signIn(String username, String password) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        signIn(host, username, password);
        return host;
    }

    /**
     * Signs in as LoginFragment does: app token, login (user token, last username), the account
     * with its password, and the user in DataStore.
     */
    public static void signIn(Activity activity, String username, String password) {
        Result<Void> token = new Result<>();
        DataStore.getLiveServerConnector().fetchNewToken(activity, token, false);
        token.await();
        LoginCredentials credentials = new LoginCredentials();
        credentials.username = username;
        credentials.password = password;
        Result<Void> login = new Result<>();
        DataStore.getLiveServerConnector().login(activity, credentials, login, false);
        login.await();
        AccountManager.get(activity).addAccountExplicitly(
                new Account(username, activity.getString(R.string.account_type)), password, null);
        Result<User> user = new Result<>();
        DataStore.getLiveServerConnector().getUser(activity, user, false);
        DataStore.setUser(user.await());
    }

    /** The server's status of an atom of reading r1 (cfa1, t1, ss1), from its concept's progress. */
    public static int atomStatus(Activity activity, String conceptId, String atomId) {
        Result<ConceptProgress> progress = new Result<>();
        DataStore.getLiveServerConnector().getConceptProgress(activity, "cfa1", "t1", "ss1", "r1", conceptId, progress, false);
        for (Atom atom : progress.await().getAtoms()) {
            if (atom.getId().equals(atomId)) {
                return atom.getStatus();
            }
        }
        throw new AssertionError("no atom " + atomId + " in concept " + conceptId);
    }

    /** Sets the server's status of an atom of reading r1, so that a test starts from a known one. */
    public static void setAtomStatus(Activity activity, String conceptId, String atomId, int status, String type) {
        setAtomStatus(activity, "r1", conceptId, atomId, status, type);
    }

    /** Sets the server's status of an atom of a reading of session ss1 (cfa1, t1). */
    public static void setAtomStatus(Activity activity, String readingId, String conceptId, String atomId, int status, String type) {
        Result<String> result = new Result<>();
        DataStore.getLiveServerConnector().updateAtom(activity, "cfa1", "t1", "ss1", readingId, conceptId, atomId, status, type, result, false);
        result.await();
    }

    /** Today moved by the given number of days, as dd MMM yyyy. */
    public static String daysFromToday(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.UK));
    }

    /** The texts of the shown TextViews under the view, in layout order, each followed by "|". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Opens reading r1 of topic t1 as a user gets there: signed in, the course loaded as
     * LearnFragment loads it, TopicActivity started on the topic as TopicAdapter starts it and the
     * reading's row tapped in TopicFragment's list. Returns once ReadingFragment's video atoms have
     * their playback data from the server.
     */
    public static TopicActivity openReading(String username, String password) {
        TopicActivity activity = openTopic(signIn(username, password));
        RecyclerView readings = activity.findViewById(R.id.recyclerview_study_sessions);
        idleUntil(() -> readings.findViewHolderForAdapterPosition(1) != null);
        readings.findViewHolderForAdapterPosition(1).itemView.performClick(); // r1, below its session
        idleUntil(() -> readingPosition(activity, "a2") >= 0
                && ((Atom) readingItem(activity, "a1")).getVideo() != null
                && ((Atom) readingItem(activity, "a2")).getVideo() != null);
        return activity;
    }

    /**
     * The course loaded as LearnFragment loads it, then TopicActivity started on topic t1 as
     * TopicAdapter starts it.
     */
    public static TopicActivity openTopic(Activity host) {
        Result<Course> course = new Result<>();
        DataStore.getLiveServerConnector().getCourseForId(host, "cfa1", course, false);
        DataStore.setCourse(course.await());
        Intent intent = new Intent(host, TopicActivity.class).putExtra(TopicActivity.KEY_TOPIC_ID, "t1");
        return Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
    }

    /** The concept or atom with this id in the reading screen's list, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T readingItem(Activity activity, String id) {
        int position = readingPosition(activity, id);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return position < 0 ? null : (T) ((FlexibleAdapter<?>) list.getAdapter()).getItem(position);
    }

    /** The view of the reading list's row for that concept or atom, once it is laid out. */
    public static View readingRow(Activity activity, String id) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        int position = readingPosition(activity, id);
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((FlexibleViewHolder) list.findViewHolderForAdapterPosition(position)).getContentView();
    }

    private static int readingPosition(Activity activity, String id) {
        return readingIds(activity).indexOf(id);
    }

    /** The ids of the reading screen's rows, concepts and atoms, in list order. */
    public static List<String> readingIds(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        FlexibleAdapter<?> adapter = list == null ? null : (FlexibleAdapter<?>) list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            ids.add(item instanceof Atom ? ((Atom) item).getId() : ((Concept) item).getId());
        }
        return ids;
    }

    /** Waits for the AlertDialog asking this question, presses its positive button and lets it act. */
    public static void confirm(String message) {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A delegate that records its outcome; await() runs the looper until it has one. */
    public static class Result<T> implements ServerDelegate<T> {
        public boolean done;
        public T value;
        public String error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(String errorString) {
            error = errorString;
            done = true;
        }

        public T await() {
            idleUntil(() -> done);
            if (error != null) {
                fail("server call failed: " + error);
            }
            return value;
        }

        /** Runs the looper until there is an outcome and returns its error (null on success). */
        public String awaitFailure() {
            idleUntil(() -> done);
            return error;
        }
    }
}
