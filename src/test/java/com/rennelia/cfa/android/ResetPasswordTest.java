/*
 * Tests the password reset page of LoginActivity. setUp builds the activity and waits until the
 * app token is stored, because the reset request needs it. requestReset types an address and taps
 * the reset button. The tests cover a known address (toast, no error, back to the first page), a
 * reply that arrives after the screen is destroyed, an address refused by the form or by the
 * server, and server failures without a message.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The password reset page of LoginActivity (ResetPasswordFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    /**
     * Kept so that one test can pause, stop and destroy the activity while a request is still
     * running.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;
    private TextInputLayout emailLayout;

    @Before
    public void setUp() {
        TestSupport.reset();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        emailLayout = activity.findViewById(R.id.layout_reset_email);
        // The reset request sends the app token that LoginActivity fetches.
        TestSupport.idleUntil(() -> PrefsUtils.getOAUTHToken(activity) != null);
    }

    private void requestReset(String address) {
        ((EditText) activity.findViewById(R.id.reset_email)).setText(address);
        activity.findViewById(R.id.button_password_reset).performClick();
    }

    @Test
    public void knownAddressGetsConfirmation() {
        activity.findViewById(R.id.forgotten_password).performClick();
        // The forgotten password link moves the pager to the reset page at index 1.
        assertEquals(1, activity.viewPager.getCurrentItem());

        requestReset("anna@example.com");
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An email has been sent to anna@example.com. Please check your inbox.", ShadowToast.getTextOfLatestToast());
        assertNull(emailLayout.getError());

        activity.onBackPressed();
        // Back from the reset page returns to the first page instead of closing the activity.
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmationArrivingAfterTheScreenIsLeftIsDropped() {
        requestReset("anna@example.com");
        // The activity is destroyed before the reply comes; the test then waits for the call to
        // finish and expects no toast.
        controller.pause().stop().destroy();
        TestSupport.idleUntil(() -> !DataStore.getLiveServerConnector().isCallInProgress(1)); // resetPassword
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressWithoutAtAndUnknownAddressAreRefused() {
        // Refused on the form: the error is there at once, with no server call.
        requestReset("anna.example.com");
        // No looper run was needed, so the form check happens before any request is sent.
        assertEquals("This email address is not valid", String.valueOf(emailLayout.getError()));

        requestReset("nobody@example.com");
        // The unknown address passes the form check, so this error comes back from the server's
        // reply.
        TestSupport.idleUntil(() -> emailLayout.getError() != null);
        assertEquals("No account is registered with that e-mail address", String.valueOf(emailLayout.getError()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalWithoutMessageGetsTheGeneralOne() {
        // An HTTP 400 on the reset path, then an HTTP 500 below; both should show the general
        // message.
        System.setProperty("cfa.stub.fail", "/api/password/reset 400");
        requestReset("anna@example.com");
        TestSupport.idleUntil(() -> emailLayout.getError() != null);
        assertEquals("Failed to reset password. Please try again.", String.valueOf(emailLayout.getError()));

        System.setProperty("cfa.stub.fail", "/api/password/reset 500");
        requestReset("anna@example.com");
        TestSupport.idleUntil(() -> emailLayout.getError() != null);
        assertEquals("Failed to reset password. Please try again.", String.valueOf(emailLayout.getError()));
    }
}
