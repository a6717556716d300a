/*
 * Runs FitchAccountAuthenticator under Robolectric the way AccountManager would call it.
 * addAccount hands back an intent for LoginActivity, and signing in there reports the new account
 * through the response. getAuthToken returns a stored user token at once; with the app OAuth token
 * cleared it returns null and sends a fresh user token to the response later. Each test starts
 * from TestSupport.reset() and waits for background work with TestSupport.idleUntil.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.server.live.FitchAccountAuthenticator;
import com.rennelia.cfa.android.server.live.LiveServerConnector;
import com.rennelia.cfa.android.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * FitchAccountAuthenticator as AccountManager calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    private Context context;
    private String accountType;

    @Before
    public void setUp() {
        // Every test starts from the same reset state, so tokens and accounts from one test never
        // reach the next.
        TestSupport.reset();
        context = TestSupport.context();
        // The account type is read from the app's resources, so the accounts built here and the
        // bundles checked below use one and the same type string.
        accountType = context.getString(R.string.account_type);
    }

    @Test
    public void addAccountLeadsToLoginActivityWhichReportsTheAccount() throws Exception {
        // What AccountManager's service hands the authenticator; it records the answer.
        final Bundle[] answer = new Bundle[1];
        // A stub for the binder interface that AccountManager's service would pass; whatever the
        // authenticator answers is kept in answer[0].
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // An error still stores a Bundle, so the wait after sign-in ends and the failure
                // shows as a missing account name.
                answer[0] = new Bundle();
            }
        });

        // The Bundle from addAccount holds no account yet, only an intent under KEY_INTENT; that
        // same intent, not a new one, then launches LoginActivity.
        Intent intent = new FitchAccountAuthenticator(context).addAccount(response, accountType, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The form is filled only once LoginActivity holds an app OAuth token in its prefs.
        TestSupport.idleUntil(() -> PrefsUtils.getOAUTHToken(login) != null);
        ((EditText) login.findViewById(R.id.username)).setText("dave");
        ((EditText) login.findViewById(R.id.password)).setText("dave-demo-1");
        login.findViewById(R.id.button_sign_in).performClick();
        // The account arrives at the response asynchronously, after the server has answered the
        // sign-in.
        TestSupport.idleUntil(() -> answer[0] != null);
        assertEquals("dave", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(accountType, answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void getAuthTokenReturnsStoredUserToken() throws Exception {
        TestSupport.signIn("anna", "anna-pass-1");

        // With a user token stored, the answer comes back straight away in the returned Bundle, so
        // a null response is enough here.
        Bundle result = new FitchAccountAuthenticator(context).getAuthToken(null,
                new Account("anna", accountType), LiveServerConnector.TOKEN_TYPE_USER, null);
        assertEquals(PrefsUtils.getUserToken(context), result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("anna", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(accountType, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void getAuthTokenWithoutAppTokenSignsInAgainFromTheAccount() throws Exception {
        TestSupport.signIn("anna", "anna-pass-1");
        String oldUserToken = PrefsUtils.getUserToken(context);
        // Only the app token is cleared; the user token stays stored, yet the call below still
        // goes the long way round.
        PrefsUtils.setOAUTHToken(context, null);
        FitchAccountAuthenticator authenticator = new FitchAccountAuthenticator(context);
        Account account = new Account("anna", accountType);
        final Bundle[] answer = new Bundle[1];
        // The inner binder is null; overriding onResult catches the answer directly.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse((IAccountAuthenticatorResponse) null) {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }
        };

        // No token yet; the login it starts is refused for the missing app token (403), which
        // fetches one and logs in again, and the new user token goes to the response.
        assertNull(authenticator.getAuthToken(response, account, LiveServerConnector.TOKEN_TYPE_USER, null));
        TestSupport.idleUntil(() -> answer[0] != null);
        assertNotEquals(oldUserToken, PrefsUtils.getUserToken(context));
        assertEquals(PrefsUtils.getUserToken(context), answer[0].getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(PrefsUtils.getOAUTHToken(context));
        // Once the new token is stored, a second call with a null response returns it
        // synchronously.
        assertEquals(PrefsUtils.getUserToken(context), authenticator.getAuthToken(null, account,
                LiveServerConnector.TOKEN_TYPE_USER, null).getString(AccountManager.KEY_AUTHTOKEN));
    }
}
