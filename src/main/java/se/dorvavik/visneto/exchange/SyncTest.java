/*
 * Lists the fixed room mailbox's appointments from now until the start of tomorrow, printing id,
 * times, duration, location, subject and organizer for each. Its getAppointments method binds the
 * given mailbox's calendar folder and queries it through a calendar view. CancelTest calls the
 * same method with its own interval.
 */
package se.dorvavik.visneto.exchange;

import java.util.Date;

import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.CalendarFolder;
import microsoft.exchange.webservices.data.CalendarView;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.Mailbox;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class SyncTest {

    public static final String ROOM = "room1@company.example";

    public static void main(String[] args) throws Exception {
        System.out.println("Get appointments");

        ExchangeService service = ExchangeServiceFactory.createService();

        DateTime time = new DateTime();
        // Starts at the current time, so meetings that ended earlier today are left out; a run at
        // 15:20 covers 15:20 to 00:00.
        Interval interval = new Interval(time, time.plusDays(1).withTimeAtStartOfDay());

        FindItemsResults<Appointment> appointments = new SyncTest().getAppointments(service, ROOM, interval);
        for (Appointment appointment : appointments.getItems()) {
            System.out.println("[ID] " + appointment.getId().getUniqueId());
            System.out.println("[Start] " + appointment.getStart());
            System.out.println("[End] " + appointment.getEnd());
            System.out.println("[Duration] " + appointment.getDuration());
            System.out.println("[Location] " + appointment.getLocation());
            System.out.println("[Subject] " + appointment.getSubject());
            System.out.println("[Organizer] " + appointment.getOrganizer().getName());
        }

        System.out.println("Done");
    }

    /**
     * Works for any mailbox address and interval; binding the folder is a server call and can
     * throw.
     */
    public FindItemsResults<Appointment> getAppointments(ExchangeService service, String address, Interval interval) throws Exception {
        Mailbox mb = new Mailbox(address);
        FolderId calFolderId = new FolderId(WellKnownFolderName.Calendar, mb);

        CalendarFolder calendarFolder = CalendarFolder.bind(service, calFolderId);

        // The EWS API takes java.util.Date, so the Joda interval's millisecond bounds are
        // converted.
        Date startDate = new Date(interval.getStartMillis());
        Date endDate = new Date(interval.getEndMillis());
        // A calendar view returns the appointments within the window, with recurring series
        // expanded into single occurrences.
        return calendarFolder.findAppointments(new CalendarView(startDate, endDate));
    }
}
