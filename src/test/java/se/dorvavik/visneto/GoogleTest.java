/*
 * Drives the Google calendar source against a GoogleServer that holds two calendars.
 * GoogleRulesTest.pointAt directs HTTPS at the server, and the socket factory it returns is put
 * back after each test. googleScreen opens the chooser at its Google row. signIn then follows the
 * device-code flow: the dialog shows the verification URL and code, the test approves that code on
 * the server, waits until the calendar spinner has both entries, picks Board room and saves. The
 * tests check the failed-sign-in toast, the stored preferences, a token refresh, and the shared
 * meeting scenario against the server's events.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.fragments.ChangeGoogleCalendarFragment;
import se.dorvavik.visneto.service.google.GoogleRulesTest;
import servers.GoogleServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    private static final String CALENDAR = "board@group.calendar.example";
    private GoogleServer server;
    /**
     * Default HTTPS socket factory returned by pointAt, restored in stopServer.
     */
    private SSLSocketFactory deviceTrust;

    @Before
    public void startServer() throws Exception {
        AppStart.startClock();
        server = new GoogleServer();
        server.addCalendar("me@corp.example", "Me");
        server.addCalendar(CALENDAR, "Board room");
        deviceTrust = GoogleRulesTest.pointAt(server);
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        server.stop();
    }

    private ActivityController<SettingsActivity> googleScreen() {
        ActivityController<SettingsActivity> controller = SettingsTest.openSettings(RoomScreenTest.start());
        SettingsActivity settings = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "calendar_type"), 0);
        SettingsTest.idle();
        ListView list = settings.findViewById(R.id.list);
        // Row 1 of the chooser is the Google entry.
        list.performItemClick(null, 1, 1);
        SettingsTest.idle();
        assertTrue(SettingsTest.shown(settings) instanceof ChangeGoogleCalendarFragment);
        return controller;
    }

    /** Signs in with the device code, picks the board room calendar and leaves the settings. */
    private void signIn() {
        ActivityController<SettingsActivity> controller = googleScreen();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.change_google_account_button).performClick();
        // The code dialog appears only after an answer from the server, which comes on another
        // thread, so the test waits for it.
        AppStart.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(server.url() + "/device", ((TextView) dialog.findViewById(R.id.google_verification_url)).getText().toString());
        // The code shown in the dialog is approved on the server, which lets the app's sign-in go
        // on to fetch the calendar list.
        server.approve(((TextView) dialog.findViewById(R.id.google_verification_code)).getText().toString());
        Spinner calendars = settings.findViewById(R.id.google_calendar_names);
        // The loop matches by name, because the order of the two calendars is not assumed.
        AppStart.await(() -> calendars.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (calendars.getItemAtPosition(i).toString().equals("Board room")) {
                calendars.setSelection(i);
            }
        }
        ((EditText) settings.findViewById(R.id.display_name)).setText("Board room");
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        AppStart.await(() -> !(SettingsTest.shown(settings) instanceof ChangeGoogleCalendarFragment));
        controller.pause().stop().destroy();
    }

    @Test
    public void deviceSignInPicksTheCalendarAndAFailedOneIsShown() {
        ShadowToast.reset();
        SettingsActivity settings = googleScreen().get();
        // Only opening the Google screen, with no code approved, ends in the authentication-failed
        // toast.
        AppStart.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.google_authentication_failed), ShadowToast.getTextOfLatestToast());

        signIn();
        // Type 3 is the Google source; the chosen calendar's id and the typed display name are
        // stored.
        assertEquals(3, RoomScreenTest.prefs().getInt("calendar_type", -1));
        assertEquals(CALENDAR, RoomScreenTest.prefs().getString("google_calendar_id", null));
        assertEquals("Board room", RoomScreenTest.prefs().getString("google_display_name", null));
    }

    @Test
    public void meetingsAreShownAfterTheExpiredTokenIsRefreshed() throws Exception {
        // Gives the sign-in token a short lifetime; the refresh_token entry in the server's grants
        // then shows that the app renewed it before it showed the meeting.
        server.tokenLifetimeSeconds = 200;
        signIn();
        DateTime now = DateTime.now();
        server.addEvent(CALENDAR, now.minusMinutes(10), now.plusMinutes(20), "Sprint review", "Ann");
        MainActivity activity = RoomScreenTest.start();
        AppStart.await(() -> RoomScreenTest.screen(activity).contains("Sprint review"));
        assertEquals("Board room", ((TextView) activity.findViewById(R.id.room_name)).getText().toString());
        assertTrue(server.grants.toString(), server.grants.contains("refresh_token"));
    }

    @Test
    public void meetingsAreExtendedEndedBookedAndDeletedOnTheServer() throws Exception {
        signIn();
        // jsonCalendar adapts the server's event list for handleMeetings, with "summary" as the
        // title field, where the Graph test passes "subject", and books through addEvent.
        RoomScreenTest.handleMeetings(RoomScreenTest.jsonCalendar(server.events.get(CALENDAR), "summary",
                (start, end, title) -> server.addEvent(CALENDAR, start, end, title, "Bo")));
    }

}
