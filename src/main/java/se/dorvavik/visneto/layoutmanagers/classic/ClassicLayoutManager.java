/*
 * Drives the classic room screen. The constructor installs the layout through the adapter, binds
 * the views and forwards the settings, book and error-report clicks to the adapter.
 * updateAppointments derives a two-slot state from the first one or two appointments. It replaces
 * the primary and secondary slot fragments only when forced, when that state changes, or when the
 * stay-alive interval has run out. It then refreshes both slots and copies the primary slot's
 * status color to the side indicators and the LED adapter.
 */
package se.dorvavik.visneto.layoutmanagers.classic;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

public class ClassicLayoutManager extends LayoutManager {
    private LayoutManagerAdapter adapter;
    /**
     * State the current fragments were built from.
     */
    private TimeSlotsState currentState;
    /**
     * Time at which the stay-alive check last expired. It changes only when stayAliveTimeout is
     * evaluated and returns true.
     */
    private DateTime stayAliveLastTime;

    private ViewGroup metaLO;
    private View background;
    private View indicatorLeft;
    private View indicatorRight;
    private TextView roomName;
    private TextView time;
    private TextView date;
    private View progress;
    private View poweredBy;
    private View book;
    private ImageView logo;
    private View settings;
    private View settingsIcon;
    private View advancedIcon;
    private View errorReportIcon;

    public ClassicLayoutManager(final LayoutManagerAdapter adapter) {
        this.adapter = adapter;

        // Must run before the lookups below, because the views exist only once this content view
        // is set.
        adapter.setContentViewInActivity(R.layout.activity_main_classic);

        Activity activity = adapter.getActivity();

        metaLO = (ViewGroup)activity.findViewById(R.id.meta_layout);
        background = activity.findViewById(R.id.background_layout);
        indicatorLeft = activity.findViewById(R.id.indicator_left);
        indicatorRight = activity.findViewById(R.id.indicator_right);
        roomName = (TextView)activity.findViewById(R.id.room_name);
        time = (TextView)activity.findViewById(R.id.time);
        date = (TextView)activity.findViewById(R.id.date);
        progress = activity.findViewById(R.id.progress);
        poweredBy = activity.findViewById(R.id.powered_by);
        book = activity.findViewById(R.id.book_appointment);
        logo = (ImageView)activity.findViewById(R.id.logo);
        settings = activity.findViewById(R.id.settings);
        settingsIcon = activity.findViewById(R.id.settings_icon);
        advancedIcon = activity.findViewById(R.id.advanced_icon);
        errorReportIcon = activity.findViewById(R.id.error_report_icon);

        // Clicks are taken on the settings view, while setSettingsIconVisibility controls a
        // separate icon view.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.settingsButtonClicked();
            }
        });

        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.bookButtonClicked();
            }
        });

        errorReportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.errorButtonClicked();
            }
        });
    }

    @Override
    public void setRoomNameText(String roomName) {
        this.roomName.setText(roomName);
    }

    @Override
    public void setSettingsIconVisibility(int visibility) {
        this.settingsIcon.setVisibility(visibility);
    }

    @Override
    public void setAdvancedBookingVisibility(int visibility) {
        this.advancedIcon.setVisibility(visibility);
    }

    @Override
    public void setSendErrorReportVisibility(int visibility) {
        this.errorReportIcon.setVisibility(visibility);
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
        // For example, three children with two GONE and one INVISIBLE leave allGone false, so the
        // container stays visible. A container with no children becomes GONE.
        boolean allGone = true;
        for (int i = 0; i < metaLO.getChildCount(); i++) {
            View cur = metaLO.getChildAt(i);
            allGone &= cur.getVisibility() == View.GONE;
        }
        metaLO.setVisibility(allGone ? View.GONE : View.VISIBLE);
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
    public void setTime(DateTime localTime, Context context) {
        time.setText(DateUtil.formatTime(localTime, context));
    }

    @Override
    public void setDate(DateTime localTime, Context context) {
        date.setText(DateUtil.formatDate(localTime, context));
    }

    @Override
    public void updateAppointments(Activity activity, DateTime localTime, Appointments appointments, boolean forceUpdate) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        TimeSlotsState newState = createState(appointments, localTime);

        // Short-circuit order matters. stayAliveTimeout, which updates its timestamp, runs only
        // when the call is not forced and the state is unchanged. On the first call the timestamp
        // is null, so a rebuild always happens.
        if (forceUpdate || !newState.equals(currentState) || stayAliveTimeout(localTime)) {
            currentState = newState;

            TimeSlotFragments newFragments = newState.createFragments();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.primary_appointment, newFragments.primary);
            transaction.replace(R.id.secondary_appointment, newFragments.secondary);
            // commitAllowingStateLoss avoids an exception when this runs after the activity saved
            // its state. executePendingTransactions makes findFragmentById below return the new
            // fragments within this same call.
            transaction.commitAllowingStateLoss();

            fragmentManager.executePendingTransactions();
        }

        // Both containers hold TimeSlotFragments here, because the first call always fills them.
        TimeSlotFragment primaryFragment = (TimeSlotFragment)fragmentManager.findFragmentById(R.id.primary_appointment);
        TimeSlotFragment secondaryFragment = (TimeSlotFragment)fragmentManager.findFragmentById(R.id.secondary_appointment);

        // Both slots are refreshed on every call, even without a rebuild, so labels and countdowns
        // follow the clock.
        primaryFragment.update(localTime);
        secondaryFragment.update(localTime);

        int statusColor = primaryFragment.getStatusColor(activity);
        indicatorLeft.setBackgroundColor(statusColor);
        indicatorRight.setBackgroundColor(statusColor);

        // The LED state is derived from the same color the indicators show.
        adapter.setLedColor(BookingState.of(activity, statusColor));
    }

    /**
     * True only when the top back-stack entry is named after this class's full name; an empty back
     * stack gives false.
     */
    private boolean isOnTop(FragmentManager fragmentManager) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            if (getClass().getName().equals(backStackEntry.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first one or two items are looked at. If the first is ongoing, it becomes primary
     * and the second becomes secondary. Otherwise the first becomes secondary and primary stays
     * null. An empty collection leaves both null.
     */
    private TimeSlotsState createState(Appointments appointments, DateTime localTime) {
        Appointment currentAppointment = null;
        Appointment nextAppointment = null;

        Iterator<Appointment> iterator = appointments.iterator();

        if (iterator.hasNext()) {
            Appointment appointment = iterator.next();

            if (appointment.isOngoing(localTime)) {
                currentAppointment = appointment;
                if (iterator.hasNext()) {
                    nextAppointment = iterator.next();
                }

            } else {
                nextAppointment = appointment;
            }
        }

        return new TimeSlotsState(currentAppointment, nextAppointment, localTime);
    }

    private boolean stayAliveTimeout(DateTime localTime) {
        if (stayAliveLastTime != null && localTime != null) {
            // Expires only after more than 30 seconds. For example, with the last time 10:00:00, a
            // call at 10:00:30 returns false and one at 10:00:31 returns true and records
            // 10:00:31. A null time is recorded and returns true, so the next call expires too.
            if (!stayAliveLastTime.isBefore(localTime.minusSeconds(30))) {
                return false;
            }
        }
        stayAliveLastTime = localTime;
        return true;
    }

    /**
     * Snapshot of the two slot appointments and the time they were derived at, compared to decide
     * when to rebuild.
     */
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
         * Example: primary 09:00–10:00 with secondary 11:00–12:00 gives a free slot from 10:00 to
         * 11:00. With a secondary at 10:00–11:00, the primary end is not before the secondary
         * start, so two appointment slots are shown.
         */
        public TimeSlotFragments createFragments() {
            if (primary == null && secondary == null) {
                return new TimeSlotFragments(FreeBookableSlotFragment.create(), EmptyFragment.create());
            } else if (primary != null && secondary == null) {
                return new TimeSlotFragments(AppointmentFragment.create(primary),
                        FreeBookableSlotFragment.createFrom(primary.getEnd()));
            } else if (primary == null && secondary != null) {
                return new TimeSlotFragments(FreeBookableSlotFragment.createTo(secondary.getStart()),
                        AppointmentFragment.create(secondary));
            } else if (primary.getEnd().isBefore(secondary.getStart())) {
                return new TimeSlotFragments(AppointmentFragment.create(primary),
                        FreeBookableSlotFragment.create(primary.getEnd(), secondary.getStart()));
            } else {
                return new TimeSlotFragments(AppointmentFragment.create(primary), AppointmentFragment.create(secondary));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!NullSafe.sameClass(this, o)) {
                return false;
            }

            TimeSlotsState otherState = (TimeSlotsState)o;

            return NullSafe.areEqual(this.primary, otherState.primary)
                    && NullSafe.areEqual(this.secondary, otherState.secondary)
                    && ((this.primary == null || this.primary.getStart().isAfter(this.time)) == (otherState.primary == null || otherState.primary.getStart().isAfter(otherState.time)));
        }
    }

    /**
     * Pair of fragments destined for the primary and secondary containers.
     */
    private static class TimeSlotFragments {
        final TimeSlotFragment primary;
        final TimeSlotFragment secondary;

        public TimeSlotFragments(TimeSlotFragment primary, TimeSlotFragment secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
