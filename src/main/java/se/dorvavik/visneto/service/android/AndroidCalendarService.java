/*
 * Backs a room-booking calendar with the Android calendar content provider, passing every result
 * and failure to listener callbacks instead of throwing. Reads expand event instances over an
 * interval and keep confirmed events of one calendar, and with filtering on also those whose
 * location equals the room name. Creation first rejects any overlap with those events, then
 * inserts the event and reads it back to build the returned appointment. Cancel, end and extend
 * update one event row by its numeric id and treat any row count other than one as failure. Static
 * helpers list the device calendars.
 */
package se.dorvavik.visneto.service.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;
import se.dorvavik.visneto.service.NotAcceptedByRoomException;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import se.dorvavik.visneto.service.SendEmailResultListener;

public class AndroidCalendarService implements CalendarService {
    private final long calendarId;
    /**
     * Not final: getRoomName replaces it from preferences, and create and query use whichever
     * value is current, which is the constructor value until getRoomName is first called.
     */
    private String roomName;
    /**
     * When true, query also matches the event location against roomName; otherwise every room's
     * events in the calendar count.
     */
    private final boolean filter;
    private final Context context;

    public AndroidCalendarService(long calendarId, String roomName, boolean filter, Context context) {
        this.calendarId = calendarId;
        this.roomName = roomName;
        this.filter = filter;
        this.context = context;
    }

    @Override
    public String getRoomName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty string when the key is absent; the stored value then applies to
        // later creates and queries.
        roomName = prefs.getString("android_room_name", "");
        return roomName;
    }

    @Override
    public void retrieve(Interval interval, RetrievedAppointmentsResultListener listener) {
        try {
            // Any exception from the query, including a null cursor surfacing as a
            // NullPointerException, goes to appointmentsNotRetrieved.
            listener.appointmentsRetrieved(getAppointmentsByInterval(interval));
        } catch (Exception e) {
            listener.appointmentsNotRetrieved(e);
        }
    }

    @Override
    public void create(Appointment appointment, CreateAppointmentResultListener listener) {
        try {
            Interval interval = appointment.getInterval();

            // Only events the query returns can block a booking, so cancelled events do not.
            // Joda's overlaps treats touching intervals as disjoint, so 10:00–11:00 next to an
            // existing 11:00–12:00 is accepted.
            for (Appointment apt : getAppointmentsByInterval(interval)) {
                Interval aptInterval = apt.getInterval();
                if (interval.overlaps(aptInterval)) {
                    throw new NotAcceptedByRoomException();
                }
            }

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, appointment.getStart().getMillis());
            values.put(CalendarContract.Events.DTEND, appointment.getEnd().getMillis());
            // The provider needs a time zone for timed events; the start's zone ID is used for
            // both ends.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, appointment.getStart().getZone().getID());
            values.put(CalendarContract.Events.TITLE, appointment.getTitle());
            // The organizer is written to the description; the appointment built below reads the
            // ORGANIZER column instead, so its organizer is whatever the provider stored there.
            values.put(CalendarContract.Events.DESCRIPTION, appointment.getOrganizer());
            values.put(CalendarContract.Events.EVENT_LOCATION, roomName);
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            Uri uri = getResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
            // The new event id is the last segment of the returned URI; a null URI or non-numeric
            // segment throws and is reported through appointmentNotCreated.
            long id = Long.parseLong(uri.getLastPathSegment());

            Uri newUri = CalendarContract.Events.CONTENT_URI;
            Uri.Builder builder = newUri.buildUpon();
            ContentUris.appendId(builder, id);
            String[] projection = new String[] {CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ORGANIZER, CalendarContract.Events.TITLE};

            // Reading the row back makes the returned start, end and title the values the provider
            // actually stored.
            Cursor cursor = getResolver().query(builder.build(), projection, null, null, null);
            int startColumn = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART);
            int endColumn = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTEND);
            int organizerColumn = cursor.getColumnIndexOrThrow(CalendarContract.Events.ORGANIZER);
            int titleColumn = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE);
            cursor.moveToFirst();
            Appointment newAppointment = new Appointment(Long.toString(id), new DateTime(cursor.getLong(startColumn)), new DateTime(cursor.getLong(endColumn)), cursor.getString(organizerColumn), cursor.getString(titleColumn));
            cursor.close();

            listener.appointmentCreated(newAppointment);
        } catch (Exception e) {
            listener.appointmentNotCreated(e);
        }
    }

    @Override
    public void cancel(Appointment appointment, DeleteAppointmentResultListener listener) {
        try {
            // Ids are the numeric event ids produced by create and getAppointmentsByInterval;
            // anything else throws NumberFormatException and becomes appointmentNotDeleted.
            long id = Long.parseLong(appointment.getId());
            ContentValues values = new ContentValues();
            // The row is kept but marked cancelled; since query only matches status 1 (confirmed),
            // the event drops out of retrieve and stops blocking create.
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);

            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            int rows = getResolver().update(uri, values, null, null);
            // Zero rows (unknown id) and several rows are both reported as failures.
            if(rows != 1) {
                throw new IllegalStateException("Wrong number of events remove (" + rows + ")");
            }

            listener.appointmentDeleted(appointment);
        } catch (Exception e) {
            listener.appointmentNotDeleted(e);
        }
    }

    /**
     * Queries the Instances table, so a recurring event yields one appointment per occurrence
     * inside the interval, each with that occurrence's begin and end but sharing the event id;
     * results come in ascending start order.
     */
    private Appointments getAppointmentsByInterval(Interval interval) {
        String[] projection = new String[] {
                CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Events.ORGANIZER, CalendarContract.Events.TITLE
        };

        Cursor cursor = query(interval, projection);

        int idColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID);
        int startColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
        int endColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END);
        int organizerColumn = cursor.getColumnIndexOrThrow(CalendarContract.Events.ORGANIZER);
        int titleColumn = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE);

        try {
            Appointments appointments = new Appointments();

            while (cursor.moveToNext()) {
                Appointment appointment = new Appointment(Long.toString(cursor.getLong(idColumn)), new DateTime(cursor.getLong(startColumn)), new DateTime(cursor.getLong(endColumn)), cursor.getString(organizerColumn), cursor.getString(titleColumn));
                appointments.add(appointment);
            }

            return appointments;
        } finally {
            // Closes the cursor whether the loop finishes or an appointment constructor throws.
            cursor.close();
        }
    }

    private Cursor query(Interval interval, String[] projection) {
        Uri newUri = CalendarContract.Instances.CONTENT_URI;
        Uri.Builder builder = newUri.buildUpon();
        // The Instances URI takes begin and end as millisecond path segments, giving a form like
        // instances/when/<startMillis>/<endMillis>.
        ContentUris.appendId(builder, interval.getStartMillis());
        ContentUris.appendId(builder, interval.getEndMillis());

        // The value "1" is the provider's confirmed status. String concatenation turns a null
        // roomName into the text "null", which then has to match the location literally.
        if (filter) {
            return getResolver().query(builder.build(), projection,
                    CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.EVENT_LOCATION + " = ? AND " + CalendarContract.Events.STATUS + " = ?",
                    new String[] {"" + calendarId, "" + roomName, "1"}, CalendarContract.Events.DTSTART + " ASC");
        } else {
            return getResolver().query(builder.build(), projection,
                    CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.STATUS + " = ?",
                    new String[] {"" + calendarId, "1"}, CalendarContract.Events.DTSTART + " ASC");
        }
    }

    private ContentResolver getResolver() {
        return context.getContentResolver();
    }

    /**
     * Reads id, display name and account name of every calendar; any exception, for example a
     * missing permission or a null cursor, yields an empty list, so callers cannot tell an error
     * from having no calendars.
     */
    public static List<AndroidCalendar> getAllCalendars(Context context) {
        try {
            Uri uri = Uri.parse("content://com.android.calendar/calendars");
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id", "calendar_displayName", "name"}, null, null, null);
            int idColumn = cursor.getColumnIndex("_id");
            int nameColumn = cursor.getColumnIndex("calendar_displayName");
            int accountNameColumn = cursor.getColumnIndex("name");

            List<AndroidCalendar> calendars = new ArrayList<AndroidCalendar>();
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idColumn);
                String name = cursor.getString(nameColumn);
                String accountName = cursor.getString(accountNameColumn);
                calendars.add(new AndroidCalendar(id, name, accountName));
            }
            cursor.close();
            return calendars;
        } catch (Exception ignore) {
            return new ArrayList<AndroidCalendar>();
        }
    }

    /**
     * Queries all calendars afresh on each call and scans them linearly; returns null when nothing
     * matches, including when the listing failed.
     */
    public static AndroidCalendar getCalendarById(long id, Context context) {
        for (AndroidCalendar c : getAllCalendars(context)) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /**
     * Email sending is reported as off, and sendEmail below does nothing and never calls its
     * listener.
     */
    @Override
    public boolean isSendMailActivated() {
        return false;
    }

    @Override
    public void sendEmail(VisnetoEmailMessage message, SendEmailResultListener listener) {
    }

    @Override
    public void end(Appointment appointment, EndAppointmentResultListener listener) {
        try {
            long id = Long.parseLong(appointment.getId());
            ContentValues values = new ContentValues();
            // Ending moves the end to the current time and keeps the start, so a 10:00–11:00
            // booking ended at 10:20 becomes 10:00–10:20.
            DateTime dt = DateTime.now();
            values.put(CalendarContract.Events.DTSTART, appointment.getStart().getMillis());
            values.put(CalendarContract.Events.DTEND, dt.getMillis());
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            int rows = getResolver().update(uri, values, null, null);
            if(rows != 1) {
                throw new IllegalStateException("Wrong number of events remove (" + rows + ")");
            }
            // The listener gets the appointment object it was passed, not one carrying the new end
            // time.
            listener.appointmentEnded(appointment);
        } catch (Exception e) {
            listener.appointmentNotEnded(e);
        }
    }

    @Override
    public void extend(Appointment appointment, int duration, ExtendAppointmentResultListener listener) {
        try {
            long id = Long.parseLong(appointment.getId());
            ContentValues values = new ContentValues();
            // The new end is start plus current duration plus the extra minutes: a 10:00 start
            // lasting 60 minutes, extended by 15, ends at 11:15.
            long end = appointment.getStart().plus(appointment.getDuration()).plusMinutes(duration).getMillis();
            values.put(CalendarContract.Events.DTSTART, appointment.getStart().getMillis());
            values.put(CalendarContract.Events.DTEND, end);
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            int rows = getResolver().update(uri, values, null, null);
            // As in cancel and end, only exactly one updated row counts as success.
            if(rows != 1) {
                throw new IllegalStateException("Wrong number of events remove (" + rows + ")");
            }
            // The appointment object passed in is what the listener gets back, so it still carries
            // the old end time.
            listener.appointmentExtended(appointment);
        } catch (Exception e) {
            listener.appointmentNotExtended(e);
        }
    }
}
