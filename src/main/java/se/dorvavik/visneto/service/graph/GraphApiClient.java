/*
 * Declares the Graph REST calls as a Retrofit interface that GraphApi binds to the API base URL.
 * Each method takes the complete Authorization header value, already prefixed with Bearer, and
 * returns an unexecuted Call that GraphApi enqueues. The calendarId and userId arguments fill the
 * path segment under users, so one mailbox or room identifier addresses its events.
 */
package se.dorvavik.visneto.service.graph;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GraphApiClient {
    @Headers("Content-Type: application/json")
    @GET("beta/me/findRooms")
    Call<GraphCalendars> getGraphCalendars(@Header("Authorization") String token);

    /**
     * Both window bounds are sent as query strings. GraphApi passes Joda ISO text for windows no
     * longer than INTERVAL_MAX_LENGTH days.
     */
    @Headers("Content-Type: application/json")
    @GET("v1.0/users/{calendarId}/calendarview")
    Call<GraphEvents> getGraphEvents(@Header("Authorization") String token,
                                     @Path("calendarId") String calendarId,
                                     @Query("startdatetime") String startTime,
                                     @Query("enddatetime") String endTime);

    @Headers("Content-Type: application/json")
    @POST("v1.0/users/{calendarId}/events")
    Call<GraphEvent> createGraphEvent(@Header("Authorization") String token,
                                      @Path("calendarId") String calendarId,
                                      @Body GraphEvent graphEvent);

    @DELETE("v1.0/users/{calendarId}/events/{eventId}")
    Call<GraphEvent> deleteGraphEvent(@Header("Authorization") String token,
                                      @Path("calendarId") String calendarId,
                                      @Path("eventId") String eventId);

    /**
     * endGraphEvent and extendGraphEvent use the same PATCH path and differ only in the body type
     * sent.
     */
    @PATCH("v1.0/users/{calendarId}/events/{eventId}")
    Call<GraphEndEvent> endGraphEvent(@Header("Authorization") String token,
                                      @Path("calendarId") String calendarId,
                                      @Path("eventId") String eventId,
                                      @Body GraphEndEvent graphEndEvent);

    @PATCH("v1.0/users/{calendarId}/events/{eventId}")
    Call<GraphEndEvent> extendGraphEvent(@Header("Authorization") String token,
                                         @Path("calendarId") String calendarId,
                                         @Path("eventId") String eventId,
                                         @Body GraphExtendEvent graphExtendEvent);

    @Headers("Content-Type: application/json")
    @GET("v1.0/users/{userId}")
    Call<GraphUser> getGraphUser(@Header("Authorization") String token,
                                 @Path("userId") String userId);

    /**
     * Declared as Call<Void> because there is no body to parse, so success rests on the status
     * code alone.
     */
    @Headers("Content-Type: application/json")
    @POST("v1.0/me/sendMail")
    Call<Void> sendEmail(@Header("Authorization") String token,
                               @Body GraphEmail graphEmail);

}
