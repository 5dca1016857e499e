/*
 * Exercises the app against the device calendar provider under Robolectric. The helpers insert
 * calendars and events through the ContentResolver, as another calendar app would, and read events
 * back as "title|end|status" strings, so a test can check what the app wrote. Each test has the
 * clock pinned by startClock, then starts the room screen and checks its visible texts, joined
 * with "|", against the provider's rows. The tests cover the calendar created on first start,
 * filtering by room, booking, extending, cancelling and ending from the room screen, and choosing
 * another device calendar in the settings.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dorvavik.visneto.fragments.ChangeAndroidCalendarFragment;
import se.dorvavik.visneto.service.android.AndroidCalendar;
import se.dorvavik.visneto.service.android.AndroidCalendarService;

@RunWith(RobolectricTestRunner.class)
public class AndroidCalendarTest {

    /**
     * Runs before every test, so meeting times built from DateTime.now() fall around midday and
     * the app reads the same shifted clock.
     */
    @Before
    public void startClock() {
        AppStart.startClock();
    }

    /**
     * Id of the calendar the app is set to use, read from the stored preferences, or -1 when none
     * has been stored yet.
     */
    public static long calendarId() {
        return RoomScreenTest.prefs().getLong("android_calendar_id", -1);
    }

    /**
     * Inserts a calendar row with both its name and its display name set to the given text, and
     * returns the new row's id, parsed from the URI that insert returns.
     */
    public static long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Calendars.CONTENT_URI, values));
    }

    /** An event as the device's calendar app stores it. */
    public static long addEvent(long calendar, DateTime start, DateTime end, String title, String location) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.DTSTART, start.getMillis());
        values.put(Events.DTEND, end.getMillis());
        values.put(Events.TITLE, title);
        values.put(Events.EVENT_LOCATION, location);
        // The confirmed status is set explicitly, so a later change to cancelled shows in events()
        // as a different status number.
        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, values));
    }

    /** Title, end and status of each event of the calendar, in start order. */
    public static List<String> events(long calendar) {
        List<String> events = new ArrayList<>();
        // Selects only the given calendar's rows, passing the id as a string selection argument,
        // and sorts by DTSTART, so index 0 of the result is the earliest event.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events.TITLE, Events.DTEND, Events.STATUS}, Events.CALENDAR_ID + " = ?",
                new String[]{"" + calendar}, Events.DTSTART)) {
            while (cursor.moveToNext()) {
                // Columns come back in projection order: title, end in millis, then status, giving
                // for example "Standup|<end millis>|<status>".
                events.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|" + cursor.getInt(2));
            }
        }
        return events;
    }

    /**
     * Flattens the room screen's texts into one string, so a test can use contains to check which
     * titles and phrases are shown.
     */
    static String screen(MainActivity activity) {
        return String.join("|", RoomScreenTest.screen(activity));
    }

    @Test
    public void firstStartCreatesTheVisnetoCalendarOnce() {
        VisnetoApplication app = (VisnetoApplication) RuntimeEnvironment.getApplication();
        List<AndroidCalendar> calendars = AndroidCalendarService.getAllCalendars(app);
        assertEquals(1, calendars.size());
        assertEquals("Visneto", calendars.get(0).name);
        assertEquals(calendars.get(0).id, calendarId());
        // Type 1 is what this device-calendar source stores; the other tests expect 2 for
        // Exchange, 3 for Google and 5 for Graph.
        assertEquals(1, RoomScreenTest.prefs().getInt("calendar_type", -1));

        // A calendar whose name differs only by a suffix is added before the restart, so the check
        // also covers a restart that finds more than the app's own calendar.
        addCalendar("Visneto (2)");
        app.onCreate();
        assertEquals(calendars, AndroidCalendarService.getAllCalendars(app));
        // The room screen takes its title from the chosen calendar's name.
        assertEquals("Visneto", ((TextView) RoomScreenTest.start().findViewById(R.id.room_name)).getText().toString());
    }

    @Test
    public void todaysAndTomorrowsMeetingsAreShownAndFilteredByRoom() {
        // Three events: one running now in Room 1, one tomorrow in Room 2, and one in another
        // calendar, which must never appear because only calendarId() is read.
        DateTime now = DateTime.now();
        addEvent(calendarId(), now.minusMinutes(10), now.plusMinutes(20), "Sprint review", "Room 1");
        addEvent(calendarId(), now.plusDays(1), now.plusDays(1).plusHours(1), "Retro", "Room 2");
        addEvent(addCalendar("Other"), now.plusMinutes(30), now.plusMinutes(40), "Elsewhere", "Room 1");
        // Free until tomorrow's meeting
        String all = screen(RoomScreenTest.start());
        assertTrue(all, all.contains("Sprint review") && all.contains("until Tomorrow") && !all.contains("Elsewhere"));

        // With the room-name filter on for "Room 1", tomorrow's Room 2 meeting drops out, so no
        // "until" text for a next meeting remains.
        RoomScreenTest.prefs().edit().putBoolean("android_filter_room_name", true).putString("android_room_name", "Room 1").commit();
        String filtered = screen(RoomScreenTest.start());
        assertTrue(filtered, filtered.contains("Room 1") && filtered.contains("Sprint review") && !filtered.contains("until"));
    }

    @Test
    public void meetingsAreBookedExtendedEndedAndCancelledInTheProvider() {
        DateTime now = DateTime.now();
        MainActivity activity = RoomScreenTest.start();
        // The add button opens a dialog fragment tagged "dialog". The looper has to idle first so
        // the fragment transaction runs and the dialog exists.
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Standup");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling one second lets the booking reach the provider before events() reads it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, events(calendarId()).size());
        assertTrue(events(calendarId()).get(0).startsWith("Standup|"));

        // The booking starts at the next whole minute
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // Tapping the current meeting opens a list dialog; item 2 extends the meeting, so its end
        // must move past 40 minutes after the test's start.
        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Field 1 of the "title|end|status" string is the end time in millis.
        long end = Long.parseLong(events(calendarId()).get(0).split("\\|")[1]);
        assertTrue(end > now.plusMinutes(40).getMillis());

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 cancels Standup. Retro starts five minutes before the test's start, while Standup
        // starts at the next whole minute, so in DTSTART order Standup moves to index 1, and that
        // row must carry the cancelled status.
        addEvent(calendarId(), now.minusMinutes(5), now.plusMinutes(30), "Retro", "");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(events(calendarId()).get(1).endsWith("|" + Events.STATUS_CANCELED));

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Index 0 is now Retro, the one meeting still running; item 1 ends it, so its end must be
        // at the present or earlier.
        end = Long.parseLong(events(calendarId()).get(0).split("\\|")[1]);
        assertTrue(events(calendarId()).toString(), end <= DateTime.now().getMillis());
    }

    @Test
    public void anotherDeviceCalendarIsChosenInTheSettings() {
        DateTime now = DateTime.now();
        long board = addCalendar("Board room");
        addEvent(board, now.minusMinutes(10), now.plusMinutes(20), "Budget", "");
        SettingsActivity settings = SettingsTest.openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings);
        // Clicking the calendar_type preference opens the calendar chooser list.
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "calendar_type"), 0);
        SettingsTest.idle();
        ListView list = settings.findViewById(R.id.list);
        // The chooser has six rows; rows 4 and 5 hold the device calendars. The loop finds which
        // of them has the new calendar's id, because the test does not fix their order.
        assertEquals(6, list.getAdapter().getCount());
        int row = 0;
        for (int i = 4; i < 6; i++) {
            if (((AndroidCalendar) list.getAdapter().getItem(i)).id == board) {
                row = i;
            }
        }
        list.performItemClick(null, row, row);
        SettingsTest.idle();
        assertTrue(SettingsTest.shown(settings) instanceof ChangeAndroidCalendarFragment);
        ((EditText) settings.findViewById(R.id.location_text)).setText("Board room");
        // Save sits in the options menu as an action view, so that view is clicked instead of the
        // menu item.
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        SettingsTest.idle();

        // After saving, the stored calendar id is the chosen one, and the room screen shows the
        // typed location name and the calendar's running meeting.
        assertEquals(board, calendarId());
        String screen = screen(RoomScreenTest.start());
        assertTrue(screen, screen.contains("Board room") && screen.contains("Budget"));
    }
}
