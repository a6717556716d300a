/*
 * Drives LoginActivity's sign-in form under Robolectric against the stub server and checks what
 * each outcome leaves behind: the started activity, the device account, the stored tokens and
 * username, the user in DataStore, and the errors on the input layouts. setUp waits for the app
 * token because login cannot be sent without it. submit returns only after the attempt has ended,
 * so the assertions see its final state.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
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
 * Signing in through LoginFragment's form.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity fetches the app token that login sends.
        TestSupport.idleUntil(() -> PrefsUtils.getOAUTHToken(activity) != null);
    }

    /** Fills in the form and taps sign in; the button is enabled again when the attempt ends. */
    private void submit(String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        Button button = activity.findViewById(R.id.button_sign_in);
        button.performClick();
        // The button being enabled again marks the end of the attempt; if it never is, idleUntil
        // fails the test after 20 seconds.
        TestSupport.idleUntil(button::isEnabled);
    }

    @Test
    public void rightPasswordStoresAccountAndOpensMain() {
        submit("anna", "anna-pass-1");

        assertEquals(MainActivity.class.getName(), TestSupport.awaitStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Account account = new Account("anna", activity.getString(R.string.account_type));
        // The account is keyed by username and the app's account type, and must hold the password
        // exactly as typed.
        assertEquals("anna-pass-1", AccountManager.get(activity).getPassword(account));
        assertEquals("anna", PrefsUtils.getLastUserLoggedInUsername(activity));
        assertNotNull(PrefsUtils.getUserToken(activity));
        assertEquals("anna", DataStore.getUser().getUserName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        TextInputLayout usernameLayout = activity.findViewById(R.id.layout_username);
        TextInputLayout passwordLayout = activity.findViewById(R.id.layout_password);

        submit("", "");
        assertEquals("This field is required", String.valueOf(usernameLayout.getError()));
        assertEquals("This field is required", String.valueOf(passwordLayout.getError()));

        submit("anna", "wrong-password");
        // The second attempt clears the username error left by the empty form, while the password
        // layout now shows the server's refusal.
        assertNull(usernameLayout.getError());
        assertEquals("Unknown username, or wrong password", String.valueOf(passwordLayout.getError()));

        assertNull(PrefsUtils.getUserToken(activity));
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
        // getNextStartedActivity pops one intent per call, so null here means neither attempt
        // opened a screen.
        assertNull(TestSupport.nextStartedActivity());
    }

    @Test
    public void refusedAppTokenSendsTheEnteredCredentialsAgain() {
        // dave's account is on the device, and the stored app token is refused (403).
        AccountManager.get(activity).addAccountExplicitly(new Account("dave", activity.getString(R.string.account_type)), "dave-demo-1", null);
        // Although dave's account is on the device, the refused attempt must end with the
        // wrong-password error and no screen. That is the outcome when the retry sends anna's
        // typed credentials.
        PrefsUtils.setOAUTHToken(activity, "stale-app-token");

        submit("anna", "wrong-password");
        assertEquals("Unknown username, or wrong password",
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.layout_password)).getError()));
        assertNull(TestSupport.nextStartedActivity());
    }

    @Test
    public void failedLoginOrUserLoadEndsTheAttempt() {
        System.setProperty("cfa.stub.fail", "/api/login 500");
        submit("anna", "anna-pass-1");
        assertEquals("Incorrect username or password",
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.layout_password)).getError()));

        System.setProperty("cfa.stub.fail", "/api/user 0");
        submit("anna", "anna-pass-1");
        // Here login succeeds but loading the user fails. submit returning shows the button came
        // back, and the null also covers the first attempt, since intents are popped one at a
        // time.
        assertNull(TestSupport.nextStartedActivity());
    }
}
