/*
 * Shows one appointment in a slot: its time range, a status label with color, remaining time,
 * title and organizer, plus accept and manage controls. The appointment travels serialized in the
 * arguments bundle from create to onCreate. onCreateView binds the views, and update is called
 * repeatedly with the current time. Each update recomputes the label, buttons and countdown from
 * shared preferences, the accept handler and the motion sensor. Manual and automatic cancel, end
 * and extend requests go through the current service with this fragment as the result listener.
 * The label's text color doubles as the slot's status color.
 */
package se.dorvavik.visneto.layoutmanagers.classic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.dialogs.VisnetoAlertDialog;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;
import se.dorvavik.visneto.motionsensor.MotionSensorHandler;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;

public class AppointmentFragment extends TimeSlotFragment
        implements DeleteAppointmentResultListener,EndAppointmentResultListener, ExtendAppointmentResultListener {
    /**
     * Bundle key that create writes and onCreate reads.
     */
    protected final static String INTENT_ARGUMENT_APPOINTMENT = "INTENT_ARGUMENT_APPOINTMENT";

    /**
     * Set in onCreate from the arguments. Every later method assumes it is present.
     */
    protected Appointment appointment;
    /**
     * Acceptance is tracked by appointment id and persisted with store(activity) after each
     * accept.
     */
    protected AcceptHandler acceptHandler;

    private TextView type;
    private TextView interval;
    private View accept;
    private TextView timeLeft;
    private TextView title;
    private TextView organizer;
    private View remove;
    /**
     * Set before any cancel, end or extend request, including the automatic end in update. Only
     * the failure callbacks reset it. After a successful request it stays true, so this fragment
     * instance never sends a second automatic end.
     */
    private boolean cancelRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle args = getArguments();
        // The fragment must be made through create; otherwise the arguments bundle lacks the
        // appointment.
        appointment = (Appointment)args.getSerializable(INTENT_ARGUMENT_APPOINTMENT);

        acceptHandler = AcceptHandler.INSTANCE;
    }

    @Override
    public int getStatusColor(Context context) {
        // Valid only after onCreateView. The value is the color left by the most recent update,
        // and the context argument is not used.
        return type.getCurrentTextColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_appointment, container, false);

        type = (TextView) fragmentView.findViewById(R.id.type);
        interval = (TextView) fragmentView.findViewById(R.id.interval);
        accept = fragmentView.findViewById(R.id.accept);
        timeLeft = (TextView) fragmentView.findViewById(R.id.time_left);
        title = (TextView)fragmentView.findViewById(R.id.title);
        organizer = (TextView)fragmentView.findViewById(R.id.organizer);
        remove = fragmentView.findViewById(R.id.current_view);

        // Accepts manually, persists the acceptance, and refreshes at once rather than waiting for
        // the next tick, so the accept button hides and the label turns to the booked color.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptHandler.accept(appointment.getId());
                acceptHandler.store(getActivity());
                update(DateTime.now());
            }
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Read once when the view is created, so changing this preference takes effect only for
        // newly created views.
        if (sharedPref.getBoolean("enable_remove", true)) {
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every action button sets cancelRequested before calling the service. That
                    // stops update from also sending an automatic end while the request is in
                    // flight. The last button has no listener and only closes the dialog.
                    new VisnetoAlertDialog(getActivity())
                            .withTitle(R.string.handle_appointment)
                            .withMessage(appointment.getOrganizer())
                            .withButton(R.string.delete_meeting_button_text, new VisnetoAlertDialog.ClickListener() {
                                @Override
                                public void onClick() {
                                    cancelRequested = true;
                                    CurrentService.INSTANCE.get(getActivity()).cancel(appointment, AppointmentFragment.this);
                                }
                            })
                            .withButton(R.string.end_meeting_button_text, new VisnetoAlertDialog.ClickListener() {
                                @Override
                                public void onClick() {
                                    cancelRequested = true;
                                    CurrentService.INSTANCE.get(getActivity()).end(appointment, AppointmentFragment.this);
                                }
                            })
                            .withButton(R.string.extend_meeting_button_text, new VisnetoAlertDialog.ClickListener() {
                                @Override
                                public void onClick() {
                                    cancelRequested = true;
                                    CurrentService.INSTANCE.get(getActivity()).extend(appointment, 15, AppointmentFragment.this);
                                }
                            })
                            .withButton(R.string.no_action, null)
                            .show();
                }
            });
        }
        return fragmentView;
    }

    /**
     * Recomputes the whole slot for localTime.
     */
    public void update(DateTime localTime) {
        Activity activity = getActivity();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        interval.setText(String.format(getString(R.string.interval_format),
                DateUtil.formatDateTime(appointment.getStart(), activity),
                DateUtil.formatDateTime(appointment.getEnd(), activity)
        ));

        // Both views are hidden first and re-shown only by the branch whose condition holds on
        // this call.
        timeLeft.setVisibility(View.GONE);
        accept.setVisibility(View.GONE);

        // The two window settings are stored as strings of seconds. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        boolean acceptHandlingEnabled = sharedPref.getBoolean("accept_handling_enabled", false);
        int timeAcceptHandlingBeforeSec = Integer.parseInt(sharedPref.getString("accept_handling_before_time", "0"));
        int timeAcceptHandlingAfterSec = Integer.parseInt(sharedPref.getString("accept_handling_after_time", "0"));

        // With accept handling disabled, both windows are zero whatever the stored values are.
        Duration beforeRange = Duration.standardSeconds(acceptHandlingEnabled ? timeAcceptHandlingBeforeSec : 0);
        Duration afterRange = Duration.standardSeconds(acceptHandlingEnabled ? timeAcceptHandlingAfterSec : 0);

        // For example, start 10:00 with a 300-second before-window gives 09:55. Before that moment
        // the label reads booked and keeps whatever color it already had.
        DateTime startWithRangeTime = appointment.getStart().minus(beforeRange);

        if (localTime.isBefore(startWithRangeTime)) {
            type.setText(R.string.booked);
        } else {
            // Automatic accept needs four things: handling enabled, no acceptance yet, localTime
            // inside the interval (start inclusive, end exclusive), and motion reported by the
            // sensor.
            if (acceptHandlingEnabled && acceptHandler.isNotAcceptedYet(appointment.getId()) && appointment.getInterval().contains(localTime)) {
                if (MotionSensorHandler.INSTANCE.isMotionDetected()) {
                    acceptHandler.accept(appointment.getId());
                    acceptHandler.store(getActivity());
                }
            }

            // If none of the three branches below applies, the label keeps the text and color left
            // by the previous call.
            if (appointment.isBeforeRangeOfStartTime(beforeRange, localTime)) {
                type.setText(R.string.upcoming_meeting);
                if (acceptHandler.isAccepted(appointment.getId())) {
                    type.setTextColor(getResources().getColor(R.color.booked));
                } else {
                    type.setTextColor(getResources().getColor(R.color.pending));

                    accept.setVisibility(View.VISIBLE);
                }
            } else if (acceptHandlingEnabled && acceptHandler.isNotAcceptedYet(appointment.getId())) {
                if (appointment.isAfterRangeOfStartTime(afterRange, localTime)) {
                    accept.setVisibility(View.VISIBLE);

                    // The label color alternates with the parity of second-of-day. For example,
                    // 10:00:04 is second 36004, which is even, so it shows pending. At 10:00:05 it
                    // shows booked. The blinking appears only if update is called about once a
                    // second.
                    if (localTime.getSecondOfDay() % 2 == 0) {
                        type.setTextColor(getResources().getColor(R.color.pending));
                    } else {
                        type.setTextColor(getResources().getColor(R.color.booked));
                    }

                    type.setText(R.string.pending);
                } else if (!cancelRequested && !appointment.isWholeDayAppointment()) {
                    cancelRequested = true;
                    CurrentService.INSTANCE.get(getActivity()).end(appointment, this);
                }
            } else if (appointment.getInterval().contains(localTime)) {
                type.setTextColor(getResources().getColor(R.color.booked));
                type.setText(R.string.booked);
                timeLeft.setVisibility(View.VISIBLE);

                // Runs from localTime to the end. withStart cannot fail here because contains()
                // guarantees localTime is before the end. For example, 10:00 to 11:00 at 10:20
                // gives 40 minutes.
                Duration remaining = appointment.getInterval().withStart(localTime).toDuration();
                timeLeft.setText(String.format(getString(R.string.time_left_format),
                        DateUtil.toSimplifiedStringDuration(remaining, activity)));
            }
        }

        // Both default to shown and are re-read on every update.
        title.setVisibility(sharedPref.getBoolean("show_appointment_title", true) ? View.VISIBLE : View.GONE);
        organizer.setVisibility(sharedPref.getBoolean("show_appointment_organizer", true) ? View.VISIBLE : View.GONE);

        // A null title or organizer is shown as an empty string.
        title.setText(appointment.getTitle() != null ? appointment.getTitle() : "");
        organizer.setText(appointment.getOrganizer() != null ? appointment.getOrganizer() : "");
    }

    /**
     * Putting the appointment in the arguments lets Android recreate the fragment with its
     * no-argument constructor and still find the appointment in onCreate.
     */
    public static AppointmentFragment create(Appointment appointment) {
        AppointmentFragment appointmentFragment = new AppointmentFragment();
        Bundle args = new Bundle();
        args.putSerializable(INTENT_ARGUMENT_APPOINTMENT, appointment);
        appointmentFragment.setArguments(args);
        return appointmentFragment;
    }

    /**
     * Service results may arrive off the UI thread, so each toast is posted to it. If the fragment
     * is detached, getActivity is null and nothing is shown. Success callbacks leave
     * cancelRequested set.
     */
    @Override
    public void appointmentDeleted(Appointment appointment) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.canceled, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void appointmentNotDeleted(Exception ex) {
        // Clearing the flag lets the user, or the automatic end in update, try again.
        cancelRequested = false;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.error_not_canceled, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fragments of different classes are never equal, even when they hold the same appointment.
     */
    public boolean isEqual(TimeSlotFragment other) {
        if (!NullSafe.sameClass(this, other)) {
            return false;
        }

        AppointmentFragment otherAppointmentFragment = (AppointmentFragment)other;
        return NullSafe.areEqual(this.appointment, otherAppointmentFragment.appointment);
    }

    @Override
    public void appointmentEnded(Appointment appointment) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.ended, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void appointmentNotEnded(Exception ex) {
        // Failure to end also re-enables further requests.
        cancelRequested = false;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.error_not_ended, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void appointmentExtended(Appointment appointment) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.extended, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void appointmentNotExtended(Exception ex) {
        // Failure to extend also re-enables further requests.
        cancelRequested = false;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.error_not_extended, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
