/*
 * Account authenticator that the Android AccountManager calls to add this app's account and to
 * hand out its auth token. Adding an account returns an intent for LoginActivity, with the
 * response object attached so that screen can report back. Token requests are answered from app
 * preferences. If an OAuth token is stored, the user token is returned at once. If not, the
 * account's saved password is used for a server login, and the result arrives later through the
 * response. The remaining operations return null.
 */
package com.rennelia.cfa.android.server.live;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.server.interfaces.ServerConnector;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.PrefsUtils;

public class FitchAccountAuthenticator extends AbstractAccountAuthenticator {
    Context context;
    ServerConnector serverConnector;

    public FitchAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        // The connector is fetched once here, but getAuthToken fetches its own each call, so
        // whichever connector DataStore currently holds is the one used for the login.
        serverConnector = DataStore.getServerConnector();

    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }


    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // AccountManager launches the returned KEY_INTENT itself; the response rides along in the
        // extras so LoginActivity can deliver the new account to the waiting caller.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle loginBundle = new Bundle();
        loginBundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return loginBundle;
    }

    /**
     * With no OAuth token stored, this tries a login with the account's saved password, returns
     * null and gives the login's outcome to the response. Otherwise it returns the stored user
     * token.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Bundle finalResult;

        AccountManager am = AccountManager.get(context);
        ServerConnector serverConnector = DataStore.getServerConnector();

        String token = am.peekAuthToken(account, authTokenType);

        // The OAuth token in preferences decides the branch; the AccountManager token peeked above
        // plays no part in the outcome.
        if (PrefsUtils.getOAUTHToken(context) == null) {
            String userName = account.name;
            String passWd = am.getPassword(account);
            if (passWd != null) {

                LoginCredentials loginCredentials = new LoginCredentials();
                loginCredentials.username = userName;
                loginCredentials.password = passWd;
                // Login is asynchronous: neither callback has run by the time this method returns,
                // so the bundle is delivered only through the response.
                serverConnector.login(context, loginCredentials, new ServerDelegate<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Bundle loginResult = new Bundle();
                        loginResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        loginResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        // The user token is read from preferences when the callback fires, so it
                        // reflects whatever the login left stored there.
                        loginResult.putString(AccountManager.KEY_AUTHTOKEN, PrefsUtils.getUserToken(context));
                        response.onResult(loginResult);
                    }

                    @Override
                    public void onFailure(String errorString) {
                        Log.d("FitchAccountAuthenticat", errorString);
                        // A failed login is reported as bad authentication, with the connector's
                        // message passed through unchanged.
                        response.onError(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, errorString);
                    }
                }, true);

            }
            // Returning null tells AccountManager the answer will come through the response; with
            // no saved password no login is started, and an empty bundle carrying no token is
            // returned instead.
            finalResult = passWd == null ? new Bundle() : null;
        } else {
            final String authToken = PrefsUtils.getUserToken(context);
            finalResult = new Bundle();
            finalResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            finalResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            finalResult.putString(AccountManager.KEY_AUTHTOKEN, authToken);

        }

        return finalResult;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }


    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        return null;
    }
}
