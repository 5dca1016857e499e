/*
 * Builds the Milano screen inside the adapter's activity, wires its buttons, and hosts a ViewPager
 * whose item 0 shows today while other items browse days chosen with the previous and next
 * buttons. dateOffset is the state these parts share. setDate, the pager's getDateTime and
 * updateAppointments all read it. The date buttons change it, and any page change resets it to 0.
 * Each updateAppointments call hands the appointments to MilanoPagerAdapter, rewrites the status
 * line and recomputes firstFreeInterval, which the quick booking button later reads when clicked.
 * The background job runs only while item 0 is selected.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.layoutmanagers.LayoutManagerAdapter;
import se.dorvavik.visneto.led.BookingState;

public class MilanoLayoutManager extends LayoutManager {
    private final View nextDate;
    private final View prevDate;
    /**
     * Null until updateAppointments has run, and also null when it finds no free time left today.
     * The quick booking click reads it at click time.
     */
    private Interval firstFreeInterval = null;
    private LayoutManagerAdapter adapter;
    private TextView roomName;
    private TextView dayOfWeek;
    private TextView date;
    private TextView appointmentNext;
    private final View settings;
    private View settingsIcon;
    private View quickBookingIcon;

    private View progress;

    private ViewPager viewPager;
    private MilanoPagerAdapter pagerAdapter;
    /**
     * Number of days added to today for the header and the pager. It is positive after next clicks
     * and negative after previous clicks.
     */
    private int dateOffset = 0;

    /**
     * Static, so every instance shares it and the most recently constructed manager's activity
     * wins. Preference and toast lookups go through it.
     */
    private static AtomicReference<Context> context = new AtomicReference<>();
    private View background;

    private View milanoDateArea;

    public MilanoLayoutManager(LayoutManagerAdapter adapter) {
        // Must be set before the preferences are read further down in this constructor.
        context.set(adapter.getActivity());

        this.adapter = adapter;
        adapter.setContentViewInActivity(R.layout.activity_milano_layout);
        AppCompatActivity activity = adapter.getActivity();

        nextDate = activity.findViewById(R.id.milano_next_date);
        prevDate = activity.findViewById(R.id.milano_prev_date);
        milanoDateArea = activity.findViewById(R.id.milano_date_area);
        progress = activity.findViewById(R.id.progress);
        // Hidden at start because the pager opens on item 0, the same state onPageSelected(0)
        // sets.
        nextDate.setVisibility(View.INVISIBLE);
        prevDate.setVisibility(View.INVISIBLE);

        LinearLayout buttonsLayout = (LinearLayout) activity.findViewById(R.id.quick_booking_and_settings);

        background = activity.findViewById(R.id.background_layout);

        roomName = (TextView) activity.findViewById(R.id.milano_room_name);
        appointmentNext = (TextView) activity.findViewById(R.id.milano_appointment_next);
        dayOfWeek = (TextView) activity.findViewById(R.id.milano_day_of_week);
        date = (TextView) activity.findViewById(R.id.milano_date);

        settingsIcon = activity.findViewById(R.id.milano_settings_icon);
        settings = activity.findViewById(R.id.milano_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilanoLayoutManager.this.adapter.settingsButtonClicked();
            }
        });


        quickBookingIcon = activity.findViewById(R.id.quick_booking);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.get());

        // Read once here, so turning booking on later does not bring back an icon removed below.
        if( preferences.getBoolean("enable_booking",true)) {
            quickBookingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (firstFreeInterval != null) {
                        DialogFragment fragment = MilanoBookAppointmentFragment.create(firstFreeInterval.getStart(), firstFreeInterval.getEnd(), preferences.getBoolean("allow_booking_without_title", true));
                        AppCompatActivity activity = MilanoLayoutManager.this.adapter.getActivity();

                        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                        // Any earlier dialog under the same tag is removed in the same
                        // transaction, so only one booking dialog is ever shown.
                        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        // Putting the transaction on the back stack lets the back key dismiss the
                        // dialog.
                        ft.addToBackStack(null);
                        // Show the dialog.
                        fragment.show(ft, "dialog");
                    } else {
                        Toast.makeText(context.get(), R.string.no_free_slot_today, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // The view is removed rather than hidden, so it no longer takes space in the button
            // row.
            buttonsLayout.removeView(quickBookingIcon);
        }


        viewPager = (ViewPager) activity.findViewById(R.id.milano_pager);
        pagerAdapter = new MilanoPagerAdapter(new MilanoLayoutAdapter() {
            @Override
            public AppCompatActivity getActivity() {
                return adapter.getActivity();
            }

            @Override
            public void bookButtonClicked() {
                adapter.bookButtonClicked();
            }

            @Override
            public DateTime getDateTime() {
                // Computed on every call, so the pager always sees the current dateOffset.
                return DateTime.now().plusDays(dateOffset);
            }

            @Override
            public void setLedColor(BookingState state) {
                adapter.setLedColor(state);
            }

            @Override
            public boolean enableRemoveAppointment() {
                // Preferences are read on every call, so changes apply without rebuilding the
                // pager.
                return preferences.getBoolean("enable_remove", true);
            }

            @Override
            public boolean showOrganizer() {
                return preferences.getBoolean("show_appointment_organizer", true);
            }

            @Override
            public void errorReportButtonClicked() {
                adapter.errorButtonClicked();
            }
        }, activity.getSupportFragmentManager() );
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setOnToggleListener(new MilanoPageToggleListener() {
            @Override
            public void togglePage() {
                // Switches between item 0 and item 1 and then notifies the adapter so it can
                // refresh its pages.
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    viewPager.setCurrentItem(0);
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void returnToMainFragment() {
                viewPager.setCurrentItem(0);
                pagerAdapter.notifyDataSetChanged();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reset before setDate because setDate adds the offset, so any page change brings
                // the header back to today.
                dateOffset = 0;
                setDate(DateTime.now(), MilanoLayoutManager.this.adapter.getActivity());
                if( position == 0 ) {
                    appointmentNext.setVisibility(View.VISIBLE);
                    nextDate.setVisibility(View.INVISIBLE);
                    prevDate.setVisibility(View.INVISIBLE);
                    // Item 0 resumes the background job, and any other item pauses it.
                    adapter.resumeBackgroundJob();
                    pagerAdapter.fragmentSelected(0);
                } else {
                    appointmentNext.setVisibility(View.INVISIBLE);
                    nextDate.setVisibility(View.VISIBLE);
                    prevDate.setVisibility(View.VISIBLE);
                    adapter.pauseBackgroundJob();
                    pagerAdapter.fragmentSelected(1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        milanoDateArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the pager adapter reports busy, here and in both date
                // buttons.
                if( !pagerAdapter.isBusy() ) {
                    pagerAdapter.dateAreaClicked();
                }
            }
        });

        nextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !pagerAdapter.isBusy() ) {
                    dateOffset++;
                    // The same instant goes to both the header and the pager, so they agree even
                    // when a click falls near midnight.
                    DateTime now = DateTime.now();
                    setDate(now, MilanoLayoutManager.this.adapter.getActivity());
                    // Example: starting from offset 0, two next clicks give offset 2, and both the
                    // header and the pager move to the day after tomorrow.
                    pagerAdapter.newDateSelected(now.plusDays(dateOffset));
                }
            }
        });

        prevDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !pagerAdapter.isBusy() ) {
                    dateOffset--;
                    DateTime now = DateTime.now();
                    setDate(now, MilanoLayoutManager.this.adapter.getActivity());
                    pagerAdapter.newDateSelected(now.plusDays(dateOffset));
                }
            }
        });
    }


    @Override
    public void setRoomNameVisibility(int visibility) {
        roomName.setVisibility(visibility);
    }

    @Override
    public void setRoomNameText(String roomNameText) {
        roomName.setText(roomNameText);
    }

    @Override
    public void setTime(DateTime dateTime, Context context) {

    }

    @Override
    public void setTimeVisibility(int visibility) {

    }

    @Override
    public void setDateVisibility(int visibility) {
        date.setVisibility(visibility);
    }

    @Override
    public void setPoweredByVisibility(int visibility) {

    }

    @Override
    public ImageView getLogo() {
        // Returns a new view each call that is not attached to the layout.
        return new ImageView(adapter.getActivity());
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
    public void setSettingsIconVisibility(int visibility) {
        settingsIcon.setVisibility(visibility);
    }

    @Override
    public void setAdvancedBookingVisibility(int visibility) {
        pagerAdapter.setAdvancedBookingVisibility(visibility);
    }

    @Override
    public void setSendErrorReportVisibility(int visibility) {
        pagerAdapter.setSendErrorReportVisibility(visibility);
    }

    @Override
    public void setDate(DateTime dateTime, Context context) {
        // Callers must pass an unshifted time, because the offset is added here. Passing now plus
        // 2 days with an offset of 2 would show four days ahead.
        dateTime = dateTime.plusDays(dateOffset);
        // Full weekday name in the default locale, upper-cased. For example, a Monday with offset
        // 2 shows WEDNESDAY in English.
        String day = new SimpleDateFormat("EEEE").format(dateTime.toDate().getTime()).toUpperCase();
        dayOfWeek.setText(day);
        String date = new SimpleDateFormat("MMMM d, yyyy").format(dateTime.toDate().getTime());
        this.date.setText(date);
    }

    @Override
    public void updateAppointments(Activity activity, DateTime now, Appointments appointments, boolean forceUpdate) {
        // Only the pager gets the offset and the current item. The status line and the free slot
        // below are always worked out from the current time.
        pagerAdapter.updateAppointments(now, appointments, dateOffset, viewPager.getCurrentItem());
        createNextAppointmentText(activity, now, appointments);
        // Recomputed on every update, so quick booking uses the latest list.
        firstFreeInterval = getFirstFreeInterval(appointments);
    }

    @Override
    public void updateMetaLoVisibility() {

    }


    /**
     * Returns the first free span from now until the end of today by tracking a busy span and
     * returning the first gap before an appointment. Example: now 10:00, with meetings 9:00–10:30
     * and 11:00–12:00. The first meeting widens the busy span to end at 10:30, and the second
     * starts after that, giving 10:30–11:00. The first gap found is the earliest only when
     * appointments come in start order.
     */
    private Interval getFirstFreeInterval(Appointments appointments) {
        if( appointments != null ) {
            DateTime now = DateTime.now();
            // The last millisecond of today.
            DateTime endOfDay = DateTime.now().withTime(23,59,59,999);
            // Starts as a zero-length span at now, so its end marks the earliest moment a free
            // slot may begin.
            Interval free = new Interval(now, now);
            for (Appointment appointment : appointments) {
                // A gap exists only when the appointment starts strictly after the busy end. A
                // meeting starting exactly when the previous one ends leaves no gap.
                if( !appointment.getStart().equals(free.getEnd()) && appointment.getStart().isAfter(free.getStart()) && free.getEnd().isBefore(appointment.getStart())) {
                    return new Interval(free.getEnd(), appointment.getStart());
                }

                // Appointments already over do not change the busy span, and neither does one that
                // ends within it.
                if( appointment.getEnd().isAfter(now) && appointment.getEnd().isAfter(free.getEnd())) {
                    free = new Interval(appointment.getStart(), appointment.getEnd());
                }

            }
            // Whatever follows the last busy span is free until the end of the day. An empty list
            // therefore yields now until the end of the day.
            if( free.getEnd().isBefore(endOfDay)) {
                return new Interval(free.getEnd(),endOfDay);
            }
        }

        // Reached for a null list, or when the busy span runs to the end of the day.
        return null;
    }

    /**
     * Only the first appointment from the iterator is considered.
     */
    private void createNextAppointmentText(Activity activity, DateTime now, Appointments appointments) {
        Appointment nextAppointment = null;
        if (appointments != null) {
            Iterator<Appointment> iterator = appointments.iterator();
            if (iterator.hasNext()) {
                nextAppointment = iterator.next();
            }
        }

        if (nextAppointment == null) {
            createAvailableAppointmentText(activity, now);
        } else {
            // An ongoing appointment shows when it ends. A future one shows when it starts.
            if (nextAppointment.isOngoing(now)) {
                createOngoingAppointmentText(activity, now, nextAppointment);
            } else {
                createAvailableUntilAppointmentText(activity, now, nextAppointment);
            }
        }
    }

    private void createAvailableAppointmentText(Activity activity, DateTime now) {
        appointmentNext.setText(activity.getString(R.string.available));
    }

    private void createAvailableUntilAppointmentText(Activity activity, DateTime now, Appointment nextAppointment) {
        int withinMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("indicate_next_meeting", "0"));

        DateTime nextStart = nextAppointment.getStart();
        // The resource's format placeholder receives the start time as formatted by DateUtil.
        String text = String.format(activity.getString(R.string.available_until_format), DateUtil.formatDateTime(nextStart, activity));
        appointmentNext.setText(text);
    }

    private void createOngoingAppointmentText(Activity activity, DateTime now, Appointment nextAppointment) {
        DateTime end = nextAppointment.getEnd();
        final String booked = activity.getString(R.string.booked) + ": ";
        // A null title becomes empty, which makes the italic span below zero characters long.
        final String title = nextAppointment.getTitle() == null ? "" : nextAppointment.getTitle();
        final String until = " " + activity.getString(R.string.until) + " ";
        final String time = DateUtil.formatDateTime(end, activity);
        final String result = booked + title + until + time;

        SpannableString content = new SpannableString( result );

        // Only the title is italic. For example, if the prefix is 8 characters and the title is 4,
        // the span covers characters 8 to 12.
        content.setSpan(new StyleSpan(Typeface.ITALIC), booked.length(), booked.length() + title.length(), 0 );

        appointmentNext.setText(content);
    }

}
