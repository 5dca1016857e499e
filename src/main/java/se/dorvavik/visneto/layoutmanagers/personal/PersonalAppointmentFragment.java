/*
 * Shows one personal appointment as a time slot: its interval, title and organizer, a status
 * label, an accept button and an action dialog. create stores the appointment in the fragment
 * arguments. onCreate reads it and onCreateView binds the views, so both must run before update or
 * getStatusColor. update is called with the current time. Around the start it accepts the
 * appointment when motion is detected, flashes it as pending, or asks the current service to
 * cancel it. Service results come back through the listener methods, which show a toast on the UI
 * thread, and cancelRequested stops the automatic cancel from being sent again.
 */
package se.dorvavik.visneto.layoutmanagers.personal;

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

public class PersonalAppointmentFragment extends TimeSlotFragment implements DeleteAppointmentResultListener, EndAppointmentResultListener, ExtendAppointmentResultListener {

    /**
     * Key that create uses to store the serialized appointment and that onCreate uses to read it
     * back.
     */
    protected static final String INTENT_ARGUMENT_APPOINTMENT = "INTENT_ARGUMENT_APPOINTMENT";

    private TextView type;
    private TextView interval;
    private View accept;
    private TextView timeLeft;
    private TextView title;
    private View remove;
    private TextView organizer;

    protected Appointment appointment;

    /**
     * Shared handler that holds accept state keyed by appointment id; store persists that state
     * through the activity.
     */
    protected AcceptHandler acceptHandler;
    /**
     * Set by every dialog action and by the automatic cancel. Once it is true, update sends no
     * further automatic cancel; a new fragment instance starts with it false.
     */
    private boolean cancelRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments built by create; without them getArguments returns null and this line
        // throws.
        appointment = (Appointment) getArguments().getSerializable(INTENT_ARGUMENT_APPOINTMENT);
        acceptHandler = AcceptHandler.INSTANCE;
    }

    @Override
    public int getStatusColor(Context context) {
        // Returns whatever colour update last gave the type label, so the status follows the most
        // recent update call.
        return type.getCurrentTextColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment, container, false);
        type = (TextView) view.findViewById(R.id.type);
        interval = (TextView) view.findViewById(R.id.interval);
        accept = view.findViewById(R.id.accept);
        timeLeft = (TextView) view.findViewById(R.id.time_left);
        title = (TextView) view.findViewById(R.id.title);
        organizer = (TextView) view.findViewById(R.id.organizer);
        remove = view.findViewById(R.id.current_view);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual accept is recorded, persisted, and redrawn at once, so the label and
                // button change without waiting for the next update.
                acceptHandler.accept(appointment.getId());
                acceptHandler.store(getActivity());
                update(DateTime.now());
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // enable_remove defaults to true; when it is off, no listener is set and tapping does
        // nothing.
        boolean enableRemove = sharedPreferences.getBoolean("enable_remove", true);
        if (enableRemove) {
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new VisnetoAlertDialog(getActivity())
                            .withTitle(R.string.handle_appointment)
                            .withMessage(appointment.getOrganizer())
                            .withButton(R.string.delete_meeting_button_text,
                                        new VisnetoAlertDialog.ClickListener() {
                                            @Override
                                            public void onClick() {
                                                // Set before the request so that a later update does
                                                // not also send an automatic cancel for the same
                                                // appointment.
                                                cancelRequested = true;
                                                CurrentService.INSTANCE.get(getActivity()).cancel(appointment, PersonalAppointmentFragment.this);
                                            }
                                        })
                            .withButton(R.string.end_meeting_button_text,
                                        new VisnetoAlertDialog.ClickListener() {
                                            @Override
                                            public void onClick() {
                                                cancelRequested = true;
                                                CurrentService.INSTANCE.get(getActivity()).end(appointment, PersonalAppointmentFragment.this);
                                            }
                                        })
                            .withButton(R.string.extend_meeting_button_text,
                                        new VisnetoAlertDialog.ClickListener() {
                                            @Override
                                            public void onClick() {
                                                cancelRequested = true;
                                                // Asks the service to extend by 15; the result
                                                // arrives in appointmentExtended or
                                                // appointmentNotExtended.
                                                CurrentService.INSTANCE.get(getActivity()).extend(appointment, 15, PersonalAppointmentFragment.this);
                                            }
                                        })
                            .withButton(R.string.no_action,
                                        null)
                            .show();
                }
            });
        }
        return view;
    }

    @Override
    public void update(DateTime now) {
        Activity activity = getActivity();
        interval.setText(String.format(getString(R.string.interval_format), DateUtil.formatDateTime(appointment.getStart(), activity), DateUtil.formatDateTime(appointment.getEnd(), activity)));
        // Both views are hidden on every update, and the branches below show them again only where
        // they apply.
        timeLeft.setVisibility(View.GONE);
        accept.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean acceptEnabled = sharedPreferences.getBoolean("accept_handling_enabled", false);
        // Both settings are stored as strings of seconds and default to "0"; a value that is not
        // an integer makes parseInt throw.
        int acceptHandlingBeforeTime = Integer.parseInt(sharedPreferences.getString("accept_handling_before_time", "0"));
        int acceptHandlingAfterTime = Integer.parseInt(sharedPreferences.getString("accept_handling_after_time", "0"));

        // With accept handling off, both windows shrink to zero. For example, a 10:00 start with
        // 300 before-seconds puts the boundary at 9:55 when enabled and at 10:00 when disabled.
        Duration acceptHandlingBeforeTimeDuration = Duration.standardSeconds(acceptEnabled ? acceptHandlingBeforeTime : 0);
        Duration acceptHandlingAfterTimeDuration = Duration.standardSeconds(acceptEnabled ? acceptHandlingAfterTime : 0);
        // Before the window opens, the label only reads booked and its colour is left unchanged.
        if (now.isBefore(appointment.getStart().minus(acceptHandlingBeforeTimeDuration))) {
            type.setText(R.string.personal_booked);
        } else {
            if (acceptEnabled) {
                if (acceptHandler.isNotAcceptedYet(appointment.getId())) {
                    if (appointment.getInterval().contains(now)) {
                        // Auto-accept needs four things: accept handling on, the appointment not
                        // yet accepted, now inside the appointment interval, and motion reported
                        // by the sensor.
                        if (MotionSensorHandler.INSTANCE.isMotionDetected()) {
                            acceptHandler.accept(appointment.getId());
                            acceptHandler.store(getActivity());
                        }
                    }
                }
            }
            // An accepted appointment is shown in the booked colour; otherwise it takes the
            // pending colour and the accept button appears.
            if (appointment.isBeforeRangeOfStartTime(acceptHandlingBeforeTimeDuration, now)) {
                type.setText(R.string.upcoming_meeting);
                if (acceptHandler.isAccepted(appointment.getId())) {
                    type.setTextColor(getResources().getColor(R.color.booked));
                } else {
                    type.setTextColor(getResources().getColor(R.color.pending));
                    accept.setVisibility(View.VISIBLE);
                }
            } else if (acceptEnabled && acceptHandler.isNotAcceptedYet(appointment.getId())) {
                if (appointment.isAfterRangeOfStartTime(acceptHandlingAfterTimeDuration, now)) {
                    accept.setVisibility(View.VISIBLE);
                    // The colour alternates with the parity of the second of the day, for example
                    // 36000 gives pending and 36001 gives booked, so repeated updates make the
                    // label blink.
                    if (now.getSecondOfDay() % 2 == 0) {
                        type.setTextColor(getResources().getColor(R.color.pending));
                    } else {
                        type.setTextColor(getResources().getColor(R.color.booked));
                    }
                    type.setText(R.string.pending);
                } else {
                    // Whole-day appointments are never cancelled automatically, and the flag keeps
                    // later updates from repeating the request.
                    if (!cancelRequested && !appointment.isWholeDayAppointment()) {
                        cancelRequested = true;
                        CurrentService.INSTANCE.get(activity).cancel(appointment, this);
                    }
                }
            } else if (appointment.getInterval().contains(now)) {
                type.setTextColor(getResources().getColor(R.color.booked));
                type.setText(R.string.personal_booked);
                timeLeft.setVisibility(View.VISIBLE);
                // Remaining time runs from now to the end. For an interval of 10:00–11:00 and now
                // at 10:40 this gives 20 minutes; now lies inside the interval here, so withStart
                // keeps a valid order.
                Duration remainingIntervalDuration = appointment.getInterval().withStart(now).toDuration();
                timeLeft.setText(String.format(getString(R.string.time_left_format), DateUtil.toSimplifiedStringDuration(remainingIntervalDuration, activity)));
            }
        }
        // Title and organizer are shown by default; a null value is displayed as empty text.
        title.setVisibility(sharedPreferences.getBoolean("show_appointment_title", true) ? View.VISIBLE : View.GONE);
        organizer.setVisibility(sharedPreferences.getBoolean("show_appointment_organizer", true) ? View.VISIBLE : View.GONE);
        title.setText(appointment.getTitle() != null ? appointment.getTitle() : "");
        organizer.setText(appointment.getOrganizer() != null ? appointment.getOrganizer() : "");
    }

    /**
     * Builds the fragment with the argument bundle that onCreate expects.
     */
    public static PersonalAppointmentFragment create(Appointment appointment) {
        PersonalAppointmentFragment fragment = new PersonalAppointmentFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(INTENT_ARGUMENT_APPOINTMENT, appointment);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void appointmentDeleted(Appointment appointment) {
        // getActivity is null once the fragment is detached, so the toast is skipped. Otherwise it
        // is posted to the UI thread, whichever thread the service calls back on.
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
    public void appointmentNotDeleted(Exception e) {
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

    @Override
    public boolean isEqual(TimeSlotFragment o) {
        // Two fragments count as the same slot when they are of the same class and hold equal
        // appointments, whatever their view state.
        if (!NullSafe.sameClass(this, o)) {
            return false;
        }
        PersonalAppointmentFragment other = (PersonalAppointmentFragment) o;
        return NullSafe.areEqual(this.appointment, other.appointment);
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
    public void appointmentNotEnded(Exception e) {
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
    public void appointmentNotExtended(Exception e) {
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
