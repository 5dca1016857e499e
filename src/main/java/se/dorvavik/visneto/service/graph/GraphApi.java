/*
 * Wraps the Graph token and REST endpoints in asynchronous calls that report back through a
 * GraphApiCallback. The constructor builds two Retrofit clients, one for form-encoded token
 * requests and one for JSON API calls, each on its own OkHttp client with the app's TLS trust
 * setup. Callers first get a GraphToken by authorization code or by app credentials, and keep it
 * current with refreshToken. Every other method that takes a token fails at once on a null or
 * expired one, before any request is made. Results never come back as return values, only through
 * the callback once Retrofit finishes the call.
 */
package se.dorvavik.visneto.service.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.github.nkzawa.socketio.client.Url;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.UnifiedTrustManager;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.network.TlsSocketFactoryCompat;

public class GraphApi {

    public static final String LOGIN_BASE_URL = "https://login.microsoftonline.com";
    public static final String API_BASE_URL = "https://graph.microsoft.com";
    public static final String GRANT_TYPE_AUTH_CODE = "authorization_code";
    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    public static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";

    // The localhost url as a return URL.
    public static final String REDIRECT_URI = "http://localhost:8000";

    /**
     * Upper bound on each calendarview window in getEvents. A longer interval is split into
     * back-to-back windows of this many days, and the last window may be shorter.
     */
    public static final int INTERVAL_MAX_LENGTH = 7; // in days

    /**
     * Bound to the API base URL from Configuration and used for every call that carries a bearer
     * token.
     */
    private final GraphApiClient apiClient;
    /**
     * Bound to the login base URL from Configuration and used only for token requests.
     */
    private final GraphAuthClient authClient;

    /**
     * Read once in the constructor, so a later change to the preference only affects a newly built
     * GraphApi. In the shown code it only chooses how refreshToken gets a new token.
     */
    private final boolean isAdvancedLogin;
    private final String clientId;
    private final String clientSecret;
    private final String clientScope;
    /**
     * Tenant path segment for client-credentials token requests, derived from the username in the
     * constructor.
     */
    private final String tenant;

    /**
     * The username must be non-null because it is split right away. Each Retrofit client takes its
     * base URL from Configuration, and its OkHttp client gets a hostname verifier built for that
     * same URL.
     */
    public GraphApi(Context context, String clientId, String clientSecret, String username, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientScope = scope;

        // Set preferences if we should use the advanced token acquirement system or not
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isAdvancedLogin = prefs.getBoolean("graph_advanced_identification_app", false);

        // Get username as account/tenant for advanced retrieval token acquired with client_credentials
        String[] accountWithTenant = username.split("@");
        // Java's split drops trailing empty parts, so a name with exactly one @ and text after it,
        // such as "a@b", gives tenant "b". "a@" gives one part and "a@b@c" gives three, and both
        // fall back to "common".
        tenant = accountWithTenant.length == 2 ? accountWithTenant[1] : "common";

        // Gson parses the token endpoint's JSON answer into GraphToken.
        authClient = new Retrofit.Builder()
                .baseUrl(Configuration.getGraphLoginUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(createOkHttpClient(context, Configuration.getGraphLoginUrl()))
                .build()
                .create(GraphAuthClient.class);

        apiClient = new Retrofit.Builder()
                .baseUrl(Configuration.getGraphApiUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(createOkHttpClient(context, Configuration.getGraphApiUrl()))
                .build()
                .create(GraphApiClient.class);
    }

    /**
     * Builds a client that uses the trust managers from Util for TLS and checks hostnames against
     * the host parsed from baseUrl. Any exception while building them is swallowed, and the caller
     * gets a default OkHttp client instead, with no sign that this happened.
     */
    private OkHttpClient createOkHttpClient(Context context, String baseUrl) {
        try {
            UnifiedTrustManager trustManager = Util.createTrustManagers(context);
            TlsSocketFactoryCompat socketFactoryCompat = new TlsSocketFactoryCompat(trustManager.toArray());

            return new OkHttpClient.Builder()
                    .sslSocketFactory(socketFactoryCompat, trustManager)
                    .hostnameVerifier(Util.createHostNameVerifier(Url.parse(baseUrl)))
                    .build();
        }
        catch(Exception ex) {
            // Fall back to a default client
        }

        // Reached only when the custom TLS setup threw.
        return new OkHttpClient.Builder().build();
    }

    /**
     * Exchanges an authorization code on the "common" endpoint. The redirect must equal
     * REDIRECT_URI. Retrofit delivers HTTP error statuses to onResponse, where they are reported
     * as failures.
     */
    public void getTokenByCode(GraphCode graphCode, GraphApiCallback callback) {
        // The code comes from graphCode.toString(), and the scope and client secret given to the
        // constructor go into the same form.
        authClient
            .getGraphToken(
                GRANT_TYPE_AUTH_CODE,
                clientId,
                clientSecret,
                clientScope,
                graphCode.toString(),
                REDIRECT_URI)
            .enqueue(new Callback<GraphToken>() {
                @Override
                public void onResponse(@NonNull Call<GraphToken> call, @NonNull Response<GraphToken> response) {
                    // A non-2xx status has already been reported by failed, so returning here
                    // keeps onSuccess from also firing.
                    if (failed(response, "Failed to get token by code", callback)) {
                        return;
                    }
                    GraphToken graphToken = response.body();
                    callback.onSuccess(graphToken);
                }

                @Override
                public void onFailure(@NonNull Call<GraphToken> call, @NonNull Throwable t) {
                    callback.onFailure("Failed to get token by code", new Exception(t));
                }
            });
    }

    /**
     * Requests an app-only token with the client-credentials grant. It uses the tenant derived in
     * the constructor and the Graph resource's .default scope, not the scope passed to the
     * constructor. Error statuses are reported through failed, just as for the code exchange.
     */
    public void getTokenByAppId(String username, GraphApiCallback callback) {
        authClient
            .getGraphTokenByAppId(
                GRANT_TYPE_CLIENT_CREDENTIALS,
                clientId,
                clientSecret,
                tenant,
                "https://graph.microsoft.com/.default")
            .enqueue(new Callback<GraphToken>() {
                @Override
                public void onResponse(@NonNull Call<GraphToken> call, @NonNull Response<GraphToken> response) {
                    if (failed(response, "Failed to get token by code", callback)) {
                        return;
                    }
                    GraphToken graphToken = response.body();
                    callback.onSuccess(graphToken);
                }

                @Override
                public void onFailure(@NonNull Call<GraphToken> call, @NonNull Throwable t) {
                    callback.onFailure("Failed to get token by code", new Exception(t));
                }
            });
    }

    /**
     * Calls onSuccess with the same token object, and makes no request, while it is not expired.
     * Otherwise it fetches a new token and passes that on. Callers must store the token they
     * receive, because the old object is left untouched.
     */
    public void refreshToken(GraphToken graphToken, GraphApiCallback callback) {

        if (graphToken == null) {
            callback.onFailure("No token available", new Exception("No token available"));
            return;
        }

        if (!graphToken.isExpired()) {
            callback.onSuccess(graphToken);
            return;
        }

        Call<GraphToken> refreshCall;

        // Advanced login has no refresh token to use, so it simply requests a fresh
        // client-credentials token for the tenant.
        if (isAdvancedLogin) {
            // Create a new token
            refreshCall = authClient.getGraphTokenByAppId(
                    GRANT_TYPE_CLIENT_CREDENTIALS,
                    clientId,
                    clientSecret,
                    tenant,
                    "https://graph.microsoft.com/.default");
        }
        else {
            // Conventional token, use the refresh with expired one
            refreshCall = authClient.refreshGraphToken(
                REFRESH_TOKEN_GRANT_TYPE,
                clientId,
                clientSecret,
                clientScope,
                graphToken.getRefreshToken(),
                REDIRECT_URI);
        }

        refreshCall.enqueue(new Callback<GraphToken>() {
            @Override
            public void onResponse(@NonNull Call<GraphToken> call, @NonNull Response<GraphToken> response) {
                // Only a null body counts as failure here, without a status check. Retrofit leaves
                // the body null for a non-2xx status, so error answers also end up in the failure
                // branch.
                GraphToken refreshedToken = response.body();
                if (refreshedToken == null) {
                    callback.onFailure("Failed to Refresh token", new Exception());
                } else {
                    callback.onSuccess(refreshedToken);
                }
            }

            @Override
            public void onFailure(@NonNull Call<GraphToken> call, @NonNull Throwable t) {
                callback.onFailure("Failed to Refresh token", new Exception(t));
            }
        });
    }

    /**
     * Asks the API for rooms and passes the parsed GraphCalendars body to onSuccess as received.
     * Only a transport error reaches onFailure.
     */
    public void getCalendars(GraphToken graphToken, GraphApiCallback callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        // The Authorization header value must include the Bearer prefix, because GraphApiClient
        // sends it verbatim.
        String accessToken = "Bearer " + graphToken.getAccessToken();

        apiClient.getGraphCalendars(accessToken).enqueue(new Callback<GraphCalendars>() {
            @Override
            public void onResponse(@NonNull Call<GraphCalendars> call, @NonNull Response<GraphCalendars> response) {
                GraphCalendars graphCalendars = response.body();
                callback.onSuccess(graphCalendars);
            }

            @Override
            public void onFailure(@NonNull Call<GraphCalendars> call, @NonNull Throwable t) {
                callback.onFailure("Failed to get calendars", new Exception(t));
            }
        });
    }

    /**
     * Fetches events one window at a time, in sequence, and calls onSuccess once with every
     * window's events merged. For an interval whose start equals its end, the first window already
     * ends at the interval end, so a single request is made.
     */
    public void getEvents(GraphToken graphToken, String calendarId, Interval interval, GraphApiCallback callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        // Request the interval in chunks of at most INTERVAL_MAX_LENGTH days.
        DateTime innerEnd = interval.getStart().plusDays(INTERVAL_MAX_LENGTH).isAfter(interval.getEnd()) ? interval.getEnd() : interval.getStart().plusDays(INTERVAL_MAX_LENGTH);

        // A single accumulator is shared by every chunk request in this chain, and each response's
        // events are added in request order.
        GraphEvents finalEvents = new GraphEvents(new ArrayList<>());
        String authorizationHeader = "Bearer " + graphToken.getAccessToken();


        enqueueEventsCall(calendarId, interval.getStart(), innerEnd, interval.getEnd(), finalEvents, callback, authorizationHeader);
    }

    /**
     * Requests one window and either chains the next one or finishes. For a 17-day interval the
     * windows are days 0–7, 7–14 and 14–17: after the third response, currentEnd equals finalEnd,
     * so onSuccess fires after three requests.
     */
    private void enqueueEventsCall(String calendarId, DateTime innerStart, DateTime innerEnd, DateTime finalEnd, GraphEvents finalEvents, GraphApiCallback callback, String authorizationHeader) {
        apiClient.getGraphEvents(authorizationHeader, calendarId, innerStart.toString(), innerEnd.toString()).enqueue(new Callback<GraphEvents>() {
            @Override
            public void onResponse(@NonNull Call<GraphEvents> call, @NonNull Response<GraphEvents> response) {
                try {
                    // Called whatever the HTTP status was, and the response body is passed
                    // straight to add.
                    finalEvents.add(response.body());

                    DateTime currentEnd = innerEnd;

                    // Same as currentEnd being strictly before finalEnd, which means part of the
                    // interval is still unfetched.
                    if (!currentEnd.isEqual(finalEnd) && !currentEnd.isAfter(finalEnd)) {
                        // The next window is capped at finalEnd, so the chain always lands exactly
                        // on finalEnd and ends.
                        DateTime newInnerEnd = currentEnd.plusDays(INTERVAL_MAX_LENGTH).isAfter(finalEnd) ? finalEnd : currentEnd.plusDays(INTERVAL_MAX_LENGTH);

                        // The next window starts where this one ended, so consecutive windows
                        // share their boundary instant.
                        enqueueEventsCall(calendarId, currentEnd, newInnerEnd, finalEnd, finalEvents, callback, authorizationHeader);
                    } else {
                        callback.onSuccess(finalEvents);
                    }
                } catch (Exception e) {
                    // Any exception while merging or chaining ends the chain here, and the events
                    // collected so far are not delivered.
                    callback.onFailure("Failed to retrive events", e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<GraphEvents> call, @NonNull Throwable t) {
                // A transport failure in any window ends the whole chain, and earlier windows'
                // events are dropped.
                callback.onFailure("Failed to retrive events", new Exception(t));
            }
        });
    }

    /**
     * Posts the event as JSON to the given calendar and passes the created event from the response
     * body to onSuccess.
     */
    public void createEvent(GraphToken graphToken, String calendarId, GraphEvent event, GraphApiCallback<GraphEvent> callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        String accessToken = "Bearer " + graphToken.getAccessToken();

        apiClient
            .createGraphEvent(accessToken, calendarId, event)
            .enqueue(new Callback<GraphEvent>() {
                @Override
                public void onResponse(@NonNull Call<GraphEvent> call, @NonNull Response<GraphEvent> response) {
                    if (failed(response, "Failed to create event", callback)) {
                        return;
                    }
                    GraphEvent createdEvent = response.body();
                    callback.onSuccess(createdEvent);
                }

                @Override
                public void onFailure(@NonNull Call<GraphEvent> call, @NonNull Throwable t) {
                    callback.onFailure("Failed to create event", new Exception(t));
                }
            });
    }

    /**
     * Sends a DELETE for the event's id and, on a 2xx status, hands the caller's own event object
     * back to onSuccess rather than anything from the response.
     */
    public void deleteEvent(GraphToken graphToken, String calendarId, GraphEvent event, GraphApiCallback callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        String accessToken = "Bearer " + graphToken.getAccessToken();

        apiClient
            .deleteGraphEvent(accessToken, calendarId, event.getId())
            .enqueue(new Callback<GraphEvent>() {
                @Override
                public void onResponse(@NonNull Call<GraphEvent> call, @NonNull Response<GraphEvent> response) {
                    if (failed(response, "Failed to delete event", callback)) {
                        return;
                    }
                    // The deleted event is returned unchanged, so the caller can tell which one
                    // was removed.
                    callback.onSuccess(event);
                }

                @Override
                public void onFailure(@NonNull Call<GraphEvent> call, @NonNull Throwable t) {
                    callback.onFailure("Failed to delete event", new Exception(t));
                }
            });
    }

    /**
     * Patches the event with the body from GraphEndEvent.create() and, on success, passes back the
     * caller's event object, whose fields are not updated here.
     */
    public void endEvent(GraphToken graphToken, String calendarId, GraphEvent event, GraphApiCallback callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        String accessToken = "Bearer " + graphToken.getAccessToken();

        apiClient
            .endGraphEvent(accessToken, calendarId, event.getId(), GraphEndEvent.create())
            .enqueue(new Callback<GraphEndEvent>() {
                @Override
                public void onResponse(@NonNull Call<GraphEndEvent> call, @NonNull Response<GraphEndEvent> response) {
                    if (failed(response, "Failed to change event", callback)) {
                        return;
                    }
                    callback.onSuccess(event);
                }

                @Override
                public void onFailure(@NonNull Call<GraphEndEvent> call, @NonNull Throwable t) {
                    callback.onFailure("Failed to delete event", new Exception(t));
                }
            });
    }

    /**
     * Moves the event's end by the given number of minutes via a PATCH. A negative value moves it
     * earlier.
     */
    public void extendEvent(GraphToken graphToken, String calendarId, int minutes, GraphEvent event, GraphApiCallback<GraphEvent> callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        String accessToken = "Bearer " + graphToken.getAccessToken();
        // For example, an event ending at 10:00 with minutes = 15 is patched to end at 10:15.
        DateTime newEndTime = event.getEndDateTime().plusMinutes(minutes);

        apiClient
            .extendGraphEvent(accessToken, calendarId, event.getId(), GraphExtendEvent.create(newEndTime))
            .enqueue(new Callback<GraphEndEvent>() {
                @Override
                public void onResponse(@NonNull Call<GraphEndEvent> call, @NonNull Response<GraphEndEvent> response) {
                    if (failed(response, "Failed to change event", callback)) {
                        return;
                    }
                    // The local event still holds its old end time, and the callback gets that
                    // same object.
                    callback.onSuccess(event);
                }

                @Override
                public void onFailure(@NonNull Call<GraphEndEvent> call, @NonNull Throwable t) {
                    callback.onFailure("Failed to delete event", new Exception(t));
                }
            });
    }

    /**
     * Looks up a user by email address and turns the result into a GraphCalendar. The user
     * principal name becomes the id and the display name becomes the name.
     */
    public void getCalendar(GraphToken graphToken, String emailAddress, GraphApiCallback<GraphCalendar> callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        String accessToken = "Bearer " + graphToken.getAccessToken();

        apiClient.getGraphUser(accessToken, emailAddress).enqueue(new Callback<GraphUser>() {
            @Override
            public void onResponse(@NonNull Call<GraphUser> call, @NonNull Response<GraphUser> response) {
                // Any answer without a parsed body, including every non-2xx status, is treated as
                // failure.
                if (response == null || response.body() == null) {
                    String error = "Unknown error";
                    try {
                        // The error body is read once as text and used as the exception message.
                        // If reading it fails, "Unknown error" is kept.
                        error = response.errorBody() == null ? error : response.errorBody().string();
                    } catch (IOException e) {
                        // The reason is lost with the body
                    }
                    callback.onFailure("Failed to get calendars", new Exception(error));
                    return;
                }

                GraphUser graphUser = response.body();
                // The result is built locally, so isValid on it depends on the user record having
                // both fields.
                callback.onSuccess(new GraphCalendar(graphUser.getUserPrincipalName(), graphUser.getName()));
            }

            @Override
            public void onFailure(@NonNull Call<GraphUser> call, @NonNull Throwable t) {
                callback.onFailure("Failed to get calendars", new Exception(t));
            }
        });

    }

    /**
     * Posts the message to the signed-in user's sendMail endpoint. Only the HTTP status decides
     * success, and onSuccess receives null.
     */
    public void sendEmail(GraphToken graphToken, String email, GraphEmail sendEmail, GraphApiCallback<GraphEmail> callback) {
        if (graphToken == null || graphToken.isExpired()) {
            callback.onFailure("Token error", new Exception("Token error"));
            return;
        }

        String accessToken = "Bearer " + graphToken.getAccessToken();

        apiClient
                .sendEmail(accessToken, sendEmail)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        if (failed(response, "Failed to send email", callback)) {
                            return;
                        }
                        // The service accepts the mail with an empty answer
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        callback.onFailure("Failed to send email", new Exception(t));
                    }
                });
    }

    /**
     * Reports an HTTP error status as a failure.
     */
    private static boolean failed(Response<?> response, String message, GraphApiCallback callback) {
        if (response.isSuccessful()) {
            return false;
        }
        // For example, a 404 while creating an event gives the message "Failed to create event:
        // HTTP 404". Callers must return when this method returns true, or onSuccess would also
        // fire.
        callback.onFailure(message, new Exception(message + ": HTTP " + response.code()));
        return true;
    }
}
