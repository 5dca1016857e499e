package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
    private EwsServer server;

    @Before
    public void startServer() throws Exception {
        AppStart.startClock();
        server = new EwsServer();
        server.users.put(USER, "secret");
        server.addMailbox(ROOM, "Room One");
        server.delegates.put(USER, Set.of(ROOM));
    }

    @After
    public void stopServer() {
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
        ShadowToast.reset();
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        return controller;
    }

    private void useExchange() {
        ActivityController<SettingsActivity> settings = save("secret", ROOM);
        AppStart.await(() -> !(SettingsTest.shown(settings.get()) instanceof ChangeEwsCalendarFragment));
        settings.pause().stop().destroy();
    }

    @Test
    public void settingsCheckTheRoomAndRefuseWrongCredentialsOrRooms() {
        for (String[] wrong : new String[][]{{"wrong", ROOM}, {"secret", "nobody@corp.example"}}) {
            SettingsActivity settings = save(wrong[0], wrong[1]).get();
            String notSaved = settings.getString(R.string.calendar_sync_not_saved_toast);
            AppStart.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(notSaved));
            assertTrue(RoomScreenTest.prefs().getInt("calendar_type", -1) != 2);
        }
        useExchange();
        assertEquals(2, RoomScreenTest.prefs().getInt("calendar_type", -1));
        assertEquals(ROOM, RoomScreenTest.prefs().getString("exchange_room_email", null));
        assertEquals("Room One", RoomScreenTest.prefs().getString("exchange_last_room_name", null));
    }

    @Test
    public void meetingsAreShownExtendedEndedBookedAndDeleted() {
        useExchange();
        DateTime now = DateTime.now();
        EwsServer.Item review = server.addAppointment(ROOM, now.minusMinutes(10), now.plusMinutes(20), "Sprint review", "Ann");
        MainActivity activity = RoomScreenTest.start();
        AppStart.await(() -> RoomScreenTest.screen(activity).contains("Sprint review"));
        assertEquals("Board room", ((TextView) activity.findViewById(R.id.room_name)).getText().toString());

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppStart.await(() -> review.end.isEqual(now.plusMinutes(35).withMillisOfSecond(0)));
        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppStart.await(() -> !review.end.isAfter(DateTime.now()));

        AppStart.await(() -> activity.findViewById(R.id.primary_appointment).findViewById(R.id.add_button) != null);
        activity.findViewById(R.id.primary_appointment).findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog booking = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) booking.findViewById(R.id.title)).setText("Standup");
        // Someone else books part of the slot meanwhile: the room is not available
        EwsServer.Item taken = server.addAppointment(ROOM, now.plusMinutes(10), now.plusMinutes(15), "Taken", "Bo");
        ShadowToast.reset();
        booking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(2, server.calendars.get(ROOM).size());

        server.calendars.get(ROOM).remove(taken);
        booking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> server.calendars.get(ROOM).size() == 2);
        assertEquals("Standup", server.calendars.get(ROOM).get(1).subject);
        assertEquals("Room One", server.calendars.get(ROOM).get(1).location);

        AppStart.await(() -> RoomScreenTest.screen(activity).contains("Standup"));
        activity.findViewById(R.id.secondary_appointment).findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.await(() -> server.calendars.get(ROOM).size() == 1);
    }

    @Test
    public void errorReportIsSentAsMail() {
        useExchange();
        RoomScreenTest.prefs().edit().putString("error_report_to_recipient", "facilities@corp.example").commit();
        MainActivity activity = RoomScreenTest.start();
        activity.findViewById(R.id.error_report_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> server.sentMail.size() == 1);
        EwsServer.Item mail = server.sentMail.get(0);
        assertEquals(USER, mail.organizer);
        assertEquals("[facilities@corp.example]", mail.recipients.toString());
        assertTrue(mail.subject, mail.subject.contains("Board room"));
    }
}
