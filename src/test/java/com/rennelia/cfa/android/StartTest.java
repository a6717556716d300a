package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.activity.SplashScreenActivity;
import com.rennelia.cfa.android.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Where the splash screen leads, with a stored account, without one, and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Signs in as anna, then forgets the user in memory as a new process would. */
    private void signInEarlier() {
        TestSupport.signIn("anna", "anna-pass-1");
        TestSupport.reset();
    }

    /** Starts the splash screen and returns the class name of the activity it opens. */
    private String splashLeadsTo() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return TestSupport.awaitStartedActivity().getComponent().getClassName();
    }

    @Test
    public void storedAccountOpensMainWithUserFromServer() {
        signInEarlier();

        assertEquals(MainActivity.class.getName(), splashLeadsTo());
        assertEquals("anna", DataStore.getUser().getUserName());
    }

    @Test
    public void noAccountOpensLogin() {
        assertEquals(LoginActivity.class.getName(), splashLeadsTo());
    }

    @Test
    public void noNetworkOpensMainWithCachedUser() {
        signInEarlier();
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals(MainActivity.class.getName(), splashLeadsTo());
        assertFalse(DataStore.isOnlineMode());
        assertEquals("anna", DataStore.getUser().getUserName());
    }
}
