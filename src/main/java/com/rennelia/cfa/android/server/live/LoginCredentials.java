/*
 * Plain holder for the username and password sent to a login call.
 */
package com.rennelia.cfa.android.server.live;

public class LoginCredentials {
    public String username;
    public String password;
}
