/*
 * Collects a username and password and signs the user in. The keyboard's Done action and the
 * sign-in button take the same path: disable the button, call generate204 on the live connector,
 * then call attemptLogin whichever way that call ends. attemptLogin checks online mode, the
 * network and the empty fields, copies the values into credentials, and calls login with
 * loginServerDelegate. A successful login saves an account in AccountManager, fetches the user
 * into DataStore, starts MainActivity and finishes the host. Every failure path shows an error and
 * enables the button again.
 */
package com.rennelia.cfa.android.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.LoginActivity;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.server.live.LoginCredentials;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.NetworkUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A login screen that offers login via username/password.
 */
public class LoginFragment extends Fragment
{
    private final static String TAG = LoginFragment.class.getSimpleName();
    private TextInputEditText mPasswordView;
    private TextInputEditText mUsernameView;
    private TextInputLayout mUsernameLayout;
    private TextInputLayout mPasswordLayout;
    private Button mUsernameSignInButton;
    /**
     * Kept as a field because loginServerDelegate reads the username and password back when the
     * login call returns, to create the account.
     */
    private LoginCredentials credentials = new LoginCredentials();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        // Set up the login form.
        mUsernameView = v.findViewById(R.id.username);
        mUsernameLayout = v.findViewById(R.id.layout_username);
        mUsernameLayout.setErrorEnabled(true);
        mPasswordLayout = v.findViewById(R.id.layout_password);
        mPasswordLayout.setErrorEnabled(true);
        final TextView forgottenPasswordView = v.findViewById(R.id.forgotten_password);

        mPasswordView = v.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // Only Done starts a sign-in, and it returns true to consume the action. Other
                // actions return false and get the default handling.
                if (id == EditorInfo.IME_ACTION_DONE)
                {
                    // Disabled before any network call so a second press cannot start a parallel
                    // attempt; every outcome below enables it again.
                    mUsernameSignInButton.setEnabled(false);
                    // The keyboard is hidden only when some view has focus, because hiding it
                    // needs that view's window token.
                    View currentFocusView = getActivity().getCurrentFocus();
                        if (currentFocusView != null)
                        {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                        }
                        // The generate204 result is not used: both branches go on to attemptLogin,
                        // which does its own connectivity check.
                        DataStore.getLiveServerConnector().generate204(getActivity(), new ServerDelegate<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                attemptLogin(mUsernameView.getText().toString(), mPasswordView.getText().toString());
                            }

                            @Override
                            public void onFailure(String error) {
                                attemptLogin(mUsernameView.getText().toString(), mPasswordView.getText().toString());
                            }
                        }, true);
                        return true;
                    }
                    return false;
                }
            });

        mUsernameSignInButton = v.findViewById(R.id.button_sign_in);
        mUsernameSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mUsernameSignInButton.setEnabled(false);
                DataStore.getLiveServerConnector().generate204(getActivity(), new ServerDelegate<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        attemptLogin(mUsernameView.getText().toString(), mPasswordView.getText().toString());
                    }
                    @Override
                    public void onFailure(String error) {
                        attemptLogin(mUsernameView.getText().toString(), mPasswordView.getText().toString());
                    }
                }, true);
            }
        });

        // Moves the host's pager to page 1 with a smooth scroll; the cast requires the host to be
        // LoginActivity.
        forgottenPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((LoginActivity)getActivity()).viewPager.setCurrentItem(1, true);
            }
        });

        return v;
    }

    ServerDelegate<Void> loginServerDelegate = new ServerDelegate<Void>()
    {
        @Override
        public void onSuccess(Void result)
        {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account account = new Account(credentials.username, getString(R.string.account_type));
            // addAccountExplicitly stores the password with the account. It returns false when the
            // account cannot be added, for example when one with that name and type already
            // exists. The user is fetched either way.
            if (accountManager.addAccountExplicitly(account, credentials.password, null))
            {
                Log.d(TAG, "Account created");
            }
            else
            {
                Log.d(TAG, "Account creation failed. Look at previous logs to investigate");
            }

            DataStore.getServerConnector().getUser(getActivity(), new ServerDelegate<User>()
            {
                @Override
                public void onSuccess(final User user)
                {
                    mUsernameSignInButton.setEnabled(true);
                    // The user is stored before MainActivity starts, and finishing the host keeps
                    // the login screen off the back stack.
                    DataStore.setUser(user);
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }

                @Override
                public void onFailure(String error)
                {
                    // A failed user fetch is reported under the password field, the same place as
                    // a failed login.
                    mPasswordLayout.setError(error);
                    mUsernameSignInButton.setEnabled(true);
                }
            }, true);
        }

        @Override
        public void onFailure(String error)
        {
            mPasswordLayout.setError(error);
            mUsernameView.requestFocus();
            mUsernameSignInButton.setEnabled(true);
        }
    };

    /**
     * Validates the entered values and either starts the server login or shows errors and enables
     * the button again. It never leaves the button disabled without a request in flight.
     */
    private void attemptLogin(String username, String password)
    {
        // Reset errors.
        mUsernameLayout.setError(null);
        mPasswordLayout.setError(null);

        // Store values at the time of the login attempt.
        String usernameString = username;
        String passwordString = password;

        boolean cancel = false;
        View focusView = null;

        // When offline or without a network, the message goes under the password field, but focus
        // goes to the username.
        if (!DataStore.isOnlineMode() || !NetworkUtils.isNetworkAvailable(getContext()))
        {
            mPasswordLayout.setError(getString(R.string.error_internet_connection_required));
            focusView = mUsernameView;
            cancel = true;
        }
        else
        {
            // Check that a password was entered.
            if (TextUtils.isEmpty(passwordString))
            {
                mPasswordLayout.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check that a username was entered.
            if (TextUtils.isEmpty(usernameString))
            {
                // The username is checked after the password, so when both are empty each layout
                // shows an error and focus ends on the username field.
                mUsernameLayout.setError(getString(R.string.error_field_required));
                focusView = mUsernameView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            mUsernameSignInButton.setEnabled(true);
        } else {
            // Kick off the login attempt.
            credentials.username = usernameString;
            // Both values are saved here, before the call, because loginServerDelegate reads them
            // once the login succeeds.
            credentials.password = passwordString;
            DataStore.getServerConnector().login(getActivity(), credentials, loginServerDelegate, true);
        }
    }
}
