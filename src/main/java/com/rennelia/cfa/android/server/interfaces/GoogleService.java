package com.rennelia.cfa.android.server.interfaces;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Connectivity check: only a 204 answer counts as online.
 */
public interface GoogleService {

    @GET("generate_204")
    Call<ResponseBody> generate204();
}
