package com.rennelia.cfa.android.server.live;

import com.google.gson.annotations.Expose;

/**
 * Body of the OAuth token response. Only the access token is read; any other field of the
 * response is ignored.
 */
public class AccessToken {
    @Expose
    public String access_token;
}
