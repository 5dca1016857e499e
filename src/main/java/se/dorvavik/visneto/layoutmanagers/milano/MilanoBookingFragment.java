/*
 * Shows the appointments of the selected day as a list of booked rows and the free gaps between
 * them. Tapping a free row opens a booking dialog and tapping a booked row opens a delete dialog,
 * unless the preferences turn these off. Once resetTimer has started the timer, 20 seconds without
 * interaction returns the host to its main page. setAdapter and setToggleListener must be called
 * before the view is created, since onCreateView and the timer use both. newDateSelected starts a
 * load through the calendar service, and appointmentsRetrieved rebuilds the list while
 * appointmentsNotRetrieved only hides the spinner; outstandingRequest spans that load and isBusy
 * reports it while the fragment is visible.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;

public class MilanoBookingFragment extends Fragment implements RetrievedAppointmentsResultListener {

    /**
     * Container the slot rows are added to; it is null until onCreateView runs.
     */
    private ViewGroup appointmentItems;
    private MilanoLayoutAdapter adapter;
    private MilanoPageToggleListener pageToggleListener;
    private View progress;
    private CalendarService calendarService;
    private View slider;
    /**
     * Last list delivered by the calendar service; it is replaced with an empty list when position
     * 1 is selected.
     */
    private Appointments currentAppointments = new Appointments();
    private Dialog deleteDialog;
    /**
     * True while a retrieve is pending. newDateSelected sets it, and every path that ends the load
     * clears it, including a hidden fragment or no network.
     */
    private boolean outstandingRequest = false;
    private MilanoBookAppointmentFragment milanoBookAppointmentFragment;

    /**
     * Inactivity timer with a single 20 000 ms run and no work on ticks; when it ends the host is
     * told to return to the main page.
     */
    CountDownTimer countDownTimer = new CountDownTimer(20 * 1000, 20 * 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            pageToggleListener.returnToMainFragment();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(
                R.layout.fragment_milano_booking, container, false);

        appointmentItems = (ViewGroup) rootView.findViewById(R.id.milano_appointment_items);
        progress = rootView.findViewById(R.id.slot_progress);
        View close = rootView.findViewById(R.id.milano_close_booking);
        TextView bookingClock = (TextView) rootView.findViewById(R.id.milano_booking_clock);

        // Needs the adapter, so setAdapter must come before the view is created.
        Typeface typeface = Typeface.createFromAsset(adapter.getActivity().getAssets(), "fonts/oswald_light.ttf");
        bookingClock.setTypeface(typeface);

        // The spinner stays visible until a load result or failure hides it.
        progress.setVisibility(View.VISIBLE);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageToggleListener.togglePage();
            }
        });

        // Dragging across the page counts as activity and restarts the timer. Returning true
        // consumes every touch that reaches the root view.
        rootView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    resetTimer();
                }
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void resetTimer() {
        // Cancelling first means start always begins a fresh full 20 s countdown.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    public void setAdapter(MilanoLayoutAdapter adapter) {
        this.adapter = adapter;
        // The calendar service is taken from the adapter's activity, so retrieval only works after
        // this call.
        this.calendarService = CurrentService.INSTANCE.get(this.adapter.getActivity());
    }

    public void setToggleListener(MilanoPageToggleListener toggleListener) {
        this.pageToggleListener = toggleListener;
    }

    public void clear() {
        // Before onCreateView there are no views, so the call then does nothing.
        if (appointmentItems != null) {
            appointmentItems.removeAllViews();
        }
    }

    private void getAppointmentsOfSelectedDay() {

        // Without a request nothing is outstanding.
        if (isHidden()) {
            outstandingRequest = false;
            return;
        }
        // Queries the selected date from 00:00 to 23:59:59.999, and the answer arrives through
        // appointmentsRetrieved or appointmentsNotRetrieved.
        if (Util.isNetworkAvailable(adapter.getActivity())) {
            DateTime dateTime = adapter.getDateTime();
            DateTime startOfDay = dateTime.withTimeAtStartOfDay();
            DateTime endOfDay = dateTime.withTime(23, 59, 59, 999);
            Interval interval = new Interval(startOfDay, endOfDay);
            calendarService.retrieve(interval, this);
        } else {
            // Without a network no callback will come, so the flag and spinner are cleared here.
            outstandingRequest = false;
            progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void appointmentsRetrieved(final Appointments appointments) {
        // The view updates are posted to the UI thread, since Android lets views be changed only
        // there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleAppointmentsRetrieved(appointments);
            }
        });
    }

    /**
     * Walks the list in its given order with a cursor interval, intervalToPrint, whose end marks
     * how far the day is covered. Example on another day with 09:00-10:00 then 09:30-09:45: the
     * cursor starts at 00:00-00:00, so free 00:00-09:00 is added and becomes the cursor.
     * 09:00-10:00 is booked and becomes the cursor. 09:30-09:45 is booked but leaves the cursor at
     * 10:00, and free 10:00-23:59 closes the day.
     */
    private void handleAppointmentsRetrieved(Appointments appointments)
    {
        DateTime now = DateTime.now();

        progress.setVisibility(View.INVISIBLE);
        currentAppointments = appointments;

        appointmentItems.removeAllViews();

        DateTime selectedDate = adapter.getDateTime();
        DateTime startOfDay = selectedDate.withTimeAtStartOfDay();
        boolean isToday = isToday(selectedDate);
        // For today the cursor starts at now, so time already past gets no free slot.
        DateTime firstDateTime = isToday ? now : startOfDay;
        DateTime endOfDay = startOfDay.withTime(23, 59, 59, 999);

        Interval intervalToPrint = new Interval(firstDateTime, firstDateTime);

        // For all appointments, display a space for the appointment
        // and for all empty slots between the appointments display an empty space.

        for (Appointment appointment : appointments) {
            // Taken together the three checks mean the appointment starts after the cursor's end.
            // Only then does a free slot fill the gap, and that slot becomes the cursor.
            if (!appointment.getStart().equals(intervalToPrint.getEnd()) &&
                    appointment.getStart().isAfter(intervalToPrint.getStart()) &&
                    intervalToPrint.getEnd().isBefore(appointment.getStart())) {
                intervalToPrint = new Interval(intervalToPrint.getEnd(), appointment.getStart());
                appointmentItems.addView(createFreeSlotItem(intervalToPrint));
            }

            DateTime endTime = appointment.getEnd();
            // Appointments of today that have already ended are not shown and do not move the
            // cursor.
            if (isToday(endTime) && !endTime.isAfter(now)) {
                continue;
            }

            // A meeting within an earlier, longer one leaves the cursor at the longer one's end.
            Interval booked = new Interval(appointment.getStart(), appointment.getEnd());
            if (booked.getEnd().isAfter(intervalToPrint.getEnd())) {
                intervalToPrint = booked;
            }
            appointmentItems.addView(createBookedSlotItem(booked, appointment));
        }

        // Time left after the cursor up to 23:59:59.999 becomes one final free slot; none is added
        // when the cursor already reaches that point.
        if (intervalToPrint.getEnd().isBefore(endOfDay)) {
            Interval lastFreeSlot = new Interval(intervalToPrint.getEnd(), endOfDay);
            appointmentItems.addView(createFreeSlotItem(lastFreeSlot));
        }

        // Cleared only after the list is rebuilt, so isBusy stays true throughout the rebuild.
        outstandingRequest = false;
    }

    /**
     * Builds one booked row with the time range, the title and, when the adapter allows it, the
     * organizer.
     */
    private View createBookedSlotItem(final Interval interval, final Appointment appointment) {
        View newView = LayoutInflater.from(adapter.getActivity()).inflate(R.layout.fragment_milano_booking_booked_slot, appointmentItems, false);
        TextView timeIntervalText = (TextView) newView.findViewById(R.id.milano_booked_time_interval_text);
        TextView title = (TextView) newView.findViewById(R.id.milano_appointment_title);
        title.setText(appointment.getTitle());

        TextView organizer = (TextView) newView.findViewById(R.id.milano_appointment_organizer);
        if (adapter.showOrganizer()) {
            organizer.setText(appointment.getOrganizer());
        } else {
            organizer.setText("");
        }
        timeIntervalText.setText(formatIntervalText(interval));

        // With the enable_remove preference off (it defaults to on), the remove controls are taken
        // out and no click handler is set, so the row only displays.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("enable_remove", true))
        {
            LinearLayout linearLayout = (LinearLayout) newView.findViewById(R.id.milano_booked_slot);
            View removeMeeting = newView.findViewById(R.id.milano_remove_meeting);
            View deleteMeetingView = newView.findViewById(R.id.milano_delete_meeting_view);
            linearLayout.removeView(removeMeeting);
            linearLayout.removeView(deleteMeetingView);
            return newView;
        }

        // A tap counts as activity and opens the delete dialog for this appointment.
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTimer();
                createDeleteMeetingDialog(appointment);
            }
        });
        return newView;
    }

    private void createDeleteMeetingDialog(final Appointment appointment) {
        // The window is non-focusable while it is shown, so the immersive system UI flags are set
        // on the decor view before the dialog takes focus. Focus is then restored, and the system
        // bars stay hidden.
        deleteDialog = new Dialog(getContext()) {
            @Override
            public void show() {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                super.show();
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        };
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.fragment_milano_delete_meeting_without_end);

        View deleteMeetingButton = deleteDialog.findViewById(R.id.milano_delete_button);
        final View progressInDeleteDialog = deleteDialog.findViewById(R.id.progress);

        progressInDeleteDialog.setVisibility(View.INVISIBLE);

        deleteMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the page spinner and the dialog's own spinner stay visible until the
                // service answers.
                progress.setVisibility(View.VISIBLE);
                CalendarService calendarService = CurrentService.INSTANCE.get(getActivity());
                progressInDeleteDialog.setVisibility(View.VISIBLE);
                // Success and failure both close the dialog and reload the day, so the list
                // follows the service either way; a failure also shows a toast.
                calendarService.cancel(appointment, new DeleteAppointmentResultListener() {
                    @Override
                    public void appointmentDeleted(Appointment appointment) {
                        deleteDialog.dismiss();
                        newDateSelected();
                    }

                    @Override
                    public void appointmentNotDeleted(Exception e) {
                        Toast.makeText(getContext(), R.string.error_not_canceled, Toast.LENGTH_LONG).show();
                        deleteDialog.dismiss();
                        newDateSelected();
                    }
                });
            }
        });

        View closeButton = deleteDialog.findViewById(R.id.milano_delete_meeting_close_dialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();
    }

    /**
     * Builds one free row with the gap's time range; tapping it books exactly that start and end.
     */
    private View createFreeSlotItem(final Interval interval) {
        final View newView = LayoutInflater.from(adapter.getActivity()).inflate(R.layout.fragment_milano_booking_free_slot, appointmentItems, false);
        TextView textView = (TextView) newView.findViewById(R.id.milano_free_time_interval_text);
        textView.setText(formatIntervalText(interval));

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // With enable_booking off (it defaults to on), the add controls are removed and the row
        // gets no click handler.
        if (!sharedPreferences.getBoolean("enable_booking", true))
        {
            LinearLayout linearLayout = (LinearLayout) newView.findViewById(R.id.milano_free_slot);
            View addMeeting = newView.findViewById(R.id.milano_add_meeting);
            View addMeetingTextView = newView.findViewById(R.id.milano_add_meeting_text_view);
            linearLayout.removeView(addMeetingTextView);
            linearLayout.removeView(addMeeting);
            return newView;
        }

        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();

                milanoBookAppointmentFragment = MilanoBookAppointmentFragment.create(
                        interval.getStart(),
                        interval.getEnd(),
                        sharedPreferences.getBoolean("allow_booking_without_title", true));

                AppCompatActivity activity = adapter.getActivity();
                FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                // Any fragment still registered under the "dialog" tag is removed in the same
                // transaction before the new one is shown under that tag.
                android.app.Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                {
                    fragmentTransaction.remove(prev);
                }
                fragmentTransaction.addToBackStack(null);

                // When the booking dialog closes, the day is reloaded so a booking just made
                // appears.
                milanoBookAppointmentFragment.setOnDismissedListener(new BookAppointmentDismissedListener() {
                    @Override
                    public void bookAppointmentDismissed() {
                        newDateSelected();
                    }
                });

                milanoBookAppointmentFragment.show(fragmentTransaction, "dialog");
            }
        });
        return newView;
    }

    /**
     * Formats zero-padded 24-hour times: 9:05 to 10:30 gives "09:05 - 10:30", and the end-of-day
     * bound 23:59:59.999 prints as "23:59".
     */
    private String formatIntervalText(Interval interval) {
        DateTime start = interval.getStart();
        DateTime end = interval.getEnd();

        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder().
                appendHourOfDay(2).
                appendLiteral(':').
                appendMinuteOfHour(2).toFormatter();

        return start.toString(dateTimeFormatter) + " - " + end.toString(dateTimeFormatter);
    }

    /**
     * Both day of year and year must match, so the same day of year in another year is not today.
     */
    private boolean isToday(DateTime dateTime) {
        DateTime now = DateTime.now();
        boolean sameDayOfYear = now.getDayOfYear() == dateTime.getDayOfYear();
        boolean sameYear = now.getYear() == dateTime.getYear();
        return sameDayOfYear && sameYear;
    }

    @Override
    public void appointmentsNotRetrieved(Exception e) {
        // The flag is cleared at once; only hiding the spinner needs the UI thread.
        outstandingRequest = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Position 1 starts the timer and empties the list with the spinner showing. Any other
     * position closes an open delete dialog and stops the timer, so it cannot fire from elsewhere.
     */
    public void fragmentSelected(int position) {
        if (position == 1) {
            resetTimer();

            currentAppointments = new Appointments();
            appointmentItems.removeAllViews();
            progress.setVisibility(View.VISIBLE);
        } else {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            countDownTimer.cancel();
        }
    }

    public void newDateSelected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the request, and getAppointmentsOfSelectedDay clears it
                // again if nothing is sent.
                outstandingRequest = true;
                appointmentItems.removeAllViews();
                progress.setVisibility(View.VISIBLE);
                getAppointmentsOfSelectedDay();
            }
        });
    }

    public boolean isBusy() {
        // A hidden fragment never reports busy, whatever the flag holds.
        if (isHidden()) {
            return false;
        } else {
            return outstandingRequest;
        }
    }
}
