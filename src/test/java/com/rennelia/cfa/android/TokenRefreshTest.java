package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rule of LiveServerConnector.checkTokensAreOkay: a 401 refreshes the app token, signs in again
 * from the stored account and replays the call.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void unauthorisedCallIsReplayedAfterFreshTokens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.signIn(activity, "anna", "anna-pass-1");
        String oldUserToken = PrefsUtils.getUserToken(activity);
        PrefsUtils.setOAUTHToken(activity, "stale-app-token");

        TestSupport.Result<User> user = new TestSupport.Result<>();
        DataStore.getLiveServerConnector().getUser(activity, user, false);

        assertEquals("anna", user.await().getUserName());
        assertNotEquals("stale-app-token", PrefsUtils.getOAUTHToken(activity));
        assertNotEquals(oldUserToken, PrefsUtils.getUserToken(activity));
    }
}
