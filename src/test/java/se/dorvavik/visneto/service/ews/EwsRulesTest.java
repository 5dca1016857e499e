/*
 * Runs EWSCalendarService against an in-process EwsServer on a local URL. Setup registers two
 * users with one password, a room mailbox, delegate rights on the room for one user and
 * impersonation for the other. Each call reports asynchronously through a listener that appends to
 * results. Tests wait with await after every call so that the order of results is fixed.
 */
package se.dorvavik.visneto.service.ews;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import servers.EwsServer;

@RunWith(RobolectricTestRunner.class)
public class EwsRulesTest {
    private static final String ROOM = "room1@corp.example";
    private EwsServer server;
    private DateTime now;
    private final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        AppStart.startClock();
        now = DateTime.now();
        server = new EwsServer();
        server.users.put("delegate@corp.example", "secret");
        server.users.put("admin@corp.example", "secret");
        server.addMailbox(ROOM, "Room One");
        server.delegates.put("delegate@corp.example", Set.of(ROOM));
        server.impersonators.add("admin@corp.example");
    }

    @After
    public void stopServer() {
        // Stops the server after every test, including a failed one, so no server is left running
        // into the next test.
        server.stop();
    }

    /**
     * Writes the impersonate_user preference and passes the same flag to the constructor, so both
     * agree for the service under test.
     */
    private EWSCalendarService calendar(String user, boolean impersonate) {
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean("impersonate_user", impersonate).commit();
        return new EWSCalendarService(URI.create(server.url() + "/EWS/Exchange.asmx"), user, "secret", ROOM, impersonate,
                "Room One", RuntimeEnvironment.getApplication());
    }

    private final RetrievedAppointmentsResultListener retrieved = new RetrievedAppointmentsResultListener() {
        public void appointmentsRetrieved(Appointments appointments) {
            results.add("retrieved " + appointments.size());
        }

        public void appointmentsNotRetrieved(Exception exception) {
            results.add("not retrieved");
        }
    };

    private final CreateAppointmentResultListener created = new CreateAppointmentResultListener() {
        public void appointmentCreated(Appointment appointment) {
            results.add("created " + appointment.getTitle());
        }

        public void appointmentNotCreated(Exception exception) {
            results.add("not created " + exception.getClass().getSimpleName());
        }
    };

    /**
     * Blocks through AppStart.await until results holds exactly count entries.
     */
    private void await(int count) {
        AppStart.await(() -> results.size() == count);
    }

    @Test
    public void bookingIsRefusedOnlyWhenTheRoomIsBusy() {
        server.addAppointment(ROOM, now.plusMinutes(30), now.plusMinutes(60), "Taken", "Bo");
        EWSCalendarService calendar = calendar("delegate@corp.example", false);
        // 45–75 overlaps the taken 30–60 and is refused, while 60–90 starts just as it ends and is
        // created.
        calendar.create(new Appointment(now.plusMinutes(45), now.plusMinutes(75), "", "Overlap"), created);
        await(1);
        calendar.create(new Appointment(now.plusMinutes(60), now.plusMinutes(90), "", "Right after"), created);
        await(2);
        assertEquals(List.of("not created NotAcceptedByRoomException", "created Right after"), results);
    }

    @Test
    public void theRoomIsOpenedAsADelegateOrByImpersonationWhenAllowed() {
        server.addAppointment(ROOM, now.plusMinutes(30), now.plusMinutes(60), "Taken", "Bo");
        Interval today = new Interval(now.withTimeAtStartOfDay(), now.withTimeAtStartOfDay().plusDays(1));
        // Only the delegate without impersonation and the admin with impersonation can read the
        // room's one appointment. The admin is no delegate, and the delegate is not allowed to
        // impersonate, so those two calls fail.
        calendar("delegate@corp.example", false).retrieve(today, retrieved);
        await(1);
        calendar("admin@corp.example", false).retrieve(today, retrieved);
        await(2);
        calendar("admin@corp.example", true).retrieve(today, retrieved);
        await(3);
        calendar("delegate@corp.example", true).retrieve(today, retrieved);
        await(4);
        assertEquals(List.of("retrieved 1", "not retrieved", "retrieved 1", "not retrieved"), results);
    }

    @Test
    public void serverErrorsReachTheListener() {
        // The server has no appointment with id "missing", so its error arrives at
        // appointmentNotDeleted.
        calendar("delegate@corp.example", false).cancel(new Appointment("missing", now, now.plusHours(1), "", "Gone"),
                new DeleteAppointmentResultListener() {
                    public void appointmentDeleted(Appointment appointment) {
                        results.add("deleted");
                    }

                    public void appointmentNotDeleted(Exception exception) {
                        results.add("not deleted");
                    }
                });
        await(1);
        assertEquals(List.of("not deleted"), results);
    }
}
