/*
 * Tests GraphApi's token expiry and refresh, week-by-week calendar fetching, error handling and
 * mail sending against a local GraphServer. Before each test, a fresh server with one mailbox is
 * started, both Graph base URLs are pointed at it, and a token is obtained through the
 * authorization-code grant. Every GraphApi call answers through a callback, possibly on another
 * thread, so tests collect outcomes into lists and wait with AppStart.await. pointAt and
 * useMailbox are public and static for reuse. useMailbox also leaves a token, a calendar and
 * calendar_type in the app's stores.
 */
package se.dorvavik.visneto.service.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dorvavik.visneto.AppStart;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import servers.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class GraphRulesTest {
    private static final String ROOM = "room1@corp.example";
    private GraphServer server;
    private GraphApi api;
    private GraphToken token;
    /**
     * A CopyOnWriteArrayList, because callbacks add to it from other threads while the test thread
     * reads its size.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Records only "success" or "failure", in arrival order, which the string comparisons of
     * results rely on.
     */
    private final GraphApiCallback<Object> callback = new GraphApiCallback<Object>() {
        public void onSuccess(Object result) {
            results.add("success");
        }

        public void onFailure(String message, Exception e) {
            results.add("failure");
        }
    };

    @Before
    public void signIn() throws Exception {
        AppStart.startClock();
        server = new GraphServer();
        server.addMailbox(ROOM, "Room One");
        pointAt(server);
        api = new GraphApi(RuntimeEnvironment.getApplication(), "id", "secret", ROOM, "scope");
        // server.signIn gives a code the server accepts. A failed sign-in is ignored and leaves
        // token null, so the await below would not end by its condition.
        api.getTokenByCode(new GraphCode(server.signIn(ROOM)), new GraphApiCallback<GraphToken>() {
            public void onSuccess(GraphToken result) {
                token = result;
            }

            public void onFailure(String message, Exception e) {
            }
        });
        AppStart.await(() -> token != null);
    }

    /** The settings that point the app's Graph hosts at the stand-in. */
    public static void pointAt(GraphServer server) {
        Configuration.getProps().setProperty("graph.login.url", server.url());
        Configuration.getProps().setProperty("graph.api.url", server.url());
    }

    /** The state that signing in to the mailbox on the Graph screen leaves. */
    public static void useMailbox(GraphServer server, String address) {
        pointAt(server);
        // A list serves as a holder the anonymous callback can add to, since a captured local must
        // be effectively final.
        List<GraphToken> token = new ArrayList<>();
        new GraphApi(RuntimeEnvironment.getApplication(), "id", "secret", address, "scope").getTokenByCode(
                new GraphCode(server.signIn(address)), new GraphApiCallback<GraphToken>() {
                    public void onSuccess(GraphToken result) {
                        token.add(result);
                    }

                    public void onFailure(String message, Exception e) {
                    }
                });
        AppStart.await(() -> !token.isEmpty());
        GraphStore store = new GraphStore(RuntimeEnvironment.getApplication());
        store.storeToken(token.get(0));
        store.storeCalendarDetails(new GraphCalendar(address, server.mailboxes.get(address)));
        // commit writes synchronously, so the preference is in place when this method returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("calendar_type", 5).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static GraphToken expiringIn(long seconds) {
        // The exp claim is now in epoch seconds plus the argument: for example, 1,800,000,000 plus
        // 299 gives 1,800,000,299.
        String payload = "{\"exp\":" + (DateTime.now().getMillis() / 1000 + seconds) + "}";
        // Builds a three-part, dot-separated JWT shape, with the payload base64url-encoded without
        // padding in the middle, where the expiry is read from.
        return new GraphToken("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + ".x", "refresh");
    }

    @Test
    public void tokenCountsAsExpiredFiveMinutesEarlyAndOnlyThenIsRefreshed() {
        assertTrue(expiringIn(299).isExpired());
        assertFalse(expiringIn(301).isExpired());
        // Text that does not parse as a JWT counts as expired.
        assertTrue(new GraphToken("not a jwt", "refresh").isExpired());
        assertFalse(new GraphToken("", "").isValid());

        // The fresh sign-in token is not near expiry. grants still holds only the
        // authorization-code grant, so no refresh request was made.
        api.refreshToken(token, callback);
        assertEquals("[authorization_code]", server.grants.toString());
        // A token expiring in 10 seconds is inside the margin, so this call sends a refresh_token
        // grant, and its outcome arrives second as a failure.
        api.refreshToken(expiringIn(10), callback);
        AppStart.await(() -> results.size() == 2);
        assertEquals("[success, failure]", results.toString());
        assertEquals("[authorization_code, refresh_token]", server.grants.toString());
    }

    @Test
    public void calendarViewIsAskedForInWeeks() throws Exception {
        DateTime start = new DateTime(2026, 12, 1, 0, 0);
        // Days 1, 8 and 16 fall in the first, second and third week of the 17-day window.
        for (int day : new int[]{1, 8, 16}) {
            server.addEvent(ROOM, start.plusDays(day), start.plusDays(day).plusHours(1), "Day " + day, "Ann");
        }
        List<GraphEvents> events = new ArrayList<>();
        api.getEvents(token, ROOM, new Interval(start, start.plusDays(17)), new GraphApiCallback<GraphEvents>() {
            public void onSuccess(GraphEvents result) {
                events.add(result);
            }

            public void onFailure(String message, Exception e) {
            }
        });
        AppStart.await(() -> !events.isEmpty());
        assertEquals(3, events.get(0).toAppointments().size());
        // The window is cut into 7-day requests from its start, the last one ending at the window
        // end: days 0 to 7, 7 to 14 and 14 to 17. The three results are merged into the one
        // GraphEvents counted above.
        assertEquals(List.of(start + "/" + start.plusDays(7), start.plusDays(7) + "/" + start.plusDays(14),
                start.plusDays(14) + "/" + start.plusDays(17)), server.calendarViews);
    }

    @Test
    public void httpErrorsAreFailures() throws Exception {
        DateTime now = DateTime.now();
        // The appointment id "missing" names no event on the server, so delete, end and extend are
        // refused.
        GraphEvent missing = GraphEvent.from(new Appointment("missing", now, now.plusHours(1), "", "Gone"));
        // Raw casts let the Object-typed shared callback be passed where another result type is
        // expected.
        api.createEvent(token, "nobody@corp.example", missing, (GraphApiCallback) callback);
        api.deleteEvent(token, ROOM, missing, callback);
        api.endEvent(token, ROOM, missing, callback);
        api.extendEvent(token, ROOM, 15, missing, (GraphApiCallback) callback);
        // The server rejects any code it did not issue, so this grant fails.
        api.getTokenByCode(new GraphCode("wrong"), callback);
        AppStart.await(() -> results.size() == 5);
        assertEquals("[failure, failure, failure, failure, failure]", results.toString());

        VisnetoEmailMessage mail = new VisnetoEmailMessage().addToRecipient("facilities@corp.example").withSubject("Lamp").withBody("Broken");
        api.sendEmail(token, ROOM, GraphEmail.from(mail), (GraphApiCallback) callback);
        AppStart.await(() -> results.size() == 6);
        assertEquals("success", results.get(5));
        // The sender recorded is the room mailbox passed to sendEmail, not the recipient.
        assertEquals(ROOM, server.sentMail.get(0).getString("from"));
    }
}
