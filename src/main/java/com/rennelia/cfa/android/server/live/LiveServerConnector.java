/*
 * Sends the app's requests to three remote services through Retrofit and reports each result to a
 * ServerDelegate from the callback. createService builds a service proxy from one of three shared
 * static builders. Each public method reads tokens from PrefsUtils, enqueues its call, writes a
 * successful body to the file cache when a last-logged-in username is stored, and then hands the
 * body or a message to its delegate. Refused calls go through error and checkTokensAreOkay, which
 * chain fetchNewToken, login and the replay, and transport failures in fetchNewToken and getVideo
 * go through generate204 first. The instance field replaying is the only state a call shares with
 * its replay.
 */
package com.rennelia.cfa.android.server.live;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.model.VideoItem;
import com.rennelia.cfa.android.model.gsonadapters.AtomTypeAdapter;
import com.rennelia.cfa.android.model.gsonadapters.EventTypeAdapter;
import com.rennelia.cfa.android.model.gsonadapters.VideoItemTypeAdapter;
import com.rennelia.cfa.android.server.interfaces.FitchService;
import com.rennelia.cfa.android.server.interfaces.GoogleService;
import com.rennelia.cfa.android.server.interfaces.PlayBackService;
import com.rennelia.cfa.android.server.interfaces.ServerConnector;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit-backed ServerConnector. Every public call passes an integer id (0 to 13) to callStarted
 * and the same id to callEnded. A 401 or 403 goes to checkTokensAreOkay, which refreshes the app
 * token, logs in again from the stored account and then replays the original call once: a replayed
 * call that is refused again reports the failure to its delegate.
 */
public class LiveServerConnector extends ServerConnector {

    private final static String TAG = LiveServerConnector.class.getSimpleName();

    public static final String TOKEN_TYPE_USER = "token_type_user";

    /**
     * One OkHttpClient.Builder is shared by every service, and createService builds a fresh client
     * from it on each call, so anything added to this builder reaches all three services.
     */
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    /**
     * Built by createService the first time a FitchService is asked for, with the date pattern and
     * the Event and Atom adapters that portal responses need; later calls reuse the same builder.
     */
    private static Retrofit.Builder fitchBuilder;
    /**
     * The base URL comes from the system property cfa.playback.url when it is set, else the
     * default. The lenient Gson with the VideoItem adapter parses getVideo responses.
     */
    private static Retrofit.Builder playbackBuilder =
            new Retrofit.Builder()
                    .baseUrl(System.getProperty("cfa.playback.url", "https://edge.api.brightcove.com/playback/v1/"))
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .registerTypeAdapter(VideoItem.class, new VideoItemTypeAdapter())
                            .setLenient()
                            .create()));

    /**
     * True while a call is sent a second time (a replay after fresh tokens, or a retry after a
     * passed connectivity check). Each call reads it as it starts; one sent a second time is not
     * sent a third.
     */
    private boolean replaying;

    /**
     * Used only for the generate204 connectivity check, which reads the status code and never the
     * body, so a plain Gson is enough. The cfa.connectivity.url system property overrides the base
     * URL.
     */
    private static Retrofit.Builder googleBuilder =
            new Retrofit.Builder()
                    .baseUrl(System.getProperty("cfa.connectivity.url", "https://clients3.google.com/"))
                    .addConverterFactory(GsonConverterFactory.create(new Gson()));

    /**
     * Returns a Retrofit proxy for serviceClass. It picks one of the static builders by class
     * identity, attaches a client built from the shared httpClient, and builds a new Retrofit, so
     * every call yields a new proxy while the builder configuration stays shared. Any class other
     * than the three named ones falls back to fitchBuilder. The context parameter is not read
     * here.
     */
    public static <S> S createService(
            Context context, Class<S> serviceClass) {

        Retrofit.Builder builder;

        if (serviceClass == FitchService.class) {
            // Because of the lazy check, the portal Gson setup runs only once per process, on the
            // first FitchService request.
            if (fitchBuilder == null) {
                fitchBuilder = new Retrofit.Builder()
                        .baseUrl(System.getProperty("cfa.portal.url", "https://portal.example/api/"))
                        .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .setLenient()
                                .registerTypeAdapter(Event.class, new EventTypeAdapter())
                                .registerTypeAdapter(Atom.class, new AtomTypeAdapter())
                                .create()));

            }

            builder = fitchBuilder;
        } else if (serviceClass == PlayBackService.class) {
            builder = playbackBuilder;
        } else if (serviceClass == GoogleService.class) {
            builder = googleBuilder;
        } else {
            builder = fitchBuilder;
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // client() sets the client on the shared builder itself, so the chosen builder keeps that
        // client until the next createService call replaces it.
        builder.client(httpClient.build());
        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);

    }

    /**
     * Sends the username and password as a form post, with the app's OAuth token as a Bearer
     * header. On success it stores the returned user token and the username for later calls and
     * cache paths.
     */
    @Override
    public void login(final Context context, final LoginCredentials credentials, final ServerDelegate<Void> delegate, final boolean showError) {
        // A null context returns before callStarted, so there is no id 0 to end.
        if (context == null) {
            return;
        }

        callStarted(context, 0, showError);

        FitchService service = createService(context, FitchService.class);
        // The Bearer header carries whatever token fetchNewToken last saved in PrefsUtils.
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);

        // Read now, before enqueue, so the callback still knows whether this request is a replay
        // after the caller has reset replaying to false.
        final boolean replay = replaying;
        Call<LoginResponse> call = service.basicLogin(OAUTHToken, "application/x-www-form-urlencoded", credentials.username, credentials.password);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull retrofit2.Response<LoginResponse> response) {

                if (response.isSuccessful()) {
                    // logout, getConceptProgress, updateAtom, updateAtoms, getSchedule, getUser,
                    // getPDFs and getQuestionsForReading all send the user token saved here.
                    String userToken = response.body().user_token;

                    if (userToken != null) {
                        Log.d(TAG, "Saving user token");
                        PrefsUtils.setUserToken(context, userToken);
                        // The data calls check this username before writing their cache files and
                        // pass it to FileUtils.
                        PrefsUtils.setLastUserLoggedInUsername(context, credentials.username);
                        delegate.onSuccess(null);
                    } else {
                        Log.d(TAG, "user token is null");
                        delegate.onFailure("Please try again");
                    }
                } else {
                    try {
                        // Only 500 and 401 with a body are parsed for a server message. If the
                        // parsed body has no error field, the general message is reported.
                        if (response.errorBody() != null && (response.code() == 500 || response.code() == 401)) {
                            final Gson gson = new Gson();
                            ErrorResponseBody errorResponseBody = gson.fromJson(response.errorBody().string(), ErrorResponseBody.class);
                            if (errorResponseBody != null && errorResponseBody.error != null) {
                                delegate.onFailure(errorResponseBody.error);
                                callEnded(0);
                            } else {
                                delegate.onFailure(context.getResources().getString(R.string.incorrect_username_or_password));
                            }
                        } else if (response.code() == 403 && !replay) {
                            // The app token was refused: a fresh one is fetched and these same
                            // credentials are sent once more.
                            fetchNewToken(context, new ServerDelegate<Void>() {
                                @Override
                                public void onSuccess(Void object) {
                                    // Setting the flag before the synchronous login call makes
                                    // that call capture replay as true, so a second 403 falls to
                                    // the general message instead of fetching a token again.
                                    // Resetting it straight after is enough because the flag is
                                    // read only before enqueue.
                                    replaying = true;
                                    login(context, credentials, delegate, showError);
                                    replaying = false;
                                }

                                @Override
                                public void onFailure(String message) {
                                    // A failed token fetch is reported as a connection error, not
                                    // as wrong credentials.
                                    delegate.onFailure(context.getResources().getString(R.string.error_connecting_to_server_please_try_again));
                                }
                            }, showError);

                        } else {
                            // Example: a 404 or a 502 lands here and is shown as a wrong username
                            // or password, and so is a 403 on the replay.
                            delegate.onFailure(context.getResources().getString(R.string.incorrect_username_or_password));
                            callEnded(0);
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        delegate.onFailure(context.getResources().getString(R.string.incorrect_username_or_password));
                    }
                }
                callEnded(0);
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                // Login is not retried after a transport failure; code 0 makes error only write a
                // log line.
                error(context, 0, "login", false);
                delegate.onFailure(context.getResources().getString(R.string.incorrect_username_or_password));
                callEnded(0);
            }
        });
    }

    /**
     * Posts the email address as a form with the app token only; no user token is sent. A 401 or
     * 403 goes through the token refresh like the other calls.
     */
    @Override
    public void resetPassword(final Activity context, final String emailAddress, final ServerDelegate<Void> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 1, showError);

        FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);

        final boolean replay = replaying;
        Call<ResponseBody> call = service.resetPassword(OAUTHToken, "application/x-www-form-urlencoded", emailAddress);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    delegate.onSuccess(null);
                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    // On the first refusal, checkTokensAreOkay replays resetPassword with the same
                    // arguments once a new token and a login succeed. The replay captures replay
                    // as true and cannot come back here. cached is true, but with these codes
                    // error never reaches the snackbar branch.
                    error(context, response.code(), "login", true, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            resetPassword(context, emailAddress, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    try {
                        // Only a 400 body's error field is shown; any other status, or a 400 with
                        // no message, gets the general one.
                        if (response.errorBody() != null) {
                            final Gson gson = new Gson();
                            if (response.code() == 400) {
                                // Example: a 400 body of {} parses with error set to null, so the
                                // general reset message is sent instead.
                                ErrorResponseBody errorResponseBody = gson.fromJson(response.errorBody().string(), ErrorResponseBody.class);
                                delegate.onFailure(errorResponseBody != null && errorResponseBody.error != null ? errorResponseBody.error : "Failed to reset password. Please try again.");
                            } else {
                                delegate.onFailure("Failed to reset password. Please try again.");
                            }
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        delegate.onFailure("Failed to reset password. Please try again.");
                    }
                }
                // This runs after every onResponse branch, including the one that starts a token
                // refresh, so the refresh and the replay run as calls with their own ids.
                callEnded(1);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Transport failures get the connection error string, not the reset-specific
                // message used for HTTP errors.
                error(context, 0, "resetPassword", false);
                callEnded(1);
                delegate.onFailure(context.getResources().getString(R.string.error_connecting_to_server_please_try_again));
            }
        });
    }

    /**
     * Asks the portal to end the session for the stored user token. Nothing is removed from
     * PrefsUtils here.
     */
    @Override
    public void logout(Activity context, final ServerDelegate<Void> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 2, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        String userToken = PrefsUtils.getUserToken(context);

        final boolean replay = replaying;
        Call<ResponseBody> call = service.logout(OAUTHToken, userToken);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    delegate.onSuccess(null);

                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            logout(context, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    // Example: a 500 gives "logout failed with error code: 500", and a 401 on a
                    // replay gives the same message ending in 401.
                    delegate.onFailure("logout failed with error code: " + response.code());
                }
                callEnded(2);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                error(context, 0, "logout", false);
                // The delegate gets an empty message, with no detail of the transport failure.
                delegate.onFailure("");
                callEnded(2);
            }
        });
    }

    /**
     * Fetches progress for one concept, addressed by course, topic, study session, reading and
     * concept ids. It caches the result as JSON for the last user and then returns it.
     */
    @Override
    public void getConceptProgress(final Activity context, final String courseId,
                                   final String topicId, final String studySessionId,
                                   final String readingId, final String conceptId,
                                   final ServerDelegate<ConceptProgress> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 3, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);
        final boolean replay = replaying;
        Call<ConceptProgress> call = service.getConceptProgress(OAUTHToken, userToken, courseId, topicId, studySessionId, readingId, conceptId);

        call.enqueue(new Callback<ConceptProgress>() {
            @Override
            public void onResponse(@NonNull Call<ConceptProgress> call, @NonNull retrofit2.Response<ConceptProgress> response) {
                if (response.isSuccessful()) {

                    // Every caching branch has the same guard: when no username is stored, the
                    // body is still delivered but nothing is written.
                    if (PrefsUtils.getLastUserLoggedInUsername(context) != null) {
                        // Serialised through the same AtomTypeAdapter that the portal Gson uses to
                        // read atoms, so atoms are written with the same adapter that parsed them.
                        final String conceptProgressJson = new GsonBuilder().registerTypeAdapter(Atom.class,
                                new AtomTypeAdapter()).setLenient().create().toJson(response.body());
                        // FileUtils receives the last username plus all five ids to place the
                        // file.
                        FileUtils.cacheConceptProgress(context, conceptProgressJson, PrefsUtils.getLastUserLoggedInUsername(context), courseId, topicId, studySessionId, readingId, conceptId);
                    }

                    delegate.onSuccess(response.body());

                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    // Only the Callable matters on this path. methodType is logged only for codes
                    // other than 401 and 403, so the "logout" label passed here is never printed.
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getConceptProgress(context, courseId, topicId, studySessionId, readingId, conceptId, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to load concept with code: " + response.code());
                }
                callEnded(3);
            }

            @Override
            public void onFailure(@NonNull Call<ConceptProgress> call, @NonNull Throwable t) {
                error(context, 0, "getConceptProgress", false);
                delegate.onFailure("");
                callEnded(3);
            }
        });
    }

    /**
     * Sends one atom's new integer status and type for the atom at the given path. On success the
     * delegate receives atomId instead of the response body.
     */
    @Override
    public void updateAtom(final Context context, final String courseId, final String topicId, final String studySessionId, final String readingId,
                           final String conceptId, final String atomId, final int status, final String type, final ServerDelegate<String> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 4, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);

        final boolean replay = replaying;
        Call<ResponseBody> call = service.updateAtom(OAUTHToken, userToken, courseId, topicId, studySessionId, readingId, conceptId, atomId, status, type);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    delegate.onSuccess(atomId);

                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            updateAtom(context, courseId, topicId, studySessionId, readingId,
                                    conceptId, atomId, status, type, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to update atom with code: " + response.code());
                }
                callEnded(4);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                error(context, 0, "updateAtom", false);
                callEnded(4);
                // The throwable's message is used when there is one, else the literal "no
                // message", so the delegate never gets null here.
                delegate.onFailure(t.getMessage() != null ? t.getMessage() : "no message");
            }
        });

    }

    /**
     * Sends a batch of atom updates for one course in a single request. The list is serialised to
     * a JSON array and posted as the body, with only courseId among the call arguments.
     */
    @Override
    public void updateAtoms(final Context context, final String courseId, final List<AtomUpdater.AtomDetails> atomDetailsList,
                            final ServerDelegate<Void> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 5, showError);

        final FitchService service = createService(context, FitchService.class);

        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);

        MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");
        // Written with plain Gson and no Atom adapter. Example: an empty list becomes the body []
        // and is still sent.
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, new Gson().toJson(atomDetailsList));

        final boolean replay = replaying;
        Call<ResponseBody> call = service.updateAtoms(OAUTHToken, userToken, "application/json", courseId, requestBody);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    delegate.onSuccess(null);
                    if (response.body().toString() != null) {
                        Log.d(TAG, response.body().toString());
                    }
                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            updateAtoms(context, courseId, atomDetailsList, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to update atom with code: " + response.code());
                }
                callEnded(5);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                error(context, 0, "updateAtoms", false);
                callEnded(5);
                delegate.onFailure(t.getMessage() != null ? t.getMessage() : "no message");
            }
        });
    }

    /**
     * Loads the course schedule, sorts its events by start date, caches the sorted copy for the
     * last user and returns it.
     */
    @Override
    public void getSchedule(final Activity context, final String courseId, final ServerDelegate<Schedule> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 6, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);

        final boolean replay = replaying;
        Call<Schedule> call = service.getSchedule(OAUTHToken, userToken, courseId);
        call.enqueue(new Callback<Schedule>() {
            @Override
            public void onResponse(@NonNull Call<Schedule> call, @NonNull Response<Schedule> response) {
                if (response.isSuccessful()) {
                    Schedule schedule = response.body();
                    // Sorting before both the cache write and the delegate means the file and the
                    // caller see events in the same order.
                    schedule.sortByStartDate();
                    if (PrefsUtils.getLastUserLoggedInUsername(context) != null) {
                        final String scheduleJson = new GsonBuilder()
                                .registerTypeAdapter(Event.class,
                                        new EventTypeAdapter()).create().toJson(schedule);
                        FileUtils.cacheJson(context, scheduleJson, FileUtils.ModelType.SCHEDULE, PrefsUtils.getLastUserLoggedInUsername(context));
                    }

                    delegate.onSuccess(schedule);


                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getSchedule(context, courseId, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to get schedule with code: " + response.code());
                }
                callEnded(6);
            }

            @Override
            public void onFailure(@NonNull Call<Schedule> call, @NonNull Throwable t) {
                // cached is true, but the four-argument overload passes no method and showDialog
                // false, so no retry snackbar appears and the failure is only logged.
                error(context, 0, "getSchedule", true);
                delegate.onFailure("");
                callEnded(6);
            }
        });
    }

    /**
     * Loads the profile for the stored user token, caches it with plain Gson under the USER model
     * type and returns it.
     */
    @Override
    public void getUser(final Activity context, final ServerDelegate<User> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 7, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);

        final boolean replay = replaying;
        Call<User> call = service.getUser(OAUTHToken, userToken);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                if (response.isSuccessful()) {
                    if (PrefsUtils.getLastUserLoggedInUsername(context) != null) {
                        final String userJson = new Gson().toJson(response.body());
                        FileUtils.cacheJson(context, userJson, FileUtils.ModelType.USER, PrefsUtils.getLastUserLoggedInUsername(context));
                    }
                    delegate.onSuccess(response.body());

                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getUser(context, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to get user with code: " + response.code());
                }
                callEnded(7);
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                error(context, 0, "getUser", true);
                delegate.onFailure("");
                callEnded(7);
            }
        });
    }

    /**
     * Lists the PDFs for one reading, addressed by course, topic, study session and reading ids,
     * through the service's getDownloads call, and caches the list for the last user.
     */
    @Override
    public void getPDFs(final Activity context, final String courseId, final String topicId,
                        final String studySessionId, final String readingId,
                        final ServerDelegate<List<PDF>> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 8, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);

        final boolean replay = replaying;
        Call<List<PDF>> call = service.getDownloads(OAUTHToken, userToken, courseId, topicId, studySessionId, readingId);
        call.enqueue(new Callback<List<PDF>>() {
            @Override
            public void onResponse(@NonNull Call<List<PDF>> call, @NonNull Response<List<PDF>> response) {
                if (response.isSuccessful()) {
                    if (PrefsUtils.getLastUserLoggedInUsername(context) != null) {
                        final String pdfsJson = new GsonBuilder().setLenient().create().toJson(response.body());
                        FileUtils.cachePDFs(context, pdfsJson, PrefsUtils.getLastUserLoggedInUsername(context), courseId, topicId, studySessionId, readingId);
                    }

                    delegate.onSuccess(response.body());


                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getPDFs(context, courseId, topicId, studySessionId, readingId, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to get PDFs with code: " + response.code());
                }
                callEnded(8);
            }

            @Override
            public void onFailure(@NonNull Call<List<PDF>> call, @NonNull Throwable t) {
                error(context, 0, "getPDFs", true);
                delegate.onFailure("");
                callEnded(8);
            }
        });
    }

    /**
     * Loads the question set for one reading and caches it under the last username and the four
     * ids before returning it.
     */
    @Override
    public void getQuestionsForReading(final Activity context, final String courseId,
                                       final String topicId, final String studySessionId,
                                       final String readingId,
                                       final ServerDelegate<Questions> delegate, final boolean showError) {

        if (context == null) {
            return;
        }

        callStarted(context, 9, showError);
        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);
        final String userToken = PrefsUtils.getUserToken(context);

        final boolean replay = replaying;
        Call<Questions> call = service.getQuestionsForReading(OAUTHToken, userToken, courseId, topicId, studySessionId, readingId);
        call.enqueue(new Callback<Questions>() {
            @Override
            public void onResponse(@NonNull Call<Questions> call, @NonNull Response<Questions> response) {
                if (response.isSuccessful()) {

                    if (PrefsUtils.getLastUserLoggedInUsername(context) != null) {
                        final String questionsJson = new GsonBuilder().create().toJson(response.body());
                        FileUtils.cacheQuestions(context, questionsJson, PrefsUtils.getLastUserLoggedInUsername(context), courseId, topicId, studySessionId, readingId);
                    }

                    delegate.onSuccess(response.body());

                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getQuestionsForReading(context, courseId, topicId, studySessionId, readingId, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    delegate.onFailure("failed to get questions with code: " + response.code());
                }
                callEnded(9);
            }

            @Override
            public void onFailure(@NonNull Call<Questions> call, @NonNull Throwable t) {
                error(context, 0, "getQuestionsForReading", false);
                delegate.onFailure("");
                callEnded(9);
            }
        });

    }

    /**
     * Loads a whole course. Unlike the other data calls it sends only the app token, with no user
     * token, and on a transport failure it passes the throwable's message, which may be null, to
     * the delegate.
     */
    @Override
    public void getCourseForId(final Activity context, final String courseId, final ServerDelegate<Course> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 10, showError);

        final FitchService service = createService(context, FitchService.class);
        final String OAUTHToken = "Bearer " + PrefsUtils.getOAUTHToken(context);

        final boolean replay = replaying;
        Call<Course> call = service.getCourseForId(OAUTHToken, courseId);
        call.enqueue(new Callback<Course>() {
            @Override
            public void onResponse(@NonNull Call<Course> call, @NonNull Response<Course> response) {
                if (response.isSuccessful()) {
                    // The Course is read only inside this branch, so without a stored username
                    // nothing is serialised.
                    if (PrefsUtils.getLastUserLoggedInUsername(context) != null) {
                        Course course = response.body();

                        final String courseJson = new GsonBuilder().registerTypeAdapter(Atom.class,
                                new AtomTypeAdapter()).create().toJson(course);
                        FileUtils.cacheJson(context, courseJson, FileUtils.ModelType.COURSE, PrefsUtils.getLastUserLoggedInUsername(context));
                    }

                    delegate.onSuccess(response.body());

                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    error(context, response.code(), "logout", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getCourseForId(context, courseId, delegate, showError);
                            return null;
                        }
                    }, showError);

                } else {
                    // Example: courseId "abc" with a 404 gives "failed to get course for ID: abc
                    // with response code: 404".
                    delegate.onFailure("failed to get course for ID: " + courseId + " with response code: " + response.code());
                }
                callEnded(10);
            }

            @Override
            public void onFailure(@NonNull Call<Course> call, @NonNull Throwable t) {
                error(context, 0, "getCourseForId", true);
                delegate.onFailure(t.getMessage());
                callEnded(10);
            }
        });
    }

    /**
     * Requests an app-level token with the client-credentials grant, using the id and secret from
     * getClientID and getClientSecret, and saves access_token to PrefsUtils for every Bearer
     * header after it. delegate may be null, and each use of it is checked.
     */
    @Override
    public void fetchNewToken(final Context context, final ServerDelegate<Void> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 11, showError);

        FitchService service = createService(context, FitchService.class);
        final String grantType = "client_credentials";
        final String clientID = getClientID(context);
        final String clientSecret = getClientSecret(context);

        // A retry sent after the connectivity check captures true here, so its own transport
        // failure reports failure instead of checking and retrying again.
        final boolean replay = replaying;
        Call<AccessToken> call = service.oAuthToken(grantType, clientID, clientSecret);
        call.enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(@NonNull Call<AccessToken> call, @NonNull retrofit2.Response<AccessToken> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "response successful for fetchNewToken");
                    String accessToken = response.body().access_token;
                    // If the body has no access_token, the stored token stays as it was and
                    // neither delegate method runs.
                    if (accessToken != null) {
                        PrefsUtils.setOAUTHToken(context, accessToken);
                        if (delegate != null) {
                            delegate.onSuccess(null);
                        }
                    }
                } else {
                    // Non-2xx codes are not retried; the code is logged and the delegate gets an
                    // empty message.
                    Log.d(TAG, response.code() + ": response not successful");
                    if (delegate != null) {
                        delegate.onFailure("");
                    }
                }
                callEnded(11);
            }

            @Override
            public void onFailure(@NonNull Call<AccessToken> call, @NonNull Throwable t) {
                error(context, 0, "fetchNewToken", false);
                // After a transport failure, a connectivity check decides the next step. If it
                // passes, the token request is sent once more with the same delegate; if it fails,
                // or that second request fails too, the failure goes to the delegate.
                generate204(context, new ServerDelegate<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        if (replay) {
                            onFailure("");
                        } else {
                            replaying = true;
                            fetchNewToken(context, delegate, showError);
                            replaying = false;
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if (delegate != null) {
                            delegate.onFailure(message);
                        }
                    }
                }, showError);
                // This runs right after the check is enqueued. Its result arrives in a later
                // callback, so any retry's callStarted(11) follows this callEnded(11).
                callEnded(11);
            }
        });
    }

    /**
     * Fetches a video's playback data by id from the playback service. No portal tokens are read
     * here, yet a 401 or 403 still goes through the portal refresh and replay, and a transport
     * failure gets one retry after a connectivity check.
     */
    @Override
    public void getVideo(final Activity context, final String videoId,
                         final ServerDelegate<VideoItem> delegate, final boolean showError) {
        if (context == null) {
            return;
        }

        callStarted(context, 12, showError);

        PlayBackService playBackService = createService(context, PlayBackService.class);

        final boolean replay = replaying;
        Call<VideoItem> call = playBackService.getVideoForAccount(videoId);
        call.enqueue(new Callback<VideoItem>() {
            @Override
            public void onResponse(@NonNull Call<VideoItem> call, @NonNull Response<VideoItem> response) {
                if (response.isSuccessful()) {
                    delegate.onSuccess(response.body());
                } else if ((response.code() == 401 || response.code() == 403) && !replay) {
                    // Only 401 and 403 trigger a token refresh and replay; other codes, and a
                    // replay refused again, are reported to the delegate.
                    error(context, response.code(), "getVideo", false, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Trace: a 401 with replay false reaches error, which runs
                            // checkTokensAreOkay. That runs fetchNewToken, then login, then this
                            // Callable with replaying true. The new request captures replay as
                            // true, so a second 401 reaches the last branch as "failed to get
                            // video with code: 401".
                            getVideo(context, videoId, delegate, showError);
                            return null;
                        }
                    }, showError);
                } else {
                    delegate.onFailure("failed to get video with code: " + response.code());
                }
                callEnded(12);
            }

            @Override
            public void onFailure(@NonNull Call<VideoItem> call, @NonNull Throwable t) {
                error(context, 0, "getVideo", false);
                // Retried once, and only when the connectivity check passes, so an offline device
                // or a second failure reports failure instead of repeating the request.
                generate204(context, new ServerDelegate<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        if (replay) {
                            onFailure("");
                        } else {
                            replaying = true;
                            getVideo(context, videoId, delegate, showError);
                            replaying = false;
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        // Reached both when the check fails and when a retry fails again, through
                        // onFailure("") above. Either way the message is empty, because
                        // generate204 always sends an empty string.
                        delegate.onFailure(message);
                    }
                }, showError);
                callEnded(12);
            }
        });

    }

    /**
     * Shortcut for the transport-failure handlers. With no method and showDialog false, the
     * snackbar branch never runs from here, so cached has no visible effect and only the log line
     * is written.
     */
    private void error(Context context, int code, String methodType, boolean cached) {
        error(context, code, methodType, cached, null, false);
    }

    /**
     * For 401 and 403, refreshes the tokens and replays the method when one is given; callers do
     * not come here for a replay that is refused again. Otherwise it
     * logs, and shows a retry snackbar only if cached and showDialog are both true and the context
     * is an Activity, since the snackbar needs a view to attach to.
     */
    private void error(final Context context, final int code, final String methodType, final boolean cached, final Callable<Void> method, final boolean showDialog) {
        // Codes 401 and 403 skip the log and the snackbar. A null method still refreshes the token
        // and logs in again; it simply replays nothing.
        if (code == 401 || code == 403) {
            checkTokensAreOkay(context, method, showDialog);
        } else {
            Log.d(TAG, code + " : " + methodType);
            // The snackbar needs an Activity's content view to attach to, and it is offered only
            // to callers that pass both cached and showDialog as true.
            if (cached && showDialog && context instanceof Activity) {
                Activity activity = (Activity) context;

                final Snackbar retry = Snackbar.make(activity.findViewById(android.R.id.content), context.getString(R.string.error_no_response_from_server), Snackbar.LENGTH_LONG);
                retry.setAction(activity.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (method != null) {
                            // A tap first runs the connectivity check and calls the method only on
                            // a 204. If the check fails, the tap does nothing.
                            generate204(context, new ServerDelegate<Void>() {
                                @Override
                                public void onSuccess(Void object) {
                                    try {
                                        method.call();
                                    } catch (Exception ex) {
                                        // let's not worry about this exception for now
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            }, showDialog);
                        }
                    }
                });

                retry.setActionTextColor(activity.getResources().getColor(R.color.dark_sky_blue));
                retry.show();
            }

        }
    }


    /**
     * Connectivity probe: only a response with status exactly 204 counts as online. Example: a 200
     * carrying any page, or a 301, goes to onFailure just like a transport error, and every
     * failure message is empty.
     */
    @Override
    public void generate204(Context context, final ServerDelegate<Void> delegate, boolean showError) {

        callStarted(context, 13, showError);

        GoogleService googleService = createService(context, GoogleService.class);

        Call<ResponseBody> call = googleService.generate204();
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (response.code() == 204) {
                    delegate.onSuccess(null);
                } else {
                    delegate.onFailure("");
                }
                callEnded(13);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                delegate.onFailure("");
                callEnded(13);
            }
        });
    }

    /**
     * Recovers from a refused call in three chained steps: fetch a new app token, log in again
     * with the first account of the app's account type and its stored password, then call method
     * with replaying true. Each step starts only inside the previous step's onSuccess. A failure
     * at any step ends the chain with at most a log line, and the original caller's delegate is
     * not called from here.
     */
    @SuppressWarnings("MissingPermission")
    public void checkTokensAreOkay(final Context context, final Callable<Void> method, final boolean showError) {
        fetchNewToken(context, new ServerDelegate<Void>() {

            @Override
            public void onSuccess(Void object) {
                Account acc = null;
                try {
                    // Only the first matching account is used; when there are several, the order
                    // that AccountManager returns decides which one. A SecurityException leaves
                    // acc null.
                    Account accounts[] = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
                    if (accounts.length > 0) {
                        acc = accounts[0];
                    }
                } catch (SecurityException se) {
                    se.printStackTrace();
                }

                if (acc != null) {
                    LoginCredentials credentials = new LoginCredentials();
                    credentials.username = acc.name;
                    // getPassword can return null when no password is stored for the account. That
                    // case is only logged, and the chain stops there.
                    credentials.password = AccountManager.get(context).getPassword(acc);

                    if (credentials.password == null) {
                        Log.d(TAG, "credentials password is null (account does not exist)");
                    } else {

                        //now there should be good username, password and api token

                        login(context, credentials, new ServerDelegate<Void>() {
                            @Override
                            public void onSuccess(Void object) {
                                if (method != null) {
                                    try {
                                        // Setting the flag before method.call makes the replayed
                                        // request capture true, so a second 401 or 403 goes to its
                                        // delegate instead of refreshing again. The reset comes
                                        // after the catch, so an exception from the call does not
                                        // leave the flag set.
                                        replaying = true;
                                        method.call();
                                    } catch (Exception ex) {
                                        // let's not worry about this exception for now
                                    }
                                    replaying = false;
                                }
                            }

                            @Override
                            public void onFailure(String message) {

                            }
                        }, showError);
                    }

                } else {
                    Log.d(TAG, "lastLoggedInUsername does not exist");
                }

            }

            @Override
            public void onFailure(String message) {
            }
        }, showError);
    }

    /**
     * Shape of the JSON error body that login and resetPassword read. Gson fills error from a
     * top-level "error" field and leaves it null when that field is absent.
     */
    public static final class ErrorResponseBody {
        public String error;
    }
}
