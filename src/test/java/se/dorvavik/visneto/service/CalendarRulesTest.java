/*
 * Inserts events into the calendar provider through AndroidCalendarTest and runs CurrentService's
 * cached calendar against them. The listeners append either the retrieved titles, a created title
 * or an outcome label to results, and each test compares that list. Calls complete before the
 * asserts, since no test waits on them.
 */
package se.dorvavik.visneto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dorvavik.visneto.AndroidCalendarTest;
import se.dorvavik.visneto.AppStart;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;

/**
 * The rules of the device calendar and the cache in front of it, as CurrentService joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    /**
     * Holds one entry per listener callback: a list of titles for each retrieval, or the exception
     * or label for a failure.
     */
    private final List<Object> results = new ArrayList<>();
    private DateTime now;

    private final RetrievedAppointmentsResultListener retrieved = new RetrievedAppointmentsResultListener() {
        public void appointmentsRetrieved(Appointments appointments) {
            List<String> titles = new ArrayList<>();
            for (Appointment appointment : appointments) {
                titles.add(appointment.getTitle());
            }
            results.add(titles);
        }

        public void appointmentsNotRetrieved(Exception exception) {
            results.add(exception);
        }
    };

    @Before
    public void startClock() {
        AppStart.startClock();
        now = DateTime.now();
    }

    /**
     * invalidate comes before get, so a service obtained after a change of sync_interval is set up
     * again from the preferences.
     */
    private static CachedCalendarService calendar() {
        CurrentService.INSTANCE.invalidate();
        return CurrentService.INSTANCE.get(RuntimeEnvironment.getApplication());
    }

    private static long event(DateTime start, DateTime end, String title) {
        return AndroidCalendarTest.addEvent(AndroidCalendarTest.calendarId(), start, end, title, "");
    }

    @Test
    public void onlyOverlappingLiveEventsOfTheCalendarAreRetrievedInStartOrder() {
        event(now.plusMinutes(30), now.plusMinutes(40), "Second");
        event(now.minusMinutes(30), now.plusMinutes(5), "First");
        event(now.minusMinutes(30), now, "Ended at the window start");
        event(now.plusHours(2), now.plusHours(3), "After the window");
        long cancelled = event(now.plusMinutes(10), now.plusMinutes(20), "Cancelled");
        AndroidCalendarTest.addEvent(AndroidCalendarTest.addCalendar("Other"), now, now.plusMinutes(5), "Other room", "");
        // The cancellation goes to the backing service, the one behind the cache.
        calendar().getBacking().cancel(new Appointment("" + cancelled, now, now.plusMinutes(1), "", ""), new DeleteAppointmentResultListener() {
            public void appointmentDeleted(Appointment appointment) {
            }

            public void appointmentNotDeleted(Exception exception) {
                throw new AssertionError(exception);
            }
        });

        calendar().retrieve(new Interval(now, now.plusHours(1)), retrieved);
        assertEquals(List.of(List.of("First", "Second")), results);
    }

    @Test
    public void bookingIsRefusedOnlyWhenItOverlaps() {
        event(now.plusMinutes(10), now.plusMinutes(20), "Taken");
        CreateAppointmentResultListener created = new CreateAppointmentResultListener() {
            public void appointmentCreated(Appointment appointment) {
                results.add(appointment.getTitle());
            }

            public void appointmentNotCreated(Exception exception) {
                results.add(exception.getClass().getSimpleName());
            }
        };
        // 15–25 overlaps the taken 10–20 and is refused, while 20–30 only touches its end and is
        // accepted.
        calendar().create(new Appointment(now.plusMinutes(15), now.plusMinutes(25), "", "Overlap"), created);
        calendar().create(new Appointment(now.plusMinutes(20), now.plusMinutes(30), "", "Right after"), created);
        assertEquals(List.of("NotAcceptedByRoomException", "Right after"), results);
    }

    @Test
    public void cacheTimeComesFromSyncInterval() throws Exception {
        Interval day = new Interval(now.withTimeAtStartOfDay(), now.withTimeAtStartOfDay().plusDays(1));
        // For each value, the day is retrieved, an event is added, and the day is retrieved again
        // after 1.1 s. Only "0" gives a different second result; "180" and the unparsable value
        // both return the cached one.
        String[] syncIntervals = {"180", "not a number", "0"};
        for (int i = 0; i < syncIntervals.length; i++) {
            String syncInterval = syncIntervals[i];
            results.clear();
            RuntimeEnvironment.getApplication().getSharedPreferences(
                    RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                    .edit().putString("sync_interval", syncInterval).commit();
            CachedCalendarService calendar = calendar();
            calendar.retrieve(day, retrieved);
            event(now.plusMinutes(i), now.plusMinutes(50), syncInterval);
            Thread.sleep(1100);
            calendar.retrieve(day, retrieved);
            assertEquals(syncInterval, syncInterval.equals("0"), !results.get(0).equals(results.get(1)));
        }
    }

    @Test
    public void endingCancelsAMeetingNotStartedAndRefusesOneOver() {
        long future = event(now.plusMinutes(10), now.plusMinutes(20), "Later");
        EndAppointmentResultListener ended = new EndAppointmentResultListener() {
            public void appointmentEnded(Appointment appointment) {
                results.add("ended " + appointment.getTitle());
            }

            public void appointmentNotEnded(Exception exception) {
                results.add("not ended");
            }
        };
        // The future meeting is ended, which cancels it. The meeting that is already over, with id
        // "1", is refused, and the provider row of the first event then ends with "|2".
        calendar().end(new Appointment("" + future, now.plusMinutes(10), now.plusMinutes(20), "", "Later"), ended);
        calendar().end(new Appointment("1", now.minusMinutes(20), now.minusMinutes(10), "", "Over"), ended);
        assertEquals(List.of("ended Later", "not ended"), results);
        assertTrue(AndroidCalendarTest.events(AndroidCalendarTest.calendarId()).get(0).endsWith("|2"));
    }

    @Test
    public void extendingShrinksToTheFreeGapBeforeTheNextMeeting() {
        // Asked for 30 more minutes, the current meeting would run to now + 40 and clash with
        // "Next" at now + 20. The assert expects the row to show its end at exactly now + 20.
        long current = event(now.minusMinutes(10), now.plusMinutes(10), "Current");
        event(now.plusMinutes(20), now.plusMinutes(30), "Next");
        calendar().extend(new Appointment("" + current, now.minusMinutes(10), now.plusMinutes(10), "", "Current"), 30,
                new ExtendAppointmentResultListener() {
                    public void appointmentExtended(Appointment appointment) {
                    }

                    public void appointmentNotExtended(Exception exception) {
                    }
                });
        assertEquals("Current|" + now.plusMinutes(20).getMillis() + "|1", AndroidCalendarTest.events(AndroidCalendarTest.calendarId()).get(0));
    }
}
