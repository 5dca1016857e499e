/*
 * Robolectric tests that launch MainActivity through AppStart after starting its clock, then check
 * what the screen and the application hold. One test writes a meeting through
 * StandaloneCalendarService before launch and reads the room name and the meeting's texts back
 * from the views. The other two check that only one USB receiver stays registered across pauses,
 * and that a plug-in broadcast raises a toast with its action.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.standalone.StandaloneCalendarService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startClock() {
        AppStart.startClock();
    }

    @Test
    public void showsTheStandaloneMeetingOnTheClassicScreen() {
        // commit() writes synchronously, so calendar_type and the room name are stored before the
        // activity is launched below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("calendar_type", 4).putString("standalone_room_name", "Room 4").commit();
        DateTime now = DateTime.now();
        // The meeting began ten minutes ago and runs fifty more, so it is the current one when the
        // screen is read; the listener ignores both outcomes.
        new StandaloneCalendarService(RuntimeEnvironment.getApplication()).create(
                new Appointment(null, now.minusMinutes(10), now.plusMinutes(50), "Ann", "Sprint review"),
                new CreateAppointmentResultListener() {
                    public void appointmentCreated(Appointment appointment) {
                    }

                    public void appointmentNotCreated(Exception exception) {
                    }
                });

        MainActivity activity = AppStart.launch().get();
        // Runs the tasks queued on the main looper so that the loaded meeting reaches the views
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Room 4", ((TextView) activity.findViewById(R.id.room_name)).getText().toString());
        List<String> texts = AppStart.texts(activity.findViewById(R.id.primary_appointment));
        assertTrue(texts.toString(), texts.contains("Sprint review"));
        assertTrue(texts.toString(), texts.contains("Ann"));
    }

    @Test
    public void usbIsWatchedByOneReceiverAcrossPauses() {
        // Two pause and resume cycles: if a resume registered a receiver that the pause before it
        // had not removed, more than one would be found.
        AppStart.launch().pause().resume().pause().resume();
        Intent attached = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(attached).size());
    }

    @Test
    public void aPlugInBroadcastShowsItsAction() {
        MainActivity activity = AppStart.launch().get();
        ComponentName connector = new ComponentName("se.dorvavik.visneto", "se.dorvavik.visneto.PlugInConnector");
        for (String action : new String[] {"org.example.doorplugin.DOOR_OPENED", "org.example.doorplugin.DOOR_CLOSED"}) {
            // The intent names the PlugInConnector component explicitly; after the looper idles,
            // the latest toast must carry exactly the action that was sent.
            activity.sendBroadcast(new Intent(action).setComponent(connector));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, ShadowToast.getTextOfLatestToast());
        }
    }
}
