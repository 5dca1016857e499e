/*
 * Drives the personal room-display screen. It binds the views of one layout and forwards button
 * clicks to the adapter. On each updateAppointments call it turns the first one or two
 * appointments into a primary and a secondary time-slot fragment. A TimeSlotsState snapshot kept
 * between calls means the fragments are only replaced when the slots change, when a refresh is
 * forced, or after a 30-second stay-alive interval. The primary fragment's status colour is then
 * mapped to a BookingState: the LED colour is set from it on every call, and the background image
 * only when it changes.
 */
package se.dorvavik.visneto.layoutmanagers.personal;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import org.joda.time.DateTime;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.layoutmanagers.LayoutManagerAdapter;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;
import se.dorvavik.visneto.led.BookingState;

public class PersonalLayoutManager extends LayoutManager {

    /**
     * Time of the last stay-alive refresh; null until the first one, which makes the first
     * stayAliveTimeout check true.
     */
    private DateTime stayAliveLastTime;
    /**
     * Slot snapshot behind the fragments now shown, compared with each new snapshot to skip
     * needless fragment replacement.
     */
    private TimeSlotsState currentState;

    private View book;
    private View errorReportIcon;
    private View background;
    private View settings;
    private View progress;
    private TextView roomName;
    private TextView time;
    private TextView date;
    private ViewGroup metaLO;
    private ImageView logo;
    private View settingsIcon;
    private View advancedIcon;
    private View poweredBy;
    /**
     * Starts OFF, so the first FREE, BOOKED or PENDING result also sets a background image.
     */
    private BookingState bookingState = BookingState.OFF;
    private LayoutManagerAdapter adapter;

    public PersonalLayoutManager(LayoutManagerAdapter adapter) {
        this.adapter = adapter;
        // The content view must be set first, since every findViewById below looks in the layout
        // it installs.
        adapter.setContentViewInActivity(R.layout.activity_main_personal);
        Activity activity = this.adapter.getActivity();
        metaLO = (ViewGroup) activity.findViewById(R.id.meta_layout);
        background = activity.findViewById(R.id.background_layout);
        roomName = (TextView) activity.findViewById(R.id.room_name);
        time = (TextView) activity.findViewById(R.id.time);
        date = (TextView) activity.findViewById(R.id.date);
        progress = activity.findViewById(R.id.progress);
        poweredBy = activity.findViewById(R.id.powered_by);
        book = activity.findViewById(R.id.book_appointment);
        logo = (ImageView) activity.findViewById(R.id.logo);

        settings = activity.findViewById(R.id.settings);
        settingsIcon = activity.findViewById(R.id.settings_icon);
        advancedIcon = activity.findViewById(R.id.advanced_icon);
        errorReportIcon = activity.findViewById(R.id.error_report_icon);
        errorReportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonalLayoutManager.this.adapter.errorButtonClicked();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PersonalLayoutManager.this.adapter.settingsButtonClicked();
            }
        });


        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               PersonalLayoutManager.this.adapter.bookButtonClicked();
            }
        });
    }

    @Override
    public void setRoomNameText(String room) {
        roomName.setText(room);
    }

    @Override
    public void setSettingsIconVisibility(int visibility) {
        settingsIcon.setVisibility(visibility);
    }

    @Override
    public void setAdvancedBookingVisibility(int visible) {
        advancedIcon.setVisibility(visible);
    }

    @Override
    public void setSendErrorReportVisibility(int visible) {
        errorReportIcon.setVisibility(visible);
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
        date.setVisibility(visibility);
    }

    @Override
    public void setPoweredByVisibility(int visibility) {
        poweredBy.setVisibility(visibility);
    }

    @Override
    public void updateMetaLoVisibility() {
        // Starts true, so a meta layout with no children is hidden; any child that is not GONE,
        // INVISIBLE ones included, keeps it visible.
        boolean allChildrenGone = true;
        for (int i = 0; i < metaLO.getChildCount(); i++) {
            allChildrenGone &= metaLO.getChildAt(i).getVisibility() == View.GONE;
        }
        metaLO.setVisibility(allChildrenGone ? View.GONE : View.VISIBLE);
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
    public void setTime(DateTime time, Context context) {
        this.time.setText(DateUtil.formatTime(time, context));
    }

    @Override
    public void setDate(DateTime time, Context context) {
        this.date.setText(DateUtil.formatDate(time, context));
    }


    @Override
    public void updateAppointments(Activity activity, DateTime now, Appointments appointments, boolean force) {
        FragmentManager fm = activity.getFragmentManager();

        TimeSlotsState newState = createState(appointments, now);

        // Because of short-circuiting, stayAliveTimeout, and its reset of stayAliveLastTime, only
        // runs when the refresh is not forced and the slots are unchanged.
        if (force || !newState.equals(currentState) || stayAliveTimeout(now)) {
            currentState = newState;
            TimeSlotFragments fragments = newState.createFragments();
            // commitAllowingStateLoss lets the swap go through even after the activity state has
            // been saved.
            fm.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.primary_appointment, fragments.primary)
                    .replace(R.id.secondary_appointment, fragments.secondary)
                    .commitAllowingStateLoss();
            // Runs the transaction now, so the lookups below return the new fragments rather than
            // the ones being replaced.
            fm.executePendingTransactions();
        }

        TimeSlotFragment primary = (TimeSlotFragment) fm.findFragmentById(R.id.primary_appointment);
        TimeSlotFragment secondary = (TimeSlotFragment) fm.findFragmentById(R.id.secondary_appointment);

        // Both fragments are refreshed on every call, rebuilt or not, so what they show follows
        // now.
        primary.update(now);
        secondary.update(now);

        // Only the primary fragment's colour decides the booking state; a colour matching none of
        // the state colours gives OFF.
        int color = primary.getStatusColor(activity);
        BookingState newBookingState = BookingState.of(activity, color);
        adapter.setLedColor(newBookingState);
        if (newBookingState != bookingState) {
            bookingState = newBookingState;
            adapter.setBackgroundImage(bookingState);
        }
    }

    @Override
    public String getBgUri() {
        // Picks a key name by the last booking state; OFF falls to the default key.
        switch (bookingState) {
            case FREE:
                return "bg_free_url";
            case BOOKED:
                return "bg_booked_url";
            case PENDING:
                return "bg_pending_url";
            default:
                return "bg_url";
        }
    }

    /**
     * Looks at no more than the first two appointments, in iteration order. If the first is
     * ongoing at time, it becomes the primary and the second, if any, the secondary; otherwise the
     * first becomes the secondary and there is no primary. With no appointments both are null.
     */
    private TimeSlotsState createState(Appointments appointments, DateTime time) {
        Iterator<Appointment> it = appointments.iterator();
        Appointment active = null;
        Appointment next = null;
        if (it.hasNext()) {
            Appointment appointment = it.next();
            if (appointment.isOngoing(time)) {
                active = appointment;
                if (it.hasNext()) {
                    next = it.next();
                }
            } else {
                next = appointment;
            }
        }
        return new TimeSlotsState(active, next, time);
    }

    /**
     * True, and time is recorded, when there was no earlier refresh, when time is null, or when
     * the last refresh lies more than 30 seconds before time. Example: last 10:00:00 and time
     * 10:00:31 give a cutoff of 10:00:01, so it fires; at 10:00:30 the cutoff equals the last time
     * and isBefore is false.
     */
    private boolean stayAliveTimeout(DateTime time) {
        if (stayAliveLastTime == null || time == null ||
                stayAliveLastTime.isBefore(time.minusSeconds(30))) {
            stayAliveLastTime = time;
            return true;
        }
        return false;
    }

    private static class TimeSlotsState {
        final Appointment primary;
        final Appointment secondary;
        final DateTime time;

        public TimeSlotsState(Appointment primary, Appointment secondary, DateTime time) {
            this.primary = primary;
            this.secondary = secondary;
            this.time = time;
        }

        /**
         * With neither appointment: a free bookable slot and an empty fragment. With only a
         * primary: the primary, then a free slot from its end. With only a secondary: a free slot
         * up to its start, then the secondary. With both, a free slot fills any gap between the
         * primary's end and the secondary's start; when they touch or overlap, both appointments
         * are shown.
         */
        public TimeSlotFragments createFragments() {
            if (primary == null && secondary == null) {
                return new TimeSlotFragments(
                        PersonalFreeBookableSlotFragment.create(),
                        PersonalEmptyFragment.create());
            } else if (primary != null && secondary == null) {
                return new TimeSlotFragments(
                        PersonalAppointmentFragment.create(primary),
                        PersonalFreeBookableSlotFragment.createFrom(primary.getEnd()));
            } else if (primary == null && secondary != null) {
                return new TimeSlotFragments(
                        PersonalFreeBookableSlotFragment.createTo(secondary.getStart()),
                        PersonalAppointmentFragment.create(secondary));
            } else {
                if (primary.getEnd().isBefore(secondary.getStart())) {
                    return new TimeSlotFragments(
                            PersonalAppointmentFragment.create(primary),
                            PersonalFreeBookableSlotFragment.create(primary.getEnd(), secondary.getStart()));
                } else {
                    return new TimeSlotFragments(
                            PersonalAppointmentFragment.create(primary),
                            PersonalAppointmentFragment.create(secondary));
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Snapshots match when they hold equal appointments and agree on whether the primary
            // is absent or starts after the snapshot's own time. The same appointments taken
            // before and after the primary's start therefore differ, which forces a rebuild at
            // that moment.
            if (!NullSafe.sameClass(this, o)) return false;
            TimeSlotsState that = (TimeSlotsState) o;
            return NullSafe.areEqual(primary, that.primary) &&
                    NullSafe.areEqual(secondary, that.secondary) &&
                    (primary == null || primary.getStart().isAfter(this.time)) ==
                            (that.primary == null || that.primary.getStart().isAfter(that.time));
        }
    }

    private static class TimeSlotFragments {
        final TimeSlotFragment primary;
        final TimeSlotFragment secondary;

        public TimeSlotFragments(TimeSlotFragment primary, TimeSlotFragment secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

}
