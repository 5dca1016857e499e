/*
 * Tests the app's Google calendar client against a local HTTPS GoogleServer: token expiry and
 * refresh, token storage, certificate host checks, request URLs, and parsing of retrieved events.
 * Before each test, a fresh server with one calendar is started. The app's Google settings and the
 * process-wide default SSL socket factory are then pointed at it. After each test, the earlier
 * factory is restored and the server stopped. The retrieval test runs the whole device sign-in: it
 * asks for verification details, approves the user code on the server, polls with the device code
 * for a token, and then fetches events. Those events arrive on a listener, so the test waits on
 * the shared results list.
 */
package se.dorvavik.visneto.service.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dorvavik.visneto.AppStart;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import servers.GoogleServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleRulesTest {
    private static final String CALENDAR = "board@group.calendar.example";
    private GoogleServer server;
    private SSLSocketFactory deviceTrust;
    /**
     * Holds each listener outcome in arrival order: an Appointments on success or the Exception on
     * failure. Its size is what the awaits watch, so it must start empty in every test.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        AppStart.startClock();
        server = new GoogleServer();
        server.addCalendar(CALENDAR, "Board room");
        // Keeps the factory that was the default before, as stopServer needs it to undo the
        // change.
        deviceTrust = pointAt(server);
    }

    /**
     * The settings that point the app's Google hosts at the stand-in, and a device that trusts its
     * certificate; the trust it had before.
     */
    public static SSLSocketFactory pointAt(GoogleServer server) {
        // Both base URLs share the server root and differ only by path prefix, which is why the
        // token URL test expects a path under /o/oauth2.
        Configuration.getProps().setProperty("google.oauth.url", server.url() + "/o/oauth2");
        Configuration.getProps().setProperty("google.calendar.url", server.url() + "/calendar/v3");
        // Read before it is replaced, because the returned value is then the only reference to the
        // earlier default.
        SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Changing the default affects every HttpsURLConnection opened afterwards in this process,
        // not only the app's, until stopServer puts the old one back.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        return deviceTrust;
    }

    @After
    public void stopServer() {
        // Restores trust before stopping, so a failure in stop still leaves later tests with the
        // device's own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        server.stop();
    }

    @Test
    public void tokensExpireFiveMinutesEarlyAndKeepTheirRefreshTokenOnRefresh() throws Exception {
        // The two expires_in values sit on either side of 300 seconds: 301 gives a token not yet
        // expired, and 299 gives one already expired, which pins the early-expiry margin.
        JSONObject created = new JSONObject().put("access_token", "a").put("token_type", "Bearer").put("refresh_token", "r").put("expires_in", 301);
        assertFalse(GoogleToken.fromJsonOnCreate(created).isExpired());
        // JSONObject.put changes created in place and returns it, so this token is parsed from the
        // same JSON with only expires_in changed.
        assertTrue(GoogleToken.fromJsonOnCreate(created.put("expires_in", 299)).isExpired());
        // A refresh response carries no refresh_token, so the old one, "r", is passed in and must
        // come back from getRefreshToken.
        GoogleToken refreshed = GoogleToken.fromJsonOnRefresh(new JSONObject().put("access_token", "b").put("token_type", "Bearer"), "r");
        assertTrue(refreshed.isValid());
        assertEquals("r", refreshed.getRefreshToken());
        // A null response yields an invalid token rather than an exception.
        assertFalse(GoogleToken.fromJsonOnCreate(null).isValid());

        // Round-trips through GoogleStore on the Robolectric application, checking that the access
        // token and expiry state survive storage.
        GoogleStore store = new GoogleStore(RuntimeEnvironment.getApplication());
        store.storeToken(refreshed);
        assertEquals("b", store.getToken().getAccessToken());
        assertEquals(refreshed.isExpired(), store.getToken().isExpired());
    }

    @Test
    public void aCertificateIsNotTakenForAnotherHost() throws Exception {
        URL url = new URL(server.url());
        // Opens a real TLS connection to the server so that there is a session holding its
        // certificate to verify against.
        try (SSLSocket socket = (SSLSocket) server.clientSocketFactory().createSocket(url.getHost(), url.getPort())) {
            // The stand-in's certificate names 127.0.0.1 and localhost only
            assertFalse(Util.createHostNameVerifier(new URL("https://room.example/")).verify("room.example", socket.getSession()));
        }
    }

    @Test
    public void urlsCarryTheClientTheCalendarAndTheWindow() {
        Configuration.getProps().setProperty("google.client.id", "client");
        // The refresh token contains a slash; getQueryParameter decodes, so the assert shows the
        // value survives the URL intact.
        Uri token = Uri.parse(GoogleUrlBuilder.getRefreshTokenUrl("r/1"));
        assertEquals("/o/oauth2/token", token.getPath());
        assertEquals("client", token.getQueryParameter("client_id"));
        assertEquals("r/1", token.getQueryParameter("refresh_token"));
        assertEquals("refresh_token", token.getQueryParameter("grant_type"));

        DateTime start = new DateTime(2026, 12, 16, 0, 0);
        Uri events = Uri.parse(GoogleUrlBuilder.getAppointmentsUrl("a b@c", new Interval(start, start.plusDays(1))));
        // Uri.getPath returns the decoded path, so this checks where the calendar id lands, not
        // how it is escaped.
        assertEquals("/calendar/v3/calendars/a b@c/events", events.getPath());
        // timeMin must equal the start's ISO 8601 text from DateTime.toString, offset included.
        assertEquals(start.toString(), events.getQueryParameter("timeMin"));
        assertEquals("true", events.getQueryParameter("singleEvents"));
    }

    @Test
    public void eventsWithDatesOrTimesAreParsedAndOneWithoutOrganizerFailsTheList() throws Exception {
        DateTime day = new DateTime(2026, 12, 16, 0, 0);
        server.addEvent(CALENDAR, day.plusHours(9), day.plusHours(10), "Review", "Ann");
        // Adds an all-day event directly to the server's list: date-only start and end, an empty
        // organizer object and no title. That is why it reads back as an empty title, an empty
        // organizer and true.
        server.events.get(CALENDAR).add(new JSONObject().put("id", "all-day").put("organizer", new JSONObject())
                .put("start", new JSONObject().put("date", "2026-12-16")).put("end", new JSONObject().put("date", "2026-12-17")));
        RetrievedAppointmentsResultListener listener = new RetrievedAppointmentsResultListener() {
            public void appointmentsRetrieved(Appointments appointments) {
                results.add(appointments);
            }

            public void appointmentsNotRetrieved(Exception exception) {
                results.add(exception);
            }
        };
        GoogleApiNetResult tokens = new GoogleApiNet().getVerificationDetails();
        server.approve(tokens.getJSON().getString("user_code"));
        // The first call's JSON supplies both codes: the user code is approved on the server
        // before the device code is polled, because polling before approval would not return a
        // token.
        GoogleToken signedIn = GoogleToken.fromJsonOnCreate(new GoogleApiNet().pollToken(tokens.getJSON().getString("device_code"), 0, 1).getJSON());
        GoogleApi api = new GoogleApi(RuntimeEnvironment.getApplication(), new GoogleApiNet());
        api.retrieveEvents(signedIn, CALENDAR, new Interval(day, day.plusDays(1)), listener);
        // retrieveEvents answers on another thread through the listener, so this blocks until
        // exactly one outcome is in the list.
        AppStart.await(() -> results.size() == 1);
        List<String> found = new ArrayList<>();
        for (Appointment appointment : (Appointments) results.get(0)) {
            found.add(appointment.getTitle() + "|" + appointment.getOrganizer() + "|" + appointment.isWholeDayAppointment());
        }
        // The all-day event comes first even though it was added after Review, so the order is not
        // that of the server's list.
        assertEquals(List.of("|" + "|true", "Review|Ann|false"), found);

        // Index 0 is Review, added first. Removing its organizer key makes the whole retrieval
        // fail, rather than that one event being dropped.
        server.events.get(CALENDAR).get(0).remove("organizer");
        api.retrieveEvents(signedIn, CALENDAR, new Interval(day, day.plusDays(1)), listener);
        AppStart.await(() -> results.size() == 2);
        assertTrue(results.get(1) instanceof Exception);
    }
}
