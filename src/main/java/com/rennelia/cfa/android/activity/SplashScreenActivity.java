/*
 * Decides at launch whether to open the main screen or the login screen, while keeping the splash
 * visible for at least the display duration. onCreate checks connectivity, then either fetches a
 * token or goes straight to the account step. The account step reads stored credentials and logs
 * in online, and any login failure falls back to an offline user lookup. A found user leads to
 * MainActivity; otherwise the app goes to LoginActivity. Callbacks navigate only once the duration
 * has passed and otherwise leave it to a delayed runnable, with the two sides coordinated through
 * the shared flags and startTime.
 */
package com.rennelia.cfa.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.server.live.LoginCredentials;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.NetworkUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;

public class SplashScreenActivity extends AppCompatActivity {
    final static private String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Minimum splash time in milliseconds, compared against System.currentTimeMillis and also
     * passed to postDelayed.
     */
    private final int SPLASH_DISPLAY_DURATION = 1500;

    /**
     * Created only when the delayed check finds no outcome yet; goToNextActivity dismisses it.
     */
    private ProgressDialog dialog;

    /**
     * Set once a login attempt has an outcome; the delayed runnable reads it to choose between
     * navigating and showing the progress dialog.
     */
    boolean readyToGoToNextActivity = false;
    /**
     * Chooses the destination: true leads to MainActivity, false to LoginActivity.
     */
    boolean userRetrieved = false;

    /**
     * Set in onCreate; every callback measures elapsed time against it.
     */
    long startTime;

    /**
     * Receives the outcome of the login step, whether it comes from the server or is invoked
     * directly by tokenFetcher.
     */
    ServerDelegate<Void> loginServerDelegate = new ServerDelegate<Void>() {
        @Override
        public void onSuccess(Void object) {
            Log.d(TAG, "onLogin");
            DataStore.getServerConnector().getUser(SplashScreenActivity.this, new ServerDelegate<User>() {
                @Override
                public void onSuccess(User user) {
                    DataStore.setUser(user);
                    readyToGoToNextActivity = true;
                    userRetrieved = true;

                    // Navigate here only if the splash time has already passed: a result 2400 ms
                    // after startTime moves on now, while one at 800 ms leaves it to the delayed
                    // runnable at 1500 ms, which then sees the flags set above.
                    if (System.currentTimeMillis() > startTime+ SPLASH_DISPLAY_DURATION)
                        goToNextActivity(MainActivity.class);
                }

                @Override
                public void onFailure(String errorMessage) {
                    readyToGoToNextActivity = true;
                    userRetrieved = false;

                    if (System.currentTimeMillis() > startTime+ SPLASH_DISPLAY_DURATION)
                        goToNextActivity(LoginActivity.class);
                }
            },true);

        }

        @Override
        public void onFailure(String errorMessage) {
            Log.d(TAG, "loginFailed");
            // A login failure still counts as an outcome; the destination then depends on whether
            // a locally stored user is found.
            readyToGoToNextActivity = true;

            // Fallback lookup through the offline connector, so a user can still be restored
            // without a successful online login.
            DataStore.getOfflineServerConnector().getUser(SplashScreenActivity.this, new ServerDelegate<User>() {
                @Override
                public void onSuccess(User user) {
                    DataStore.setUser(user);
                    userRetrieved = true;

                    if (System.currentTimeMillis() > startTime+ SPLASH_DISPLAY_DURATION)
                        goToNextActivity(MainActivity.class);
                }

                @Override
                public void onFailure(String errorMessage) {
                    userRetrieved = false;

                    if (System.currentTimeMillis() > startTime+ SPLASH_DISPLAY_DURATION)
                        goToNextActivity(LoginActivity.class);
                }
            },true);
        }
    };

    /**
     * Runs after a token is obtained or when none is needed, and turns the stored device account
     * into login credentials.
     */
    ServerDelegate<Void> tokenFetcher = new ServerDelegate<Void>() {
        @Override
        public void onSuccess(Void object) {
            Log.d(TAG, "onTokenFetched");
            Account account = null;
            try {
                AccountManager accountManager = AccountManager.get(SplashScreenActivity.this);
                Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
                // Only the first account of the app's account type is used.
                if (accounts.length > 0) {
                    account = accounts[0];
                }
            }
            catch (SecurityException e) {
                // A SecurityException from the lookup is only logged; account stays null, so the
                // no-user branch below runs.
                e.printStackTrace();
            }
            // If a user exists, go in directly otherwise, login.
            if (account != null) {
                LoginCredentials credentials = new LoginCredentials();

                credentials.username = account.name;
                credentials.password = AccountManager.get(SplashScreenActivity.this).getPassword(account);

                // An account without a stored password can't log in, so it is handled as a login
                // failure and goes to the offline lookup.
                if (credentials.password == null) {
                    Log.d(TAG, "credentials password is null (account does not exist)");
                    loginServerDelegate.onFailure("No account on device");
                }
                else {
                    DataStore.getServerConnector().login(SplashScreenActivity.this, credentials, loginServerDelegate, false);
                }
            }
            else {
                Log.d(TAG, "lastLoggedInUsername does not exist");
                loginServerDelegate.onFailure("Couldn't find a last logged in user");
            }
        }

        // When the token request fails, the last username saved in preferences is used instead of
        // a device account; if a password is stored for it, the online user fetch runs without a
        // login call.
        @Override
        public void onFailure(String errorMessage) {
            Log.d(TAG, "token fetch failed");
            String lastLoggedInUserUsername = PrefsUtils.getLastUserLoggedInUsername(SplashScreenActivity.this);

            if (lastLoggedInUserUsername != null) {
                Account account = new Account(lastLoggedInUserUsername,getString(R.string.account_type));
                LoginCredentials credentials = new LoginCredentials();

                credentials.username = lastLoggedInUserUsername;
                credentials.password = AccountManager.get(SplashScreenActivity.this).getPassword(account);

                if (credentials.password == null) {
                    loginServerDelegate.onFailure("No account on device");
                }
                else
                    loginServerDelegate.onSuccess(null);
            }
            else {
                loginServerDelegate.onFailure("Couldn't find a last logged in user");
            }
        }
    };

    /**
     * Back is ignored so the splash can't be left before navigation happens.
     */
    @Override
    public void onBackPressed()
    {
        // Nothing to do
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Start keeping track of time of creation
        startTime = System.currentTimeMillis();

        // Check for Internet connection, then it will fetch a token (or just carry on)
        NetworkUtils.updateActiveInternetConnection(this, new ServerDelegate<Void>() {
            @Override
            public void onSuccess(Void object) {
                SplashScreenActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fetch a token only if none is stored yet
                        if (PrefsUtils.getOAUTHToken(SplashScreenActivity.this) == null) {
                            Log.d(TAG, "no auth token");
                            DataStore.getServerConnector().fetchNewToken(SplashScreenActivity.this, tokenFetcher, true);
                        }
                        else {
                            Log.d(TAG, "auth token exists");
                            // A stored token lets the account step run without a token request.
                            tokenFetcher.onSuccess(null);
                        }
                    }
                });
            }

            // Without a connection no token is requested; the account step runs straight away.
            @Override
            public void onFailure(String errorMessage) {
                SplashScreenActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tokenFetcher.onSuccess(null);
                    }
                });
            }
        });

        // Completely hide action bar
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();

        // At the display duration, navigate if an outcome is already known; otherwise show a
        // non-cancelable progress dialog and let the pending callback navigate when it arrives.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {

                if (readyToGoToNextActivity) {

                    goToNextActivity(userRetrieved ? MainActivity.class : LoginActivity.class);
                }
                else {
                    dialog = new ProgressDialog(SplashScreenActivity.this, R.style.TransparentProgressDialog);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }, SPLASH_DISPLAY_DURATION);
    }

    /**
     * Dismisses the waiting dialog if it is showing, then starts the target and finishes the
     * splash so that back does not return to it.
     */
    public void goToNextActivity(Class<?> nextActivityClass) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Start next activity
        Intent mainIntent = new Intent(SplashScreenActivity.this, nextActivityClass);
        SplashScreenActivity.this.startActivity(mainIntent);
        SplashScreenActivity.this.finish();
    }
}
