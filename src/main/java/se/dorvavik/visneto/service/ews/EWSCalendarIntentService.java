/*
 * Runs Exchange Web Services calendar and mail operations for a room mailbox, one Intent at a time
 * on the IntentService worker thread, and reports each outcome through the ResultReceiver carried
 * in the Intent. onHandleIntent builds a configured ExchangeService from the Intent extras with
 * createService, then dispatches on the Intent action. The toAppAppointment and
 * toExchangeAppointment methods convert between the app's Appointment and the EWS Appointment.
 * Each outcome handled inside the try is sent as a Bundle: RESULT_SUCCESS with the action's result
 * under an EXTRA_ key, or RESULT_EXCEPTION with the thrown exception under EXTRA_EXCEPTION.
 */
package se.dorvavik.visneto.service.ews;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.net.URI;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.Attendee;
import microsoft.exchange.webservices.data.AttendeeAvailability;
import microsoft.exchange.webservices.data.AttendeeInfo;
import microsoft.exchange.webservices.data.AvailabilityData;
import microsoft.exchange.webservices.data.BodyType;
import microsoft.exchange.webservices.data.CalendarEvent;
import microsoft.exchange.webservices.data.CalendarFolder;
import microsoft.exchange.webservices.data.CalendarView;
import microsoft.exchange.webservices.data.ConflictResolutionMode;
import microsoft.exchange.webservices.data.ConnectingIdType;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.ITraceListener;
import microsoft.exchange.webservices.data.ImpersonatedUserId;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.Mailbox;
import microsoft.exchange.webservices.data.MeetingResponseType;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.NameResolution;
import microsoft.exchange.webservices.data.NameResolutionCollection;
import microsoft.exchange.webservices.data.SendCancellationsMode;
import microsoft.exchange.webservices.data.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.ServiceError;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.TimeWindow;
import microsoft.exchange.webservices.data.WebCredentialsWithTrustManager;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.UnifiedTrustManager;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.common.VLog;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.NotAcceptedByRoomException;

/**
 * Implements ITraceListener so that, with verbose logging on, createService can register this
 * service itself to receive the EWS request and response trace.
 */
public class EWSCalendarIntentService extends IntentService implements ITraceListener {
    private static final String TAG = "EWSCalendarIntentService";

    /**
     * Result codes passed to ResultReceiver.send; with RESULT_EXCEPTION the Bundle holds the
     * Throwable under EXTRA_EXCEPTION instead of a result.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_EXCEPTION = 1;

    /**
     * EXTRA_USER, EXTRA_PASSWORD, EXTRA_URI, EXTRA_IMPERSONATE_USER and EXTRA_EWS_VERBOSE_LOGGING
     * configure the connection in createService; the other keys carry per-action inputs and
     * outputs.
     */
    public final static String EXTRA_USER = "EXTRA_USER";
    public final static String EXTRA_ROOM_EMAIL = "EXTRA_ROOM_EMAIL";
    public final static String EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME";
    public final static String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    public final static String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public final static String EXTRA_URI = "EXTRA_URI";
    public final static String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    public final static String EXTRA_APPOINTMENT = "EXTRA_APPOINTMENT";
    public final static String EXTRA_APPOINTMENTS = "EXTRA_APPOINTMENTS";
    public final static String EXTRA_EXCEPTION = "EXTRA_EXCEPTION";
    public final static String EXTRA_EXTEND_MINUTES = "EXTRA_EXTEND_MINUTES";
    public final static String EXTRA_STRING = "EXTRA_STRING";
    public final static String EXTRA_IMPERSONATE_USER = "EXTRA_IMPERSONATE_USER";

    public final static String EXTRA_EWS_VERBOSE_LOGGING = "EXTRA_EWS_VERBOSE_LOGGING";

    public final static String EXTRA_EMAIL_MESSAGE = "EXTRA_EMAIL_MESSAGE";

    /**
     * Actions matched in onHandleIntent; an unknown action becomes an IllegalArgumentException,
     * and a null action a NullPointerException, both sent back as RESULT_EXCEPTION.
     */
    public final static String ACTION_RETRIEVE_APPOINTMENTS = "ACTION_RETRIEVE_APPOINTMENTS";
    public final static String ACTION_CREATE_APPOINTMENT = "ACTION_CREATE_APPOINTMENT";
    public final static String ACTION_END_APPOINTMENT = "ACTION_END_APPOINTMENT";
    public final static String ACTION_EXTEND_APPOINTMENT = "ACTION_EXTEND_APPOINTMENT";
    public final static String ACTION_CANCEL_APPOINTMENT = "ACTION_CANCEL_APPOINTMENT";
    public final static String ACTION_GET_ROOM_NAME = "ACTION_GET_ROOM_NAME";

    public final static String ACTION_SEND_EMAIL = "ACTION_SEND_EMAIL";

    /**
     * IntentService uses this name for its worker thread.
     */
    public EWSCalendarIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String roomEmail = intent.getStringExtra(EXTRA_ROOM_EMAIL);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        boolean impersonateUser = intent.getBooleanExtra(EXTRA_IMPERSONATE_USER, false);
        // These checks run before the try, so a missing room email or receiver is thrown out of
        // onHandleIntent rather than sent to a receiver.
        Objects.requireNonNull(roomEmail);
        Objects.requireNonNull(receiver);

        try {
            // Created inside the try, so a bad URI or credentials setup is reported through the
            // receiver like any other failure.
            ExchangeService service = createService(intent, roomEmail, impersonateUser);

            final String actionType = intent.getAction();

            VLog.i(TAG, actionType);
            if (actionType.equals(ACTION_RETRIEVE_APPOINTMENTS)) {
                final Interval interval = (Interval) intent.getSerializableExtra(EXTRA_INTERVAL);
                // A missing interval fails here and is reported as RESULT_EXCEPTION.
                Objects.requireNonNull(interval);

                VLog.i(TAG, interval.toString());
                Appointments appointments = retrieveAppointments(service, roomEmail, interval);
                VLog.i(TAG, appointments.toString());

                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_APPOINTMENTS, appointments);
                receiver.send(RESULT_SUCCESS, bundle);
            } else if (actionType.equals(ACTION_CREATE_APPOINTMENT)) {
                String roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
                final Appointment appointment = (Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT);
                Objects.requireNonNull(appointment);
                Objects.requireNonNull(roomName);

                VLog.d(TAG, "Checking room availability ...");
                // The free/busy check runs before anything is written; a conflict or an
                // availability error raises NotAcceptedByRoomException, which the catch below
                // delivers as RESULT_EXCEPTION.
                if (!isRoomAvailable(service, roomEmail, appointment)) {
                    throw new NotAcceptedByRoomException();
                }

                VLog.d(TAG, "To be saved: " + appointment.toString());
                microsoft.exchange.webservices.data.Appointment ewsAppointment = toExchangeAppointment(appointment, roomName, roomEmail, service);
                VLog.d(TAG, "Transformed: " + ewsAppointment);

                VLog.d(TAG, "Saving....");
                Mailbox mailbox = new Mailbox(roomEmail); // move to function - get calendar
                // Saving targets the room mailbox's Calendar folder, not the signed-in user's
                // default calendar.
                ewsAppointment.save(new FolderId(WellKnownFolderName.Calendar, mailbox));
                // The item id is assigned by the server on save, so getId is only read after save
                // returns.
                VLog.d(TAG, "Exchange id: " + ewsAppointment.getId().getUniqueId());

                // The returned appointment uses the room name as its organizer name, through the
                // two-argument toAppAppointment.
                Bundle bundle = new Bundle();
                // should return the appointment from the room
                bundle.putSerializable(EXTRA_APPOINTMENT, toAppAppointment(ewsAppointment, roomName));
                receiver.send(RESULT_SUCCESS, bundle);
            } else if (actionType.equals(ACTION_CANCEL_APPOINTMENT)) {
                final Appointment appointment = (Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT);

                // The app Appointment id is the EWS unique id set in toAppAppointment, so it can
                // be turned back into an ItemId and bound to the server item.
                microsoft.exchange.webservices.data.Appointment ewsAppointment = bindExchangeAppointment(service, new ItemId(appointment.getId()));
                // HardDelete removes the item permanently and SendOnlyToAll sends cancellations to
                // all attendees; the Bundle echoes the input appointment.
                ewsAppointment.delete(DeleteMode.HardDelete, SendCancellationsMode.SendOnlyToAll);

                Bundle bundle = new Bundle();
                // should return the appointment from the room
                bundle.putSerializable(EXTRA_APPOINTMENT, appointment);
                receiver.send(RESULT_SUCCESS, bundle);
            } else if (actionType.equals(ACTION_END_APPOINTMENT)) {
                final Appointment appointment = (Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT);

                microsoft.exchange.webservices.data.Appointment ewsAppointment = bindExchangeAppointment(service, new ItemId(appointment.getId()));
                // Ending means moving the end to the device's current time.
                ewsAppointment.setEnd(new java.util.Date()); // should be in a view property change set
                // AlwaysOverwrite writes the new end even if the server item changed since bind;
                // updates go to all attendees.
                ewsAppointment.update(ConflictResolutionMode.AlwaysOverwrite, SendInvitationsOrCancellationsMode.SendOnlyToAll);

                Bundle bundle = new Bundle();
                // should return the appointment from the room
                bundle.putSerializable(EXTRA_APPOINTMENT, appointment);
                receiver.send(RESULT_SUCCESS, bundle);
            } else if (actionType.equals(ACTION_EXTEND_APPOINTMENT)) {
                final Appointment appointment = (Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT);
                final Integer extendMinutes = (Integer) intent.getSerializableExtra(EXTRA_EXTEND_MINUTES);

                microsoft.exchange.webservices.data.Appointment ewsAppointment = bindExchangeAppointment(service, new ItemId(appointment.getId()));
                // The new end is computed from the end held in the app Appointment, not from the
                // server item: an end of 10:30 with 15 extend minutes becomes 10:45; a missing
                // minutes extra fails on unboxing and is reported as an exception.
                ewsAppointment.setEnd(appointment.getEnd().plusMinutes(extendMinutes).toDate());  // should be in a view property change set
                ewsAppointment.update(ConflictResolutionMode.AlwaysOverwrite, SendInvitationsOrCancellationsMode.SendOnlyToAll);

                Bundle bundle = new Bundle();
                // should return the appointment from the room
                bundle.putSerializable(EXTRA_APPOINTMENT, appointment);
                // The Bundle carries the input appointment, still holding its old end.
                receiver.send(RESULT_SUCCESS, bundle);
            } else if (actionType.equals(ACTION_GET_ROOM_NAME)) {
                // The "smtp:" prefix makes the lookup resolve the address; the name stays empty if
                // nothing resolves.
                NameResolutionCollection nameResolutions = service.resolveName("smtp:" + roomEmail);
                String name = "";

                // Only the first resolution's mailbox name is used; the loop breaks after one
                // pass.
                for (NameResolution nameResolution : nameResolutions) {
                    name = nameResolution.getMailbox().getName();
                    break;
                }

                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_STRING, name);
                receiver.send(RESULT_SUCCESS, bundle);
            } else if (actionType.equals(ACTION_SEND_EMAIL)) {
                final VisnetoEmailMessage email = (VisnetoEmailMessage) intent.getSerializableExtra(EXTRA_EMAIL_MESSAGE);
                sendEmail(service, email);

                Bundle bundle = new Bundle();
                // The sent message is echoed back unchanged.
                bundle.putSerializable(EXTRA_EMAIL_MESSAGE, email);
                receiver.send(RESULT_SUCCESS, bundle);
            } else {
                throw new IllegalArgumentException("action type not known: " + actionType);
            }
        }
        catch (Exception e) {
            // Throwable is Serializable, so any caught exception can be placed in the Bundle for
            // the caller to inspect.
            VLog.printStackTrace(e);
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_EXCEPTION, e);
            receiver.send(RESULT_EXCEPTION, bundle);
        }
    }

    /**
     * Builds a plain-text message from the VisnetoEmailMessage, adds each recipient and each
     * attachment string as a file attachment, then sends it through the same service.
     */
    private void sendEmail(ExchangeService service, VisnetoEmailMessage email) throws Exception {
        ///Email (EWS managed API for Java)
        EmailMessage msg = new EmailMessage(service);
        msg.setSubject(email.subject());
        msg.setBody(new MessageBody(BodyType.Text, email.body()));
        msg.getToRecipients().addSmtpAddressRange(email.toRecipients().iterator());
        AttachmentCollection attachments = msg.getAttachments();
        for(String attachment: email.attachments()) {
            attachments.addFileAttachment(attachment);
        }
        msg.send();
    }

    /**
     * Returns false if any attendee entry reports an error or any busy event overlaps the
     * requested slot; with no events it stays true.
     */
    private boolean isRoomAvailable(ExchangeService service, String roomEmail, Appointment appointment) throws Exception {
        boolean roomIsAvailable = true;
        // Starting the slot one minute late ignores a booking that ends up to a minute after the
        // requested start: for a 10:00 to 11:00 request the slot is 10:01 to 11:00, so a 9:00 to
        // 10:01 booking only touches it.
        Interval desiredSlot = new Interval(appointment.getStart().plusMinutes(1), appointment.getEnd());

        // we change the search range to allow for the exception it more that one appointment exists for the current day.
        // this work because an interval with the same end/start period as another will not generate a overlap
        Interval needToKnowAvailabilityFrom = desiredSlot
                .withStart(desiredSlot.getStart().withTimeAtStartOfDay())
                .withEnd(desiredSlot.getEnd().plusDays(1).withTimeAtStartOfDay());

        // The room is the only attendee queried, so the results hold one availability entry.
        List<AttendeeInfo> attendees = new ArrayList<>();
        attendees.add(new AttendeeInfo(roomEmail));

        // Free/busy is requested for whole days, e.g. a 10:01 to 11:00 slot queries from midnight
        // that day to midnight the next day.
        GetUserAvailabilityResults results = service.getUserAvailability(attendees, new TimeWindow(needToKnowAvailabilityFrom.getStart().toDate(),
                                needToKnowAvailabilityFrom.getEnd().toDate()), AvailabilityData.FreeBusy);

        for (AttendeeAvailability attendeeAvailability : results.getAttendeesAvailability()) {
            // An attendee entry with an error code reports the room as not available, since its
            // occupancy is unknown.
            if(attendeeAvailability.getErrorCode() != ServiceError.NoError) {
                roomIsAvailable = false;
            } else {
                for (CalendarEvent calendarEvent : attendeeAvailability.getCalendarEvents()) {
                    // Each busy event becomes a Joda Interval from its start and end in epoch
                    // milliseconds.
                    Interval bookedSlot = new Interval(calendarEvent.getStartTime().getTime(), calendarEvent.getEndTime().getTime());

                    // Joda's overlaps is false for intervals that only share an endpoint, so
                    // back-to-back bookings do not block each other.
                    if(bookedSlot.overlaps(desiredSlot)) {
                        roomIsAvailable = false;
                    }
                }
            }
        }

        return roomIsAvailable;
    }


    // todo: use Async?
    // todo: what if user does not accept?
    private Attendee waitForAttendeeResponse(microsoft.exchange.webservices.data.Appointment appointment, String emailAddress) throws Exception {
        final long RESPONSE_TIMEOUT_SECONDS = 30;
        final long startTime = System.nanoTime();
        final long FETCH_START = 1000;
        Attendee attendee = null;
        long currentNanoTime = 0;

        do {
            appointment.load();
            Iterator<Attendee> iterator = appointment.getResources().iterator();

            while(iterator.hasNext()) {
                Attendee tmpAttendee = iterator.next();

                if(tmpAttendee.getAddress().equalsIgnoreCase(emailAddress)) {
                    attendee = tmpAttendee;
                    break;
                }
            }

            // have we got a positive response?
            if((attendee == null) || (attendee.getResponseType() == null) || (attendee.getResponseType() == MeetingResponseType.Unknown)) {
                Thread.sleep(FETCH_START);
            } else {
                return attendee;
            }

            currentNanoTime = System.nanoTime() - startTime;
        } while (TimeUnit.SECONDS.convert(currentNanoTime, TimeUnit.NANOSECONDS) < RESPONSE_TIMEOUT_SECONDS);

        return attendee;
    }

    /**
     * Binds the room's Calendar folder, lists items in the interval through a CalendarView,
     * converts each, and keeps only those overlapping the interval.
     */
    private Appointments retrieveAppointments(ExchangeService service, String roomEmail, Interval interval) throws Exception {

        VLog.i(TAG, "ews search interval = " + interval.toString());

        Mailbox mailbox = new Mailbox(roomEmail);

        // get calendar
        CalendarFolder calendar = CalendarFolder.bind(service, new FolderId(WellKnownFolderName.Calendar, mailbox));
        // set search interval
        CalendarView calendarView = new CalendarView(new java.util.Date(interval.getStartMillis()), new java.util.Date(interval.getEndMillis()));
        // find calendar events
        FindItemsResults<microsoft.exchange.webservices.data.Appointment> findResults = calendar.findAppointments(calendarView);

        // The total count is only logged; the loop walks the returned items.
        int count=findResults.getTotalCount();
        VLog.i(TAG, "count = " + count);

        Appointments appointments = new Appointments();
        VLog.i(TAG, "number of calendar events = " + count);
        for(microsoft.exchange.webservices.data.Appointment ewsAppointment: findResults.getItems()) {
            VLog.d(TAG, ewsAppointment.getStart().toString());
            // The one-argument overload takes the organizer name from the EWS item.
            Appointment appointment = toAppAppointment(ewsAppointment);
            VLog.d(TAG, " add id: " + appointment.getId());
            // Appointments that only touch the interval are dropped: for 10:00 to 12:00, a 9:00 to
            // 10:00 appointment is excluded.
            if(appointment.getInterval().overlaps(interval)) {
                appointments.add(appointment);
            }
        }

        return appointments;
    }

    /**
     * Reads the server URI, user and password extras, attaches credentials with the app's trust
     * managers, and optionally enables tracing and impersonation.
     */
    private ExchangeService createService(Intent intent, String roomEmail, boolean impersonate) {
        URI uri = (URI) intent.getSerializableExtra(EXTRA_URI);
        final String user = intent.getStringExtra(EXTRA_USER);
        final String password = intent.getStringExtra(EXTRA_PASSWORD);

        ExchangeService service = new ExchangeService();

        ExchangeCredentials credentials = new WebCredentialsWithTrustManager(
                user,
                password,
                getTrustManagers());
        service.setCredentials(credentials);

        service.setUrl(uri);

        boolean verboseLogging = intent.getBooleanExtra(EXTRA_EWS_VERBOSE_LOGGING, false);

        if(verboseLogging) {
            service.setTraceEnabled(true);
            // Trace output goes to this object's trace method, which writes it to VLog.
            service.setTraceListener(this);
        }

        if(impersonate) {
            // With impersonation the requests run as the room mailbox, identified by its SMTP
            // address.
            service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.SmtpAddress, roomEmail));
        }

        return service;
    }

    /**
     * Builds trust managers through Util.createTrustManagers with this service as context; on
     * KeyStoreException the result is null.
     */
    private UnifiedTrustManager getTrustManagers() {
        UnifiedTrustManager trustManagers = null;

        try {
            trustManagers = Util.createTrustManagers(this);
        } catch (KeyStoreException e) {
        }

        return trustManagers;
    }

    @Override
    public void trace(String traceType, String traceMessage) {
        VLog.d(traceType, traceMessage);
    }

    /**
     * Uses the organizer's display name from the EWS item, so the organizer must be loaded on it.
     */
    private static Appointment toAppAppointment(microsoft.exchange.webservices.data.Appointment ewsAppointment) throws ServiceLocalException {
        return toAppAppointment(ewsAppointment,
                ewsAppointment.getOrganizer().getName());
    }

    /**
     * Copies the unique id, start, end and subject into an app Appointment; a null subject becomes
     * an empty string.
     */
    private static Appointment toAppAppointment(microsoft.exchange.webservices.data.Appointment ewsAppointment,
                                                String organizerName) throws ServiceLocalException {
        return new Appointment(
                ewsAppointment.getId().getUniqueId(),
                new DateTime(ewsAppointment.getStart()),
                new DateTime(ewsAppointment.getEnd()),
                organizerName,
                ewsAppointment.getSubject() == null? "" : ewsAppointment.getSubject());
    }

    /**
     * Loads the current item from the server by id; an unknown id makes bind throw, which reaches
     * the catch in onHandleIntent.
     */
    private microsoft.exchange.webservices.data.Appointment bindExchangeAppointment(ExchangeService service, ItemId itemId) throws Exception {
        return microsoft.exchange.webservices.data.Appointment.bind(service, itemId);
    }

    /**
     * Creates an unsaved EWS appointment with the title as subject and the room name as location;
     * onHandleIntent saves it into the room calendar.
     */
    private static microsoft.exchange.webservices.data.Appointment toExchangeAppointment(Appointment appointment, String roomName, String roomEmail, ExchangeService service) throws Exception {
        microsoft.exchange.webservices.data.Appointment ewsAppointment = new microsoft.exchange.webservices.data.Appointment(service);
        ewsAppointment.setSubject(appointment.getTitle());
        ewsAppointment.setLocation(roomName);
        ewsAppointment.setStart(appointment.getStart().toDate());
        ewsAppointment.setEnd(appointment.getEnd().toDate());

        return ewsAppointment;
    }
}
