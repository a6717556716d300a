package com.rennelia.cfa.android.server.interfaces;

import com.rennelia.cfa.android.model.VideoItem;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Video playback API: metadata of a video by its reference id (the atom's module id).
 */
public interface PlayBackService {

    @GET("videos/ref:{videoId}")
    Call<VideoItem> getVideoForAccount(@Path("videoId") String videoId);
}
