/*
 * Drives a hotel-style room screen that shows the title and time range of the earliest appointment
 * that has not ended, along with the clock, room name and settings icon. The constructor inflates
 * the layout, caches its views, routes taps on the room name to the error-report action and taps
 * on settings to the adapter, and reads the accept-handling preferences once. The
 * advanced-booking, error-report, date and meta setters do nothing here. Each updateAppointments
 * call refills the text fields and derives a FREE, PENDING or BOOKED state that sets the LED on
 * every call and the background image only when the state changes; getBgUri returns the key for
 * that state.
 */
package se.dorvavik.visneto.layoutmanagers.hotel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.layoutmanagers.LayoutManagerAdapter;
import se.dorvavik.visneto.led.BookingState;

public class HotelLayoutManager extends LayoutManager {

    private LayoutManagerAdapter adapter;
    private View background;
    private ImageView logo;
    private TextView roomName;
    private TextView title;
    private TextView date;
    private TextView interval;
    private TextView time;
    private View progress;
    private View poweredBy;
    private View settings;
    private View settingsIcon;
    private BookingState bookingState = BookingState.OFF;
    /**
     * Accept windows in seconds, forced to zero when accept handling is disabled; the raw values
     * are kept in acceptBeforeSec and acceptAfterSec.
     */
    private Duration acceptBefore;
    private Duration acceptAfter;
    private AcceptHandler acceptHandler;
    private SharedPreferences prefs;
    private boolean acceptHandling;
    private int acceptBeforeSec;
    private int acceptAfterSec;

    public HotelLayoutManager(LayoutManagerAdapter layoutManagerAdapter) {
        adapter = layoutManagerAdapter;
        adapter.setContentViewInActivity(R.layout.activity_main_hotel);
        Activity activity = adapter.getActivity();

        background = activity.findViewById(R.id.background_layout);
        roomName = (TextView) activity.findViewById(R.id.room_name);
        time = (TextView) activity.findViewById(R.id.time);
        progress = activity.findViewById(R.id.progress);
        poweredBy = activity.findViewById(R.id.powered_by);
        logo = (ImageView) activity.findViewById(R.id.logo);
        settings = activity.findViewById(R.id.settings);
        settingsIcon = activity.findViewById(R.id.settings_icon);
        title = (TextView) activity.findViewById(R.id.title);
        interval = (TextView) activity.findViewById(R.id.interval);
        date = (TextView) activity.findViewById(R.id.date);
        roomName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.errorButtonClicked();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.settingsButtonClicked();
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        acceptHandling = prefs.getBoolean("accept_handling_enabled", false);
        // Preferences are stored as strings, so a non-numeric value throws NumberFormatException
        // here and the constructor fails.
        acceptBeforeSec = Integer.parseInt(prefs.getString("accept_handling_before_time", "0"));
        acceptAfterSec = Integer.parseInt(prefs.getString("accept_handling_after_time", "0"));
        acceptHandler = AcceptHandler.INSTANCE;
        // Example: stored before-time "300" gives 300 s when handling is enabled and 0 s when it
        // is disabled.
        acceptBefore = Duration.standardSeconds(acceptHandling ? acceptBeforeSec : 0);
        acceptAfter = Duration.standardSeconds(acceptHandling ? acceptAfterSec : 0);
    }

    @Override
    public void setRoomNameText(String text) {
        roomName.setText(text);
    }

    @Override
    public void setSettingsIconVisibility(int visibility) {
        settingsIcon.setVisibility(visibility);
    }

    @Override
    public void setAdvancedBookingVisibility(int visibility) {
        /* no-op */
    }

    @Override
    public void setSendErrorReportVisibility(int visibility) {
        /* no-op */
    }

    @Override
    public void setRoomNameVisibility(int visibility) {
        roomName.setVisibility(visibility);
    }

    @Override
    public void setTimeVisibility(int visibility) {
        time.setVisibility(visibility);
    }

    @Override
    public void setDateVisibility(int visibility) {
        /* no-op */
    }

    @Override
    public void setPoweredByVisibility(int visibility) {
        poweredBy.setVisibility(visibility);
    }

    @Override
    public void updateMetaLoVisibility() {
        /* no-op */
    }

    @Override
    public ImageView getLogo() {
        return logo;
    }

    @Override
    public View getBackground() {
        return background;
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progress.setVisibility(visibility);
    }

    @Override
    public void setTime(DateTime now, Context context) {
        time.setText(DateUtil.formatTime(now, context));
    }

    @Override
    public void setDate(DateTime now, Context context) {
        /* no-op */
    }

    @Override
    public void updateAppointments(Activity activity, DateTime now, Appointments appointments, boolean force) {

        // Appointments that have ended by now are dropped, so the first remaining one may be
        // ongoing or upcoming.
        Appointments earliestAppointments = appointments.removeEnded(now);
        if (!earliestAppointments.isEmpty()) {
            Appointment earliestAppointment = earliestAppointments.first();
            // The date field is cleared in both branches, and setDate does nothing, so it never
            // shows text.
            date.setText("");
            DateTime start = earliestAppointment.getStart();
            DateTime end = earliestAppointment.getEnd();
            // A booking where both start and end fall exactly at 00:00:00.000, such as midnight to
            // the next midnight, shows no interval; 00:00 to 14:00 still shows one.
            if (start.millisOfDay().get() == 0 && end.millisOfDay().get() == 0) {
                interval.setText("");
            } else {
                // The interval_format resource receives the formatted start and end times as its
                // two arguments.
                interval.setText(String.format(activity.getString(R.string.interval_format), DateUtil.formatTime(start, activity), DateUtil.formatTime(end, activity)));
            }
            title.setText(earliestAppointment.getTitle());


        } else {
            date.setText("");
            interval.setText("");
            title.setText("");
        }

        BookingState nextBookingState = getBookingState(activity, now, appointments);
        adapter.setLedColor(nextBookingState);

        if (nextBookingState != bookingState) {
            bookingState = nextBookingState;
            adapter.setBackgroundImage(nextBookingState);
        }
    }

    /**
     * The checks run in order, so when the upcoming-meeting test and the ongoing test both pass,
     * the result is PENDING rather than BOOKED; a null list is FREE.
     */
    private BookingState getBookingState(Activity activity, DateTime now, Appointments allAppointments) {

        if (allAppointments == null) {
            return BookingState.FREE;
        }
        Appointments currentAppointments = allAppointments.removeEnded(now);
        if (noAppointmentsExist(now, currentAppointments)) {
            return BookingState.FREE;
        }
        if (indicateNextMeetingIsFulfilled(activity, now, currentAppointments)) {
            return BookingState.PENDING;
        }
        if (currentAppointments.hasOngoing(now)) {
            return BookingState.BOOKED;
        }

        return BookingState.FREE;

    }

    private boolean indicateNextMeetingIsFulfilled(Activity activity, DateTime time, Appointments appointments) {
        // This preference is read on every call, unlike the accept settings read once in the
        // constructor, so a change takes effect on the next update; a non-numeric value throws
        // NumberFormatException.
        String indicateBefore = PreferenceManager.getDefaultSharedPreferences(activity).getString("indicate_next_meeting", "0");
        int indicateSec = Integer.parseInt(indicateBefore);
        return appointments.doesFirstStartWithinTime(indicateSec, time);
    }

    private boolean noAppointmentsExist(DateTime now, Appointments appointments) {
        // True for a null list, an empty one, or one whose appointments have all ended by now.
        return appointments == null || appointments.isEmpty() || appointments.removeEnded(now).isEmpty();
    }

    @Override
    public String getBgUri() {
        switch (bookingState) {
            case FREE:
                return "bg_free_url";
            case BOOKED:
                return "bg_booked_url";
            case PENDING:
                return "bg_pending_url";
        }
        return "bg_url";
    }

    private DateTime stayAliveLastTime;

    /**
     * Returns true and records now when there is no previous time, now is null, or more than 30
     * seconds have passed since the recorded time; otherwise it returns false and keeps the old
     * time.
     */
    private boolean stayAliveTimeout(DateTime now) {
        if (stayAliveLastTime == null || now == null
                || stayAliveLastTime.isBefore(now.minusSeconds(30))) {
            stayAliveLastTime = now;
            return true;
        }
        return false;
    }
}
