/*
 * Login reply read by Gson: a new-user flag and the user token.
 */
package com.rennelia.cfa.android.server.live;

import com.google.gson.annotations.Expose;

public class LoginResponse {
    @Expose
    public boolean new_user;
    @Expose
    public String user_token;
}
