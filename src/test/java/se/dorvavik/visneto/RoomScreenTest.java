/*
 * Robolectric tests that drive MainActivity, its layouts and AdvancedBookingActivity end to end
 * against meetings stored through StandaloneCalendarService. Each test starts the clock, sets
 * calendar_type to 4 and changes further preferences, books meetings relative to DateTime.now(),
 * launches through start() and then clicks views and dialogs. After each step it idles the main
 * looper, so that posted and delayed work runs, before it checks the stored appointments or the
 * screen texts. CalendarServer, jsonCalendar and handleMeetings form a shared scenario that other
 * test classes can run against their own calendar servers, and AppStart.await covers work that
 * finishes off the main thread.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.fragments.DemoFragment;
import se.dorvavik.visneto.fragments.NightScreenFragment;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.standalone.StandaloneCalendarService;
import se.dorvavik.visneto.slotview.AdvancedBookingActivity;

// Native graphics, so that the platform clock views show the time
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomScreenTest {

    /**
     * Runs before each test, so every test begins on this calendar type unless it overwrites the
     * preference.
     */
    @Before
    public void standaloneCalendar() {
        AppStart.startClock();
        prefs().edit().putInt("calendar_type", 4).commit();
    }

    /**
     * The application's default preferences, which the activities read when they are created, so a
     * value must be committed before start().
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static StandaloneCalendarService calendar() {
        return new StandaloneCalendarService(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a meeting owned by Ann straight to the calendar, without any UI; both listener
     * callbacks do nothing, so a failed create goes unnoticed until an assertion fails.
     */
    static void book(DateTime start, DateTime end, String title) {
        calendar().create(new Appointment(null, start, end, "Ann", title), new CreateAppointmentResultListener() {
            public void appointmentCreated(Appointment appointment) {
            }

            public void appointmentNotCreated(Exception exception) {
            }
        });
    }

    /**
     * Launches MainActivity and lets one second of main looper time pass, so that delayed loading
     * and the first clock tick run before the caller reads the screen.
     */
    static MainActivity start() {
        MainActivity activity = AppStart.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * All texts under the window's decor view, which covers fragments and overlays as well as the
     * activity's own layout.
     */
    static List<String> screen(MainActivity activity) {
        return AppStart.texts(activity.getWindow().getDecorView());
    }

    /** A calendar server's meetings, as a stand-in keeps them. */
    interface CalendarServer {
        /** Someone else books a meeting; the stored event. */
        Object book(DateTime start, DateTime end, String title) throws Exception;

        /**
         * Deletes an event that book returned, without going through the room screen.
         */
        void remove(Object event);

        /** The end of the meeting with the title, or null when there is none. */
        DateTime end(String title);

        /**
         * Number of events the server holds, including ones whose end is already past.
         */
        int size();
    }

    /**
     * Books on the server's side and returns the stored event as JSON, so that jsonCalendar can
     * hand it back to remove.
     */
    interface Booker {
        JSONObject book(DateTime start, DateTime end, String title) throws Exception;
    }

    /** A stand-in's calendar that keeps events as JSON, with the title under titleKey. */
    static CalendarServer jsonCalendar(List<JSONObject> events, String titleKey, Booker booker) {
        // Searches the caller's list on every call, so events the booker adds or the app changes
        // show up without any copying.
        return new CalendarServer() {
            public Object book(DateTime start, DateTime end, String title) throws Exception {
                return booker.book(start, end, title);
            }

            public void remove(Object event) {
                events.remove(event);
            }

            public DateTime end(String title) {
                // The first event whose titleKey value equals the title wins; with duplicate
                // titles the later events are never seen.
                for (JSONObject event : events) {
                    if (title.equals(event.optString(titleKey))) {
                        // Reads end.dateTime as an ISO text; for example
                        // "2024-05-02T10:35:00+02:00" parses to that instant with its offset.
                        return new DateTime(event.optJSONObject("end").optString("dateTime"));
                    }
                }
                return null;
            }

            public int size() {
                return events.size();
            }
        };
    }

    /**
     * Through the room screen on a calendar server: the current meeting is extended by 15 minutes
     * and ended; a booking of the free slot is refused while someone else holds part of it, then
     * made; and the booking is deleted.
     */
    static void handleMeetings(CalendarServer server) throws Exception {
        // now is taken once, so every meeting time and expected end below is measured from the
        // same instant.
        DateTime now = DateTime.now();
        server.book(now.minusMinutes(10), now.plusMinutes(20), "Sprint review");
        MainActivity activity = start();
        // await is used rather than idling because the meetings come from a server and arrive off
        // the main thread.
        AppStart.await(() -> screen(activity).contains("Sprint review"));

        activity.findViewById(R.id.current_view).performClick();
        // Item 2 of the current meeting's dialog moves its end from now+20 to now+35 minutes, a 15
        // minute step, checked within one second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppStart.await(() -> Math.abs(server.end("Sprint review").getMillis() - now.plusMinutes(35).getMillis()) < 1000);
        activity.findViewById(R.id.current_view).performClick();
        // Item 1 ends the meeting; it stays on the server, but its end must no longer lie after
        // the current time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppStart.await(() -> !server.end("Sprint review").isAfter(DateTime.now()));

        // The add button appears only after the ended meeting leaves the primary view and the slot
        // shows as free.
        AppStart.await(() -> activity.findViewById(R.id.primary_appointment).findViewById(R.id.add_button) != null);
        activity.findViewById(R.id.primary_appointment).findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog booking = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) booking.findViewById(R.id.title)).setText("Standup");
        // Someone else takes now+10 to now+15 after the dialog has opened, inside the slot the
        // dialog offers, so the save must be refused.
        Object taken = server.book(now.plusMinutes(10), now.plusMinutes(15), "Taken");
        // Clears the toasts shown so far, so that the wait below can only end on the toast raised
        // by the refused save.
        ShadowToast.reset();
        booking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> ShadowToast.getLatestToast() != null);
        // Two events: the ended Sprint review and Taken, so no Standup was written.
        assertEquals(2, server.size());

        server.remove(taken);
        // Pressing the same dialog's button again works because the refused save left the dialog
        // open.
        booking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> server.end("Standup") != null);

        AppStart.await(() -> screen(activity).contains("Standup"));
        // Standup starts at the next whole minute, so it may have begun by now
        int shown = String.join("|", AppStart.texts(activity.findViewById(R.id.primary_appointment))).contains("Standup")
                ? R.id.primary_appointment : R.id.secondary_appointment;
        activity.findViewById(shown).findViewById(R.id.current_view).performClick();
        // Item 0 deletes the meeting, and end then finds no event titled Standup.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.await(() -> server.end("Standup") == null);
    }

    @Test
    public void everyLayoutShowsRoomClockDateAndMeeting() {
        prefs().edit().putString("standalone_room_name", "Room 4").commit();
        DateTime now = DateTime.now();
        book(now.minusMinutes(10), now.plusMinutes(50), "Sprint review");
        // The same meeting and room name are checked in every value of LayoutManager.Layout, each
        // in a freshly started activity.
        for (LayoutManager.Layout layout : LayoutManager.Layout.values()) {
            prefs().edit().putString("selected_layout", layout.name()).commit();
            String texts = String.join("|", screen(start()));
            assertTrue(layout + ": " + texts, texts.contains("Room 4"));
            // The clock shows this minute, or the last one when a minute began since it ticked
            assertTrue(layout + ": " + texts, texts.contains(DateTime.now().toString("h:mm"))
                    || texts.contains(DateTime.now().minusSeconds(2).toString("h:mm")));
            assertTrue(layout + ": " + texts, texts.contains("Sprint review"));
        }
    }

    @Test
    public void darkThemeIsChosenBySetting() {
        // With no use_dark_theme stored the light theme is used; the second start() reads the
        // setting only because a new activity is created.
        assertEquals(R.style.ThemeLight, start().getThemeResId());
        prefs().edit().putBoolean("use_dark_theme", true).commit();
        assertEquals(R.style.ThemeDark, start().getThemeResId());
    }

    @Test
    public void quickBookingBooksTheFreeSlotWithTheTitleItRequires() {
        // With this setting false, an empty title must be refused with a toast and nothing
        // written.
        prefs().edit().putBoolean("allow_booking_without_title", false).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Pressing save with the title still empty; the toast text is compared with the string
        // resource, not a literal.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.title_must_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(calendar().readAppointments().isEmpty());
        ((EditText) dialog.findViewById(R.id.title)).setText("Standup");
        // The plus button changes the slot being booked; the test checks only that the meeting is
        // stored with its title and the dialog closes.
        dialog.findViewById(R.id.plus).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Appointments stored = calendar().readAppointments();
        assertEquals(1, stored.size());
        assertEquals("Standup", stored.first().getTitle());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void currentMeetingIsExtendedAndEndedFromItsDialog() {
        DateTime now = DateTime.now();
        // Sprint review began ten minutes ago and ends in twenty, so it fills the current view
        // whose dialog is opened below.
        book(now.minusMinutes(10), now.plusMinutes(20), "Sprint review");
        MainActivity activity = start();

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Extending moves the end by 15 minutes, from now+20 to now+35; the delta of 1000 ms
        // allows for the time spent since now was read.
        assertEquals(now.plusMinutes(35).getMillis(), calendar().readAppointments().first().getEnd().getMillis(), 1000);

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Ending this meeting leaves no stored appointment, unlike handleMeetings, where the ended
        // event stays on the server.
        assertTrue(calendar().readAppointments().isEmpty());
    }

    @Test
    public void dayListBooksAndCancelsAndClosesWhenIdle() {
        DateTime now = DateTime.now();
        // The only meeting runs from now+5 to now+35, so today's list has three rows and the next
        // day's has one.
        book(now.plusMinutes(5), now.plusMinutes(35), "Sprint review");
        MainActivity main = start();
        main.findViewById(R.id.book_appointment).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvancedBookingActivity.class.getName(), next.getComponent().getClassName());

        AdvancedBookingActivity dayList = Robolectric.buildActivity(AdvancedBookingActivity.class, next).setup().get();
        // Two seconds let the slots load and the adapter fill before its rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView rows = dayList.findViewById(R.id.slot_list);
        assertEquals(3, rows.getAdapter().getCount());
        TextView day = dayList.findViewById(R.id.listMenuCurrent);
        dayList.findViewById(R.id.listMenuNext).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The header shows tomorrow's date in DateUtil's format, and the count of one row confirms
        // that another day was loaded.
        assertEquals(DateUtil.formatDate(now.plusDays(1), dayList), day.getText().toString());
        assertEquals(1, rows.getAdapter().getCount());
        dayList.findViewById(R.id.listMenuPrevious).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, rows.getAdapter().getCount());

        // Row 2 of today's list opens the booking dialog; saving Retro there gives two stored
        // appointments.
        rows.getAdapter().getView(2, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog booking = (AlertDialog) ((DialogFragment) dayList.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) booking.findViewById(R.id.title)).setText("Retro");
        booking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calendar().readAppointments().size());

        // Row 1 is the booked Sprint review; confirming its dialog deletes it, so Retro is the
        // only appointment left.
        rows.getAdapter().getView(1, null, rows).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Retro", calendar().readAppointments().first().getTitle());
        assertEquals(1, calendar().readAppointments().size());

        // Three minutes without input close the day list, which the test sees as isFinishing().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(dayList.isFinishing());
    }

    @Test
    public void unacceptedMeetingIsEndedAndUpcomingOneIsCheckedIn() {
        // Accept handling is turned on with before and after times given as text, in the form the
        // preferences store them.
        prefs().edit().putBoolean("accept_handling_enabled", true)
                .putString("accept_handling_before_time", "600")
                .putString("accept_handling_after_time", "300").commit();
        DateTime now = DateTime.now();
        // Nobody came began ten minutes ago and was never accepted; the test expects it removed by
        // the time the screen is up, leaving one appointment.
        book(now.minusMinutes(10), now.plusMinutes(1), "Nobody came");
        book(now.plusMinutes(2), now.plusMinutes(30), "Sprint review");
        MainActivity activity = start();

        assertEquals(1, calendar().readAppointments().size());
        // Sprint review starts in two minutes, so its accept button is found in the secondary view
        // and must be showing.
        View accept = activity.findViewById(R.id.secondary_appointment).findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals(View.GONE, accept.getVisibility());
        // The check-in is recorded in the AcceptHandler singleton under the stored appointment's
        // id, so it outlasts the click.
        assertTrue(AcceptHandler.INSTANCE.isAccepted(calendar().readAppointments().first().getId()));
    }

    @Test
    public void keyPressChecksInWhenMotionSensorIsOn() {
        // With the motion sensor setting on, a key press stands for someone in the room.
        prefs().edit().putBoolean("accept_handling_enabled", true).putBoolean("motion_sensor_activated", true)
                .putString("accept_handling_after_time", "300").commit();
        DateTime now = DateTime.now();
        // The meeting began a minute ago, so its accept button is shown in the primary view.
        book(now.minusMinutes(1), now.plusMinutes(30), "Sprint review");
        MainActivity activity = start();
        View accept = activity.findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());

        // Space is sent to the activity rather than to a view; after one second of looper time the
        // meeting must count as accepted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, accept.getVisibility());
        assertTrue(AcceptHandler.INSTANCE.isAccepted(calendar().readAppointments().first().getId()));
    }

    @Test
    public void nightScreenCoversTheScreenAndATapWakesIt() {
        // The window runs from one hour before now to one hour after, written as H:m, for example
        // 9:5 for 09:05, so the current time always lies inside it.
        LocalTime now = LocalTime.now();
        prefs().edit().putBoolean("night_screen_enabled", true)
                .putString("night_screen_start", now.minusHours(1).toString("H:m"))
                .putString("night_screen_end", now.plusHours(1).toString("H:m")).commit();
        MainActivity activity = start();
        // Six seconds of looper time give the screen's periodic checks the chance to put the night
        // screen fragment in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Fragment night = activity.getFragmentManager().findFragmentById(R.id.background_layout);
        assertTrue(night instanceof NightScreenFragment);

        // A tap on the fragment's view must remove it from the activity.
        night.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(night.isAdded());
    }

    @Test
    public void demoScreenComesAfterTwentyFiveMinutes() {
        MainActivity activity = start();
        // At 24 minutes no demo fragment is there; a further minute and two seconds crosses the 25
        // minute mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
        assertNull(activity.getFragmentManager().findFragmentByTag("demo"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(2));
        DemoFragment demo = (DemoFragment) activity.getFragmentManager().findFragmentByTag("demo");
        assertTrue(demo != null);

        // A tap counts five minutes down
        demo.getView().performClick();
        // 210 seconds are three and a half of the five minutes, leaving ninety seconds, for which
        // the countdown is expected to read 1 minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(210));
        String resuming = activity.getString(R.string.demo_resuming_in) + " 1 minute";
        TextView countdown = demo.getView().findViewById(R.id.resume_demo);
        AppStart.await(() -> resuming.equals(countdown.getText().toString()));
    }

    @Test
    public void crashLogIsShownAndCanBeCleared() {
        // The stored log is shown at startup because show_crash_log_at_startup is true.
        prefs().edit().putBoolean("show_crash_log_at_startup", true).putString("crash_log", "boom at 03:00").commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("boom at 03:00", shadowOf(dialog).getMessage().toString());
        // The negative button clears the log: the preference then holds an empty string rather
        // than being removed, so the null default is not returned.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("crash_log", null));
    }

    /** Books the slot that Milano's quick booking offers. */
    private static void milanoQuickBooking(MainActivity activity, String title) {
        // The quick booking dialog is a DialogFragment tagged dialog and saves through its own
        // button rather than an AlertDialog button.
        activity.findViewById(R.id.quick_booking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog booking = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) booking.findViewById(R.id.title)).setText(title);
        booking.findViewById(R.id.appointment_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void milanoBooksHandlesAndListsMeetings() {
        // The Milano layout is chosen by the enum name stored in selected_layout.
        prefs().edit().putString("selected_layout", "MILANO").commit();
        DateTime now = DateTime.now();
        book(now.minusMinutes(10), now.plusMinutes(20), "Sprint review");
        MainActivity activity = start();

        // In Milano the current meeting's dialog opens from the main clock, and its extend button
        // moves the end from now+20 to now+35 minutes.
        activity.findViewById(R.id.milano_main_clock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.milano_extend_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(now.plusMinutes(35).getMillis(), calendar().readAppointments().first().getEnd().getMillis(), 1000);
        activity.findViewById(R.id.milano_main_clock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.milano_end_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calendar().readAppointments().isEmpty());

        // Once the meeting has ended the room is free, and quick booking stores Retro as the only
        // appointment.
        milanoQuickBooking(activity, "Retro");
        assertEquals("Retro", calendar().readAppointments().first().getTitle());

        activity.findViewById(R.id.milano_advanced_booking).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup rows = activity.findViewById(R.id.milano_appointment_items);
        String texts = String.join("|", AppStart.texts(rows));
        assertTrue(texts, texts.contains("Retro"));
        // Clicks every row whose texts contain Retro, so the delete dialog below belongs to that
        // meeting.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppStart.texts(rows.getChildAt(i)).contains("Retro")) {
                rows.getChildAt(i).performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.milano_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calendar().readAppointments().isEmpty());
    }

    @Test
    public void milanoKeepsALongMeetingBusyAroundAShorterOneWithinIt() {
        prefs().edit().putString("selected_layout", "MILANO").commit();
        DateTime now = DateTime.now();
        // Call, from now-5 to now+20, lies wholly inside Offsite, from now-10 to now+60.
        book(now.minusMinutes(10), now.plusMinutes(60), "Offsite");
        book(now.minusMinutes(5), now.plusMinutes(20), "Call");
        MainActivity activity = start();

        milanoQuickBooking(activity, "Retro");
        // Each appointment must be Retro exactly when it starts at or after now+60, so quick
        // booking placed Retro only once Offsite ends.
        for (Appointment appointment : calendar().readAppointments()) {
            assertTrue(appointment.getTitle().equals("Retro") == !appointment.getStart().isBefore(now.plusMinutes(60)));
        }

        activity.findViewById(R.id.milano_advanced_booking).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String texts = String.join("|", AppStart.texts(activity.findViewById(R.id.milano_appointment_items)));
        // No free row begins when Call ends, within Offsite
        assertFalse(texts, texts.contains(now.plusMinutes(20).toString("HH:mm") + " - "));
    }

    @Test
    public void milanoBookingPageStopsItsSpinnerWhenNoAnswerComes() {
        prefs().edit().putString("selected_layout", "MILANO").commit();
        MainActivity activity = start();
        activity.findViewById(R.id.milano_advanced_booking).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View progress = activity.findViewById(R.id.slot_progress);
        // When the first day has loaded, the slot list's spinner must be hidden.
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // Without a network no day is asked for, and the next day can still be chosen
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the page asks for no day, yet moving to the next day still
        // changes the date text.
        shadowOf(network).setActiveNetworkInfo(null);
        TextView date = activity.findViewById(R.id.milano_date);
        activity.findViewById(R.id.milano_next_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, progress.getVisibility());
        String tomorrow = date.getText().toString();
        activity.findViewById(R.id.milano_next_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tomorrow.equals(date.getText().toString()));

        // An Exchange server that cannot be reached
        shadowOf(network).setActiveNetworkInfo(connected);
        // calendar_type 2 with an address that refuses connections, so loading the booking page
        // fails and the spinner must still be hidden afterwards.
        prefs().edit().putInt("calendar_type", 2).putString("exchange_uri", "http://127.0.0.1:1/EWS/Exchange.asmx")
                .putString("exchange_user", "roommanager").putString("exchange_room_email", "room1@company.example").commit();
        MainActivity failing = start();
        failing.findViewById(R.id.milano_advanced_booking).performClick();
        AppStart.await(() -> failing.findViewById(R.id.slot_progress).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void milanoMeetingIsEndedAfterTheScreenIsRecreated() {
        prefs().edit().putString("selected_layout", "MILANO").commit();
        // The meeting is booked only after the first launch, so the screen shows it only if the
        // recreated activity loads it again.
        ActivityController<MainActivity> controller = AppStart.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DateTime now = DateTime.now();
        book(now.minusMinutes(10), now.plusMinutes(20), "Sprint review");
        controller.recreate();
        View clock = controller.get().findViewById(R.id.milano_main_clock);
        // The clock becomes clickable once the recreated screen has loaded the meeting; clicking
        // earlier would open no dialog.
        AppStart.await(clock::isClickable);
        clock.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.milano_end_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calendar().readAppointments().isEmpty());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void milanoClockTakesAThirdOfTheScreenInPixels() {
        prefs().edit().putString("selected_layout", "MILANO").commit();
        MainActivity activity = start();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The clock's text size is 35 percent of the screen width in pixels; for example a width
        // of 1000 px gives 350 px, with a tolerance of one.
        assertEquals(width * 35 / 100, ((TextView) activity.findViewById(R.id.milano_main_clock)).getTextSize(), 1);
    }

    @Test
    public void philipsLedShowsTheStateAndImagesAreLoaded() throws Exception {
        // ShadowBuild sets the brand and model so that the app takes its LED bar path.
        ShadowBuild.setBrand("Philips");
        ShadowBuild.setModel("10BDL3051T");
        ByteArrayOutputStream led = new ByteArrayOutputStream();
        ServerSocket ledPort = new ServerSocket(5000, 50, InetAddress.getLoopbackAddress());
        // Accepts connections on the loopback socket one after another and appends each one's
        // bytes to led, until closing the socket ends accept() with an IOException.
        Thread ledReader = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = ledPort.accept()) {
                        socket.getInputStream().transferTo(led);
                    }
                }
            } catch (IOException closed) {
            }
        });
        ledReader.start();

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; every path is answered with the same 4 by 4
        // PNG, so the logo and the background get the same image.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort();
        prefs().edit().putBoolean("led_bar_activated", true)
                .putString("logo_url", base + "/logo.png").putString("bg_url", base + "/bg.png").commit();
        DateTime now = DateTime.now();
        book(now.minusMinutes(10), now.plusMinutes(20), "Sprint review");
        try {
            MainActivity activity = start();
            // A half second of real time gives the image downloads and LED writes on other threads
            // time to finish before the looper runs their results.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            ImageView logo = activity.findViewById(R.id.logo);
            assertEquals(View.VISIBLE, logo.getVisibility());
            assertTrue(logo.getDrawable() instanceof BitmapDrawable);
            assertTrue(activity.findViewById(R.id.background_layout).getBackground() instanceof BitmapDrawable);
            byte[] booked = {9, 1, 0, (byte) 0xF3, 1, (byte) 0xFF, 0, 0};
            byte[] frames = led.toByteArray();
            // The eight bytes before the last byte written must equal booked; frames needs at
            // least nine bytes, or copyOfRange throws.
            assertArrayEquals(booked, Arrays.copyOfRange(frames, frames.length - 9, frames.length - 1));
        } finally {
            // Closing the socket stops the reader thread, and the HTTP server is stopped even when
            // an assertion fails.
            ledPort.close();
            images.stop(0);
        }
    }

    @Test
    public void nightScreenWindowWrapsPastMidnightAndNeedsDistinctEnds() {
        // The clock is set to 23:00 on the next day, so each window below is judged against that
        // hour.
        SystemClock.setCurrentTimeMillis(DateTime.now().plusDays(1).withTime(23, 0, 0, 0).getMillis());
        // Each row gives a start, an end and the expected state: 22:00 to 6:00 wraps past midnight
        // and covers 23:00, 6:00 to 22:00 does not, and equal ends mean no window.
        String[][] windows = {{"22:00", "6:00", "on"}, {"6:00", "22:00", "off"}, {"0:00", "0:00", "off"}};
        for (String[] window : windows) {
            prefs().edit().putBoolean("night_screen_enabled", true)
                    .putString("night_screen_start", window[0]).putString("night_screen_end", window[1]).commit();
            MainActivity activity = start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            boolean on = activity.getFragmentManager().findFragmentById(R.id.background_layout) instanceof NightScreenFragment;
            assertEquals(String.join("-", window), window[2].equals("on"), on);
        }
    }
}
