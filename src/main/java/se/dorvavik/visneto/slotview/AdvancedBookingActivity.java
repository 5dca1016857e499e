/*
 * Shows one day of a calendar as a list of free and booked time slots and refreshes it about once
 * a second. The previous, next and date-picker controls change the adapter's date, show the
 * progress view and post this activity's run, which is also posted on resume and removed on pause.
 * Each run asks the calendar service for the whole day unless a request is still outstanding or
 * the network is down, updates the date header and schedules itself again. When appointments
 * arrive, the slot list is rebuilt with free slots filling the gaps, and the main thread then
 * refreshes the list and clears the request flag.
 */
package se.dorvavik.visneto.slotview;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

import se.dorvavik.visneto.AutoCloseActivity;
import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;

public class AdvancedBookingActivity extends AutoCloseActivity implements Runnable, RetrievedAppointmentsResultListener, DeleteAppointmentResultListener {

    private Handler handler;
    private ListView listView;
    private View progress;
    private TextView currentView;

    private AppointmentAdapter adapter;
    private boolean outstandingRequest;

    private CalendarService calendarService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the views are inflated
        // with it; the light theme is used when the preference is absent.
        boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_dark_theme", false);
        setTheme(darkTheme ? R.style.ThemeDark : R.style.ThemeLight);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.calendar_list_view);

        // Bound to the main looper, so run and the posted blocks all execute on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        progress = findViewById(R.id.slot_progress);

        listView = (ListView) findViewById(R.id.slot_list);

        adapter = new AppointmentAdapter(this);

        // The adapter is attached by a post, so it takes effect after onCreate returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });

        // Previous and next move the date by one day and post run, which fetches the new day at
        // once; the progress view is hidden only after a successful retrieval.
        findViewById(R.id.listMenuPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                adapter.previous();
                handler.post(AdvancedBookingActivity.this);
            }
        });

        currentView = (TextView) findViewById(R.id.listMenuCurrent);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTime date = adapter.getDateTime();

                new DatePickerDialog(
                        AdvancedBookingActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                progress.setVisibility(View.VISIBLE);
                                // DatePicker months are zero-based, hence the +1 here and the -1
                                // when the dialog is opened; the current time of day is kept.
                                LocalDate date = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                                adapter.setDateTime(date.toDateTimeAtCurrentTime());
                                handler.post(AdvancedBookingActivity.this);
                            }
                        },
                        date.getYear(),
                        date.getMonthOfYear() - 1,
                        date.getDayOfMonth()
                ).show();
            }
        });

        findViewById(R.id.listMenuNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                adapter.next();
                handler.post(AdvancedBookingActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is looked up again on every resume, and run uses whichever instance was
        // fetched last.
        this.calendarService = CurrentService.INSTANCE.get(this);
        handler.post(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts it again
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Clearing queued copies first leaves at most one pending run, even when a button press
        // posts one between scheduled ticks.
        handler.removeCallbacks(this);

        if (isFinishing()) {
            return;
        }

        DateTime date = adapter.getDateTime();

        // This flag stops overlapping fetches. The posted block in appointmentsRetrieved and
        // appointmentsNotRetrieved clear it.
        if (!outstandingRequest && Util.isNetworkAvailable(this)) {

            // The whole adapter day, from 00:00:00.000 to 23:59:59.999.
            Interval interval = new Interval(date.withTimeAtStartOfDay(), date.withTime(23, 59, 59, 999));

            outstandingRequest = true;
            calendarService.retrieve(interval, this);
        }

        currentView.setText(DateUtil.formatDate(date, this));

        // Next run 100 ms after the next whole second
        long delay = SystemClock.uptimeMillis() + SECONDS.toMillis(1);
        // Example: uptime 12345 ms plus 1000 gives 13345; integer division by 1000 gives 13, so
        // the next run is at 13100 ms, on the same uptime clock that postAtTime expects.
        delay = SECONDS.toMillis(delay / 1000) + 100;

        handler.postAtTime(this, delay);
    }


    @Override
    public void appointmentsRetrieved(Appointments appointments) {
        // The list is rebuilt from scratch, and slots are added in the order the appointments
        // arrive.
        adapter.clear();

        DateTime start = adapter.getDateTime().withTimeAtStartOfDay();

        // For today, free time begins now, so no free slot is offered before the present moment.
        if (isToday(adapter.getDateTime())) {
            start = DateTime.now();
        }

        DateTime end = start.withTime(23, 59, 59, 999);
        // A zero-length interval at the day's start acts as the previous booking until the first
        // appointment replaces it.
        Interval last = new Interval(start, start);

        for (Appointment appointment : appointments) {
            // If there is no space between previous interval and this appointment
            boolean noSpace = appointment.getStart().equals(last.getEnd());
            boolean freshStart = appointment.getStart().isAfter(last.getStart());
            boolean spaceUntil = last.getEnd().isBefore(appointment.getStart());
            // Example: last ends 10:00 and the appointment starts 10:30, so a free slot
            // 10:00–10:30 is added; if it starts 09:45, inside last, no gap is added.
            boolean spaceExists = !noSpace && freshStart && spaceUntil;

            if (spaceExists) {
                Interval interval = new Interval(last.getEnd(), appointment.getStart());
                adapter.add(new SlotItem(interval));
            }

            // A meeting within an earlier, longer one leaves last at the longer one's end.
            Interval booked = new Interval(appointment.getStart(), appointment.getEnd());
            if (booked.getEnd().isAfter(last.getEnd())) {
                last = booked;
            }
            adapter.add(new SlotItem(booked, appointment));
        }

        // The remaining time after the last booking, up to 23:59:59.999, becomes a final free
        // slot.
        if (last.getEnd().isBefore(end)) {
            Interval interval = new Interval(last.getEnd(), end);
            adapter.add(new SlotItem(interval));
        }

        // The refresh and the flag reset run on the main thread, where run reads the flag.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                outstandingRequest = false;
                progress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Compares day of year and year, each in its own DateTime's zone.
     */
    private boolean isToday(DateTime dt) {
        DateTime now = DateTime.now();
        boolean sameDay = now.getDayOfYear() == dt.getDayOfYear();
        boolean sameYear = now.getYear() == dt.getYear();
        return sameDay && sameYear;
    }

    @Override
    public void appointmentsNotRetrieved(Exception error) {
        // Clearing the flag lets the next tick try again; the progress view stays as it was.
        outstandingRequest = false;
    }

    @Override
    public void appointmentDeleted(Appointment appointment) {
    }

    @Override
    public void appointmentNotDeleted(Exception error) {
        // runOnUiThread shows the toast on the UI thread, whichever thread reports the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AdvancedBookingActivity.this, R.string.error_not_canceled, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
