/*
 * Checks the profile page of the main screen for a signed-in user, and logging out. The first test
 * waits for the course and the schedule to load, moves the pager to its third page and checks the
 * profile fields. It then confirms the logout dialog and checks that the login screen is started
 * and the account, stored tokens, last username and cached user are gone. The second test calls
 * the logout request directly, with a failure set for the logout path, and expects an empty
 * failure message.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile tab of MainActivity and logging out from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Reads the text of the TextView with this id. A missing id gives a NullPointerException, and
     * a view that is not a TextView gives a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDetailsAndLogsOut() {
        TestSupport.signIn("anna", "anna-pass-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The learn and schedule tabs load the course and the schedule.
        TestSupport.idleUntil(() -> DataStore.getCourse() != null && DataStore.getSchedule() != null);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Runs the page change and the updates it posts, so the profile fields are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("anna", text(activity, R.id.textview_username));
        assertEquals("anna@example.com", text(activity, R.id.textview_email_address));
        assertEquals("Classroom", text(activity, R.id.textview_learning_option));
        // The expected dates are computed from today, so the test passes on any day: start 28 days
        // back, end 120 days on, exam 110 days on.
        assertEquals(TestSupport.daysFromToday(-28), text(activity, R.id.textview_start_date));
        assertEquals(TestSupport.daysFromToday(120), text(activity, R.id.textview_end_date));
        assertEquals(TestSupport.daysFromToday(110), text(activity, R.id.textview_exam_date));

        activity.findViewById(R.id.button_logout).performClick();
        TestSupport.confirm("Are you sure you want to log out?");

        // The login screen is started only after logout completes, so the test waits for the
        // intent.
        Intent next = TestSupport.awaitStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
        assertNull(PrefsUtils.getOAUTHToken(activity));
        assertNull(PrefsUtils.getUserToken(activity));
        assertNull(PrefsUtils.getLastUserLoggedInUsername(activity));
        assertNull(DataStore.getUser());
    }

    @Test
    public void logoutReportsAnUnreachableServer() {
        Activity activity = TestSupport.signIn("anna", "anna-pass-1");
        // Set after signIn, so that only the logout request fails and the sign-in before it does
        // not.
        System.setProperty("cfa.stub.fail", "/api/logout 0");

        TestSupport.Result<Void> logout = new TestSupport.Result<>();
        DataStore.getLiveServerConnector().logout(activity, logout, false);
        assertEquals("", logout.awaitFailure());
    }
}
