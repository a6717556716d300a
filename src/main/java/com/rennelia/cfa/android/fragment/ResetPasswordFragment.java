/*
 * Lets a user request a password-reset email. The button reads the email field and passes it to
 * attemptPasswordReset, which checks that the address is non-empty and contains "@", showing any
 * error on the field and focusing it. A valid address hides the keyboard and goes to the server
 * connector. On success a toast confirms the email was sent; on failure the server's message
 * appears as the field error.
 */
package com.rennelia.cfa.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.DataStore;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ResetPasswordFragment extends Fragment {

    TextInputLayout mEmailLayout;
    TextInputEditText emailEditText;
    Button passwordResetButton;
    /**
     * Holds the child view with id fragment_reset_password; in onCreateView the local variable of
     * the same name shadows this field.
     */
    View layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_reset_password, container, false);
        passwordResetButton = layout.findViewById(R.id.button_password_reset);
        mEmailLayout = layout.findViewById(R.id.layout_reset_email);
        emailEditText = layout.findViewById(R.id.reset_email);

        this.layout = layout.findViewById(R.id.fragment_reset_password);

        passwordResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordReset(emailEditText.getText().toString());
            }
        });

        return layout;
    }

    private void attemptPasswordReset(final String emailAddress) {
        // Reset errors.

        mEmailLayout.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(emailAddress)) {
            mEmailLayout.setError(getString(R.string.error_field_required));
            focusView = emailEditText;
            cancel = true;
        } else if (!emailAddress.contains("@")) {
            mEmailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the password reset and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The keyboard is hidden before the request so the result can be seen.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

            DataStore.getServerConnector().resetPassword(getActivity(), emailAddress, new ServerDelegate<Void>(){
                @Override
                public void onSuccess(Void result) {
                    // No toast once the screen is left.
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), "An email has been sent to "+emailAddress+". Please check your inbox.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(String errorMessage) {
                    // The server's error text is shown directly under the email field.
                    mEmailLayout.setError(errorMessage);
                }
            }, true);
        }
    }




}
