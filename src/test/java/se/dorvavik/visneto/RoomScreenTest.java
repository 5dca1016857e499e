package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.standalone.StandaloneCalendarService;

// Native graphics, so that the platform clock views show the time
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomScreenTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static StandaloneCalendarService calendar() {
        return new StandaloneCalendarService(RuntimeEnvironment.getApplication());
    }

    static void book(DateTime start, DateTime end, String title) {
        calendar().create(new Appointment(null, start, end, "Ann", title), new CreateAppointmentResultListener() {
            public void appointmentCreated(Appointment appointment) {
            }

            public void appointmentNotCreated(Exception exception) {
            }
        });
    }

    static MainActivity start() {
        MainActivity activity = AppStart.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static List<String> screen(MainActivity activity) {
        return AppStart.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void everyLayoutShowsRoomClockDateAndMeeting() {
        prefs().edit().putString("standalone_room_name", "Room 4").commit();
        DateTime now = DateTime.now();
        book(now.minusMinutes(10), now.plusMinutes(50), "Sprint review");
        for (LayoutManager.Layout layout : LayoutManager.Layout.values()) {
            prefs().edit().putString("selected_layout", layout.name()).commit();
            String texts = String.join("|", screen(start()));
            assertTrue(layout + ": " + texts, texts.contains("Room 4"));
            assertTrue(layout + ": " + texts, texts.contains(DateTime.now().toString("h:mm")));
            assertTrue(layout + ": " + texts, texts.contains("Sprint review"));
        }
    }

    @Test
    public void darkThemeIsChosenBySetting() {
        assertEquals(R.style.ThemeLight, start().getThemeResId());
        prefs().edit().putBoolean("use_dark_theme", true).commit();
        assertEquals(R.style.ThemeDark, start().getThemeResId());
    }

    @Test
    public void quickBookingBooksTheFreeSlot() {
        MainActivity activity = start();
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Standup");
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
        book(now.minusMinutes(10), now.plusMinutes(20), "Sprint review");
        MainActivity activity = start();

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now.plusMinutes(35).getMillis(), calendar().readAppointments().first().getEnd().getMillis(), 1000);

        activity.findViewById(R.id.current_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calendar().readAppointments().isEmpty());
    }
}
