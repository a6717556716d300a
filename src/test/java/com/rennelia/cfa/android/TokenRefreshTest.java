/*
 * Exercises LiveServerConnector's token handling against the stub server: a call made with a
 * refused app token is replayed after a new app token and a new login, and calls that still fail,
 * or whose server is unreachable, reach the delegate's onFailure. The cfa.stub.fail property,
 * cleared by TestSupport.reset before each test, names a path and the status the stub server
 * answers it with. TestSupport.Result records each outcome and runs the main looper until it
 * arrives.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.model.VideoItem;
import com.rennelia.cfa.android.server.live.LiveServerConnector;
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
        Activity activity = TestSupport.signIn("anna", "anna-pass-1");
        String oldUserToken = PrefsUtils.getUserToken(activity);
        // Only the app token is spoiled. The refresh must then log in again as anna, so both
        // tokens are expected to differ afterwards.
        PrefsUtils.setOAUTHToken(activity, "stale-app-token");

        TestSupport.Result<User> user = new TestSupport.Result<>();
        DataStore.getLiveServerConnector().getUser(activity, user, false);

        assertEquals("anna", user.await().getUserName());
        assertNotEquals("stale-app-token", PrefsUtils.getOAUTHToken(activity));
        assertNotEquals(oldUserToken, PrefsUtils.getUserToken(activity));
    }

    @Test
    public void callRefusedAgainAfterFreshTokensIsReportedFailed() {
        Activity activity = TestSupport.signIn("anna", "anna-pass-1");
        // Every /api/user answer is now 403, including the replay after fresh tokens, so the
        // failure reaches the delegate carrying that code.
        System.setProperty("cfa.stub.fail", "/api/user 403");

        TestSupport.Result<User> user = new TestSupport.Result<>();
        DataStore.getLiveServerConnector().getUser(activity, user, false);
        assertEquals("failed to get user with code: 403", user.awaitFailure());
    }

    @Test
    public void unreachableTokenServerIsReportedAfterOneRetry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveServerConnector connector = DataStore.getLiveServerConnector();
        System.setProperty("cfa.stub.fail", "/api/oauth/token 0");
        TestSupport.Result<Void> token = new TestSupport.Result<>();
        connector.fetchNewToken(activity, token, false);
        assertEquals("", token.awaitFailure());

        // offline, with no delegate to tell
        System.setProperty("cfa.stub.fail", "/ 0");
        // With a null delegate there is nothing to report to. The test passes once the connector
        // reports calls 11 and 13 no longer in progress, within idleUntil's 20 seconds.
        connector.fetchNewToken(activity, null, false);
        TestSupport.idleUntil(() -> !connector.isCallInProgress(11) && !connector.isCallInProgress(13));
    }

    @Test
    public void playbackFailuresAreReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.Result<VideoItem> unknown = new TestSupport.Result<>();
        // An id the server does not know gets a 404, reported with its code.
        DataStore.getLiveServerConnector().getVideo(activity, "no-such-video", unknown, false);
        assertEquals("failed to get video with code: 404", unknown.awaitFailure());

        System.setProperty("cfa.stub.fail", "/playback/ 0");
        TestSupport.Result<VideoItem> unreachable = new TestSupport.Result<>();
        DataStore.getLiveServerConnector().getVideo(activity, "CFA1_R1_C1_VID_01", unreachable, false);
        assertEquals("", unreachable.awaitFailure());
    }
}
