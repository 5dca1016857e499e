/*
 * Drives the Graph calendar source against a GraphServer with one room mailbox, and
 * GraphRulesTest.pointAt directs the app at it. graphScreen opens the chooser's Graph entry and
 * types the address and display name. save clicks save and idles. redirect plays the browser's
 * part by handing the sign-in WebView's client a redirect URL with a code, so it must follow a
 * save that opened the sign-in dialog. signIn chains these with a real code from the server, then
 * waits until the screen is left. The tests cover a cancelled and a bad sign-in, sign-in with an
 * app id, a token refresh, the shared meeting scenario and a mailed error report.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.service.graph.GraphMenuFragment;
import se.dorvavik.visneto.service.graph.GraphRulesTest;
import servers.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    static final String ROOM = "room1@corp.example";
    private GraphServer server;

    @Before
    public void startServer() throws Exception {
        AppStart.startClock();
        server = new GraphServer();
        server.addMailbox(ROOM, "Room One");
        // Directs the app's Graph requests at this server.
        GraphRulesTest.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The Graph screen of the calendar chooser, with the address and display name typed. */
    private ActivityController<SettingsActivity> graphScreen(String address) {
        ActivityController<SettingsActivity> controller = SettingsTest.openSettings(RoomScreenTest.start());
        SettingsActivity settings = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "calendar_type"), 0);
        SettingsTest.idle();
        ListView list = settings.findViewById(R.id.list);
        // Row 3 of the chooser is the Graph entry.
        list.performItemClick(null, 3, 3);
        SettingsTest.idle();
        assertTrue(SettingsTest.shown(settings) instanceof GraphMenuFragment);
        ((EditText) settings.findViewById(R.id.graph_calendar_address)).setText(address);
        ((EditText) settings.findViewById(R.id.display_name)).setText("Board room");
        return controller;
    }

    private static void save(SettingsActivity settings) {
        // The toast history is cleared, so a later wait for a toast sees only the outcome of this
        // save.
        ShadowToast.reset();
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        SettingsTest.idle();
    }

    /** The browser's part: the login page redirects to the redirect URI with a code. */
    private static void redirect(String code) {
        // The sign-in page is a WebView in the latest dialog, which the previous save must have
        // opened.
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // Checks that the page loaded is the OAuth authorize endpoint before its answer is faked.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/common/oauth2/v2.0/authorize"));
        // Calling the client's shouldOverrideUrlLoading with the redirect URI delivers the code to
        // the app, as a browser redirect would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8000/?code=" + code);
    }

    /** Signs in through the settings, which are then left. */
    private void signIn() {
        ActivityController<SettingsActivity> settings = graphScreen(ROOM);
        save(settings.get());
        redirect(server.signIn(ROOM));
        // Waits until the Graph screen has been replaced, then takes the settings through pause,
        // stop and destroy.
        AppStart.await(() -> !(SettingsTest.shown(settings.get()) instanceof GraphMenuFragment));
        settings.pause().stop().destroy();
    }

    @Test
    public void signInStoresTheMailboxAndAFailedOneIsRefused() {
        SettingsActivity settings = graphScreen(ROOM).get();
        // The sign-in page is closed with back
        save(settings);
        // Cancelling the dialog stands for the back press, and the save must end with the
        // not-saved toast.
        ShadowDialog.getLatestDialog().cancel();
        AppStart.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.calendar_sync_not_saved_toast), ShadowToast.getTextOfLatestToast());

        save(settings);
        // The server does not know this code, so signing in with it fails and gives the same
        // toast.
        redirect("not a code");
        AppStart.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.calendar_sync_not_saved_toast), ShadowToast.getTextOfLatestToast());

        save(settings);
        redirect(server.signIn(ROOM));
        // Success gives no toast to wait on, so the wait is for type 5, the Graph source, to be
        // stored.
        AppStart.await(() -> RoomScreenTest.prefs().getInt("calendar_type", -1) == 5);
        assertEquals(ROOM, RoomScreenTest.prefs().getString("graph_calendar_id", null));
        assertEquals("Board room", RoomScreenTest.prefs().getString("graph_display_name", null));
        // A refresh token must have been stored for later sign-ins.
        assertFalse(RoomScreenTest.prefs().getString("graph_refresh_token", "").isEmpty());
    }

    @Test
    public void advancedIdentificationUsesTheAppIdAndSecret() {
        SettingsActivity settings = graphScreen(ROOM).get();
        ((CheckBox) settings.findViewById(R.id.graph_advanced_identification_app)).performClick();
        ((EditText) settings.findViewById(R.id.graph_advanced_identification_app_id)).setText(server.appId);
        ((EditText) settings.findViewById(R.id.graph_advanced_identification_app_secret)).setText(server.appSecret);
        // With an app id and secret, no redirect is needed, and the server records only the
        // client_credentials grant.
        save(settings);
        AppStart.await(() -> RoomScreenTest.prefs().getInt("calendar_type", -1) == 5);
        assertEquals("[client_credentials]", server.grants.toString());
        assertTrue(RoomScreenTest.prefs().getBoolean("graph_advanced_identification_app", false));
    }

    @Test
    public void mailboxMeetingsAreShownAfterTheExpiredTokenIsRefreshed() throws Exception {
        // A lifetime of 0 makes the sign-in token expire at once, and 3600 afterwards lets the
        // renewed one last, so the room screen's fetch must go through a refresh_token grant.
        server.tokenLifetimeSeconds = 0;
        signIn();
        server.tokenLifetimeSeconds = 3600;
        DateTime now = DateTime.now();
        server.addEvent(ROOM, now.minusMinutes(10), now.plusMinutes(20), "Sprint review", "Ann");
        MainActivity activity = RoomScreenTest.start();
        AppStart.await(() -> RoomScreenTest.screen(activity).contains("Sprint review"));
        assertEquals("Board room", ((TextView) activity.findViewById(R.id.room_name)).getText().toString());
        assertTrue(server.grants.toString(), server.grants.contains("refresh_token"));
    }

    @Test
    public void meetingsAreExtendedEndedBookedAndDeletedOnTheServer() throws Exception {
        signIn();
        // "subject" is the title field of Graph events, and booking goes through the server's
        // addEvent.
        RoomScreenTest.handleMeetings(RoomScreenTest.jsonCalendar(server.events.get(ROOM), "subject",
                (start, end, title) -> server.addEvent(ROOM, start, end, title, "Bo")));
    }

    @Test
    public void errorReportIsMailedFromTheRoomScreen() throws Exception {
        signIn();
        RoomScreenTest.prefs().edit().putString("error_report_to_recipient", "facilities@corp.example").commit();
        MainActivity activity = RoomScreenTest.start();
        activity.findViewById(R.id.error_report_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> server.sentMail.size() == 1);
        JSONObject mail = server.sentMail.get(0);
        // Here the mail is sent from the room mailbox, unlike the Exchange test, where the
        // signed-in user sends it.
        assertEquals(ROOM, mail.getString("from"));
        assertEquals("facilities@corp.example", mail.getJSONArray("toRecipients").getJSONObject(0)
                .getJSONObject("emailAddress").getString("address"));
    }
}
