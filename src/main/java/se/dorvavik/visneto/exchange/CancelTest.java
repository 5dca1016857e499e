/*
 * Command-line routine that deletes every appointment in the fixed room mailbox's calendar from
 * the start of today to the start of tomorrow, sending cancellations to attendees. It reuses
 * SyncTest.getAppointments for the lookup and the shared factory for the EWS connection.
 */
package se.dorvavik.visneto.exchange;

import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.SendCancellationsMode;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class CancelTest {

    public static final String ROOM = "room1@company.example";

    public static void main(String[] args) throws Exception {
        ExchangeService service = ExchangeServiceFactory.createService();

        DateTime time = new DateTime();
        // For example, a run at 15:20 covers 00:00 today to 00:00 tomorrow, so meetings already
        // over today are cancelled too.
        Interval interval = new Interval(time.withTimeAtStartOfDay(), time.plusDays(1).withTimeAtStartOfDay());

        SyncTest syncTest = new SyncTest();
        FindItemsResults<Appointment> appointments = syncTest.getAppointments(service, ROOM, interval);
        for (Appointment appointment : appointments.getItems()) {
            ItemId itemId = appointment.getId();
            System.out.println("Cancel meeting " + itemId.toString());
            // Each item is bound again by id before the hard delete, which removes it permanently
            // instead of moving it to deleted items.
            Appointment.bind(service, itemId).delete(DeleteMode.HardDelete, SendCancellationsMode.SendOnlyToAll);
        }
    }
}
