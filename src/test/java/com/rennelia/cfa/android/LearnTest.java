/*
 * Robolectric tests for MainActivity's Learn tab. Each test signs a user in through TestSupport,
 * builds MainActivity and runs the main looper until the topics and the classroom banner have
 * loaded. They then read row views and texts, click rows and the What's next play button, and
 * check the intents sent to TopicActivity. Because `start` waits for exactly two topics and a
 * visible banner, the tests that use it need the served course to have two topics and a classroom
 * event today. One test runs with nobody signed in, and one closes the screen while its course and
 * schedule calls are still running.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.DateUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/**
 * The Learn tab of MainActivity, filled from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {

    /**
     * Set by `start` or directly by a test, and read by `row`, so each test must assign both
     * before calling `row`.
     */
    private MainActivity activity;
    private RecyclerView topics;

    @Before
    public void setUp() {
        // Runs before each test so a sign-in, preference or course left by an earlier test cannot
        // change the outcome.
        TestSupport.reset();
    }

    /** Signs in, starts MainActivity and waits until the course and schedule are on the tab. */
    private void start(String username, String password, boolean readingOpened) {
        Activity host = TestSupport.signIn(username, password);
        // Written before MainActivity is built, so the value is already in the preferences when
        // the tab first reads them.
        if (readingOpened) {
            // What ReadingFragment stores when an atom of reading r1 is chosen.
            PrefsUtils.setWhatsNextReading(host, username, "t1", "ss1", "r1", "a1");
        }
        // `setup()` takes the activity through create, start and resume, but the tab fills
        // asynchronously, so the list may still be empty here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        topics = activity.findViewById(R.id.recyclerview_topics);
        View banner = activity.findViewById(R.id.layout_classroom_event);
        // Both conditions are needed: waiting only for the two topics could leave the banner unset
        // when the assertions read it.
        TestSupport.idleUntil(() -> topics.getAdapter().getItemCount() == 2
                && banner.getVisibility() == View.VISIBLE);
    }

    /**
     * `findViewHolderForAdapterPosition` returns null for a position that is not laid out, so this
     * throws unless the row is on screen.
     */
    private View row(int position) {
        return topics.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void fullUserSeesTopicsTodaysClassroomAndWhatsNext() {
        start("anna", "anna-pass-1", true);

        // The expected strings show each text followed by "|", so a single title reads as
        // "title|".
        assertEquals("Ethical and Professional Standards|", TestSupport.texts(row(0).findViewById(R.id.textview_title)));
        // For a full user the second topic has no lock and the demo upgrade offer stays hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.imageview_lock).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_demo_upgrade).getVisibility());

        String banner = TestSupport.texts(activity.findViewById(R.id.layout_classroom_event));
        // `startsWith` checks only today's date and the 10:00 am start, and ignores any later
        // banner text; the banner is passed as the failure message.
        assertTrue(banner, banner.startsWith("Classroom event|" + DateUtils.getddMMYYYY(Calendar.getInstance()) + "|10:00 am"));

        View whatsNext = activity.findViewById(R.id.layout_whats_next);
        assertEquals(View.VISIBLE, whatsNext.getVisibility());
        // The row shows the topic's short name, the study session, the reading and the reading's
        // title, all matching the t1/ss1/r1 ids stored in `start`.
        assertEquals("ETH|SS1|R1|R1 - Code of Ethics and Standards of Professional Conduct|", TestSupport.texts(whatsNext));

        // The play button resumes the stored reading, so the intent carries the topic and session
        // ids, the Reading parcelable and `KEY_RESUME` set to true.
        whatsNext.findViewById(R.id.image_play).performClick();
        Intent resume = TestSupport.nextStartedActivity();
        assertEquals(TopicActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals("t1", resume.getStringExtra(TopicActivity.KEY_TOPIC_ID));
        assertEquals("ss1", resume.getStringExtra(TopicActivity.KEY_STUDY_SESSION_ID));
        assertEquals("r1", ((Reading) resume.getParcelableExtra(TopicActivity.KEY_READING)).getId());
        assertTrue(resume.getBooleanExtra(TopicActivity.KEY_RESUME, false));

        // A plain tap on a topic opens it without the resume extra, so an open is told apart from
        // a resume by whether the extra is present.
        row(1).performClick();
        Intent open = TestSupport.nextStartedActivity();
        assertEquals("t2", open.getStringExtra(TopicActivity.KEY_TOPIC_ID));
        assertFalse(open.hasExtra(TopicActivity.KEY_RESUME));

        // Made anew, as after a rotation, the home screen keeps the course's name as its title.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("CFA Level I", recreated.getSupportActionBar().getTitle());
    }

    /**
     * No sign-in here; the course is put into DataStore directly, with a single topic.
     */
    @Test
    public void topicsShowLockedWhileNoUserIsSignedIn() {
        DataStore.setCourse(new Gson().fromJson("{topics: [{id: 't1', short_name: 'ETH', study_sessions: []}]}", Course.class));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        topics = activity.findViewById(R.id.recyclerview_topics);
        // With one topic, waiting for row 0 to be laid out is enough.
        TestSupport.idleUntil(() -> topics.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageview_lock).getVisibility());
    }

    @Test
    public void demoUserIsOfferedTheUpgradeAndFindsOtherTopicsLocked() {
        // `readingOpened` is false, so nothing is stored for What's next and its layout must stay
        // hidden.
        start("dave", "dave-demo-1", false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_demo_upgrade).getVisibility());
        // The demo user can open the first topic only.
        assertEquals(View.GONE, row(0).findViewById(R.id.imageview_lock).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imageview_lock).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_whats_next).getVisibility());

        // The locked topic opens on its readings, each locked, and a tap on one opens nothing.
        row(1).performClick();
        // The intent the row click produced is used to build TopicActivity, as the system would.
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, TestSupport.nextStartedActivity()).setup().get();
        RecyclerView readings = topic.findViewById(R.id.recyclerview_study_sessions);
        // Three items are expected, and only positions 1 and 2 are checked for locks.
        TestSupport.idleUntil(() -> readings.getAdapter().getItemCount() == 3);
        for (int position : new int[] {1, 2}) {
            // Scrolling first lets the holder be laid out; otherwise
            // `findViewHolderForAdapterPosition` could return null.
            readings.scrollToPosition(position);
            TestSupport.idleUntil(() -> readings.findViewHolderForAdapterPosition(position) != null);
            View reading = readings.findViewHolderForAdapterPosition(position).itemView;
            assertEquals(View.VISIBLE, reading.findViewById(R.id.imageview_lock).getVisibility());
            reading.performClick();
        }
        // Running the looper lets any fragment transaction the clicks posted take effect, so a
        // back stack count of zero shows that no reading opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, topic.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void courseAndScheduleArrivingAfterTheScreenClosesLeaveItAlone() {
        // No `start` here, because the test must destroy the screen before the loads finish.
        TestSupport.signIn("anna", "anna-pass-1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The cast throws ClassCastException for any fragment that does not implement
        // OnRefreshListener, so every fragment present must be a refreshable tab.
        for (Fragment tab : controller.get().getSupportFragmentManager().getFragments()) {
            ((SwipeRefreshLayout.OnRefreshListener) tab).onRefresh(); // the Learn and Schedule tabs
        }
        // There is no assertion: the test passes when both calls finish after destroy without an
        // exception reaching the test.
        controller.pause().stop().destroy();
        // getCourseForId (10) and getSchedule (6)
        TestSupport.idleUntil(() -> !DataStore.getLiveServerConnector().isCallInProgress(10)
                && !DataStore.getLiveServerConnector().isCallInProgress(6));
    }
}
