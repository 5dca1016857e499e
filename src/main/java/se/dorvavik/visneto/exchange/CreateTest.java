/*
 * Command-line routine that books a 30-minute meeting, starting now, in the fixed room mailbox's
 * calendar. It books only after a free/busy lookup finds nothing overlapping. The lookup spans
 * whole days around the slot, each returned event is tested against the slot itself, and a failed
 * lookup blocks the booking.
 */
package se.dorvavik.visneto.exchange;

import java.util.ArrayList;
import java.util.List;

import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.AttendeeAvailability;
import microsoft.exchange.webservices.data.AttendeeInfo;
import microsoft.exchange.webservices.data.AvailabilityData;
import microsoft.exchange.webservices.data.CalendarEvent;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.Mailbox;
import microsoft.exchange.webservices.data.ServiceError;
import microsoft.exchange.webservices.data.TimeWindow;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class CreateTest {

    public static final String ROOM = "room1@company.example";

    public static void main(String[] args) throws Exception {
        ExchangeService service = ExchangeServiceFactory.createService();

        DateTime start = new DateTime();
        Interval interval = new Interval(start, start.plusMinutes(30));

        // Widens the slot to whole days for the availability query. For a 14:10 start the slot is
        // 14:10–14:40 and the query runs from 00:00 today to 00:00 tomorrow. For a 23:50 start the
        // slot ends at 00:20, so the query ends at 00:00 two days after the start day.
        Interval intervalDays = interval.withStart(interval.getStart().withTimeAtStartOfDay())
                .withEnd(interval.getEnd().plusDays(1).withTimeAtStartOfDay());

        List<AttendeeInfo> attendees = new ArrayList<>();
        attendees.add(new AttendeeInfo(ROOM));
        // Set by any failed lookup or any overlapping event, and never cleared.
        boolean conflict = false;

        GetUserAvailabilityResults results = service.getUserAvailability(attendees,
                new TimeWindow(intervalDays.getStart().toDate(), intervalDays.getEnd().toDate()),
                AvailabilityData.FreeBusy);
        for (AttendeeAvailability av : results.getAttendeesAvailability()) {
            // A failed lookup counts as a conflict, since the room's occupancy is unknown.
            if (av.getErrorCode() != ServiceError.NoError) {
                conflict = true;
            } else {
                for (CalendarEvent calEvent : av.getCalendarEvents()) {
                    Interval eventInterval = new Interval(calEvent.getStartTime().getTime(), calEvent.getEndTime().getTime());
                    // Joda overlaps treats touching intervals as separate, so an event from 14:40
                    // to 15:00 does not clash with a 14:10–14:40 slot.
                    if (eventInterval.overlaps(interval)) {
                        conflict = true;
                    }
                }
            }
        }
        if (!conflict) {
            System.out.println("Resource is vacant");
            Appointment appointment = new Appointment(service);

            Mailbox mb = new Mailbox(ROOM);
            // Saving into the room mailbox's calendar folder puts the meeting straight onto the
            // room's calendar.
            FolderId calFolderId = new FolderId(WellKnownFolderName.Calendar, mb);

            appointment.setSubject("Testmöte");
            appointment.setLocation("Rum 1");
            appointment.setStart(interval.getStart().toDate());
            appointment.setEnd(interval.getEnd().toDate());

            appointment.save(calFolderId);
        }
        else {
            System.out.println("Resource is occupied");
        }
    }
}
