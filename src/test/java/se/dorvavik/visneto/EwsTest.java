/*
 * Runs the app's Exchange source against an EwsServer that is started before each test and stopped
 * after it; the server has one user with a password and one room mailbox for which that user is a
 * delegate. save fills the settings' Exchange screen and clicks save without waiting, because the
 * answer comes back on another thread. useExchange waits until that screen is left and then tears
 * the settings down. The tests check refused credentials and addresses, then the stored
 * preferences, then the shared meeting scenario of handleMeetings driven through the server's room
 * calendar, and last an error report sent as mail.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Set;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.fragments.ChangeEwsCalendarFragment;
import servers.EwsServer;

@RunWith(RobolectricTestRunner.class)
public class EwsTest {
    static final String ROOM = "room1@corp.example";
    static final String USER = "roommanager@corp.example";
    /**
     * A new server for each test; tests read its calendars and sent mail directly.
     */
    private EwsServer server;

    @Before
    public void startServer() throws Exception {
        // The app ends an Exchange meeting at the JVM's own time (new Date()), which the device
        // clock does not move, so the device keeps the real time here
        AppStart.startClock(System.currentTimeMillis());
        server = new EwsServer();
        // The room gets the display name "Room One", which a successful save stores as
        // exchange_last_room_name. The user is made a delegate of the room.
        server.users.put(USER, "secret");
        server.addMailbox(ROOM, "Room One");
        server.delegates.put(USER, Set.of(ROOM));
    }

    @After
    public void stopServer() {
        // Stopped after every test, so the next test starts its own server.
        server.stop();
    }

    /** Fills the Exchange screen of the calendar chooser and saves. */
    private ActivityController<SettingsActivity> save(String password, String room) {
        ActivityController<SettingsActivity> controller = SettingsTest.openSettings(RoomScreenTest.start());
        SettingsActivity settings = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "calendar_type"), 0);
        SettingsTest.idle();
        ((ListView) settings.findViewById(R.id.list)).performItemClick(null, 0, 0);
        SettingsTest.idle();
        assertTrue(SettingsTest.shown(settings) instanceof ChangeEwsCalendarFragment);
        ((EditText) settings.findViewById(R.id.uri)).setText(server.url() + "/EWS/Exchange.asmx");
        ((EditText) settings.findViewById(R.id.user)).setText(USER);
        ((EditText) settings.findViewById(R.id.location_text)).setText(password);
        ((EditText) settings.findViewById(R.id.resource_email)).setText(room);
        ((EditText) settings.findViewById(R.id.display_name)).setText("Board room");
        // The toast history is cleared, so a caller that waits for a toast sees only the one this
        // save produces.
        ShadowToast.reset();
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        return controller;
    }

    /**
     * Saves valid credentials, waits until the Exchange screen has been replaced, then takes the
     * settings through pause, stop and destroy before the room screen is started.
     */
    private void useExchange() {
        ActivityController<SettingsActivity> settings = save("secret", ROOM);
        AppStart.await(() -> !(SettingsTest.shown(settings.get()) instanceof ChangeEwsCalendarFragment));
        settings.pause().stop().destroy();
    }

    @Test
    public void settingsCheckTheRoomAndRefuseWrongCredentials() {
        SettingsActivity settings = save("wrong", ROOM).get();
        String notSaved = settings.getString(R.string.calendar_sync_not_saved_toast);
        AppStart.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(notSaved));
        // A malformed address is not saved either
        ((EditText) settings.findViewById(R.id.uri)).setText("http://exchange host/EWS/Exchange.asmx");
        // The space in the host name makes the address malformed, and the same not-saved toast is
        // expected.
        ShadowToast.reset();
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        AppStart.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(notSaved));
        // Neither failed save may have switched the calendar source to Exchange, type 2.
        assertTrue(RoomScreenTest.prefs().getInt("calendar_type", -1) != 2);
        useExchange();
        assertEquals(2, RoomScreenTest.prefs().getInt("calendar_type", -1));
        assertEquals(ROOM, RoomScreenTest.prefs().getString("exchange_room_email", null));
        assertEquals("Room One", RoomScreenTest.prefs().getString("exchange_last_room_name", null));
    }

    @Test
    public void meetingsAreShownExtendedEndedBookedAndDeleted() throws Exception {
        useExchange();
        // handleMeetings works on the server's room calendar through four callbacks: book adds an
        // appointment, remove deletes an item, end finds a meeting's end by subject or gives null,
        // and size counts the items.
        RoomScreenTest.handleMeetings(new RoomScreenTest.CalendarServer() {
            public Object book(DateTime start, DateTime end, String title) {
                return server.addAppointment(ROOM, start, end, title, "Bo");
            }

            public void remove(Object event) {
                server.calendars.get(ROOM).remove(event);
            }

            public DateTime end(String title) {
                for (EwsServer.Item item : server.calendars.get(ROOM)) {
                    if (title.equals(item.subject)) {
                        return item.end;
                    }
                }
                return null;
            }

            public int size() {
                return server.calendars.get(ROOM).size();
            }
        });
        // The display name typed in save is stored as well.
        assertEquals("Board room", RoomScreenTest.prefs().getString("exchange_display_name", null));
    }

    @Test
    public void errorReportIsSentAsMail() {
        useExchange();
        // The recipient is stored before the room screen starts.
        RoomScreenTest.prefs().edit().putString("error_report_to_recipient", "facilities@corp.example").commit();
        MainActivity activity = RoomScreenTest.start();
        activity.findViewById(R.id.error_report_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> server.sentMail.size() == 1);
        EwsServer.Item mail = server.sentMail.get(0);
        // The mail goes out from the signed-in user, to exactly the stored recipient, with the
        // display name in its subject.
        assertEquals(USER, mail.organizer);
        assertEquals("[facilities@corp.example]", mail.recipients.toString());
        assertTrue(mail.subject, mail.subject.contains("Board room"));
    }
}
