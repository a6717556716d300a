/*
 * Declares the Retrofit endpoints of the portal API. Each method returns a Call, which the caller
 * enqueues or executes. oAuthToken comes first: it exchanges the client id and secret for the app
 * token that every other call sends as Authorization. basicLogin and resetPassword send only that
 * app token. Most calls that act for a signed-in user also pass the user token, but getCourseForId
 * does not. Paths are relative to the Retrofit base URL, and the reading endpoints share the
 * READING prefix, whose placeholders are filled from their @Path arguments.
 */
package com.rennelia.cfa.android.server.interfaces;

import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.live.AccessToken;
import com.rennelia.cfa.android.server.live.LoginResponse;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Portal API. "Authorization" carries the app token as Bearer, "User-Token" the user's token.
 */
public interface FitchService {

    /**
     * Ends in a slash so that each suffix joins as a further path segment. For example, courseId
     * 7, topicId 2, studySessionId 3 and readingId 9 with "downloads" give
     * courses/7/topics/2/study_sessions/3/readings/9/downloads.
     */
    String READING = "courses/{courseId}/topics/{topicId}/study_sessions/{studySessionId}/readings/{readingId}/";

    @FormUrlEncoded
    @POST("oauth/token")
    Call<AccessToken> oAuthToken(@Field("grant_type") String grantType, @Field("client_id") String clientId,
                                 @Field("client_secret") String clientSecret);

    /**
     * Sends only the app token, since no user token exists before login. The Content-Type header
     * is passed in by the caller.
     */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> basicLogin(@Header("Authorization") String authorization, @Header("Content-Type") String contentType,
                                   @Field("username") String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("password/reset")
    Call<ResponseBody> resetPassword(@Header("Authorization") String authorization, @Header("Content-Type") String contentType,
                                     @Field("email") String emailAddress);

    /**
     * Sends no body, only the two tokens.
     */
    @POST("logout")
    Call<ResponseBody> logout(@Header("Authorization") String authorization, @Header("User-Token") String userToken);

    @GET("user")
    Call<User> getUser(@Header("Authorization") String authorization, @Header("User-Token") String userToken);

    /**
     * Fetches data without the User-Token header.
     */
    @GET("courses/{courseId}")
    Call<Course> getCourseForId(@Header("Authorization") String authorization, @Path("courseId") String courseId);

    @GET("courses/{courseId}/schedule")
    Call<Schedule> getSchedule(@Header("Authorization") String authorization, @Header("User-Token") String userToken,
                               @Path("courseId") String courseId);

    /**
     * The response is a JSON array, parsed into a list of PDF.
     */
    @GET(READING + "downloads")
    Call<List<PDF>> getDownloads(@Header("Authorization") String authorization, @Header("User-Token") String userToken,
                                 @Path("courseId") String courseId, @Path("topicId") String topicId,
                                 @Path("studySessionId") String studySessionId, @Path("readingId") String readingId);

    @GET(READING + "questions")
    Call<Questions> getQuestionsForReading(@Header("Authorization") String authorization, @Header("User-Token") String userToken,
                                           @Path("courseId") String courseId, @Path("topicId") String topicId,
                                           @Path("studySessionId") String studySessionId, @Path("readingId") String readingId);

    /**
     * Adds the concept as one more segment after the reading path.
     */
    @GET(READING + "concepts/{conceptId}/progress")
    Call<ConceptProgress> getConceptProgress(@Header("Authorization") String authorization, @Header("User-Token") String userToken,
                                             @Path("courseId") String courseId, @Path("topicId") String topicId,
                                             @Path("studySessionId") String studySessionId, @Path("readingId") String readingId,
                                             @Path("conceptId") String conceptId);

    /**
     * status and type go in the form body, and the int status is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST(READING + "concepts/{conceptId}/atoms/{atomId}")
    Call<ResponseBody> updateAtom(@Header("Authorization") String authorization, @Header("User-Token") String userToken,
                                  @Path("courseId") String courseId, @Path("topicId") String topicId,
                                  @Path("studySessionId") String studySessionId, @Path("readingId") String readingId,
                                  @Path("conceptId") String conceptId, @Path("atomId") String atomId,
                                  @Field("status") int status, @Field("type") String type);

    /**
     * Sends a prebuilt RequestBody as it is, so the caller builds its content and passes the
     * matching Content-Type. One request covers many atoms of a course, where updateAtom sends one
     * atom per call.
     */
    @POST("courses/{courseId}/atoms")
    Call<ResponseBody> updateAtoms(@Header("Authorization") String authorization, @Header("User-Token") String userToken,
                                   @Header("Content-Type") String contentType, @Path("courseId") String courseId,
                                   @Body RequestBody atoms);
}
