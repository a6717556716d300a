package com.rennelia.cfa.android.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.fragment.LoginFragment;
import com.rennelia.cfa.android.fragment.ResetPasswordFragment;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.CustomViewPager;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.PrefsUtils;

/**
 * Sign-in screen: page 0 is the login form, page 1 the password reset. Swiping is off in the
 * layout, so LoginFragment's "forgotten password" and Back are the only ways between the pages.
 * When FitchAccountAuthenticator.addAccount started it, the result goes back to AccountManager when
 * it finishes.
 */
public class LoginActivity extends AppCompatActivity {

    public CustomViewPager viewPager;

    /**
     * Null unless started by the account authenticator. Answered once, in finish().
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    /**
     * LoginFragment stores a newly fetched user just before it finishes this screen, so a different
     * user object at finish() means a sign-in happened here.
     */
    private User userAtStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        userAtStart = DataStore.getUser();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager()));

        // Login sends the app token as Bearer. After a logout, or when the authenticator opens this
        // screen before the app ever ran, there is none, so one is fetched as the splash screen does.
        if (PrefsUtils.getOAUTHToken(this) == null) {
            DataStore.getServerConnector().fetchNewToken(this, new ServerDelegate<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(String errorString) {
                }
            }, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Nothing else leads back from the reset page to the sign-in form.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports to AccountManager as AccountAuthenticatorActivity does: the signed-in account (stored
     * by LoginFragment under the last logged-in username), or cancelled when none was signed in.
     */
    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            String username = PrefsUtils.getLastUserLoggedInUsername(this);
            if (DataStore.getUser() != null && DataStore.getUser() != userAtStart && username != null) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
                accountAuthenticatorResponse.onResult(result);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    private static class LoginPagerAdapter extends FragmentPagerAdapter {

        LoginPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new LoginFragment() : new ResetPasswordFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
