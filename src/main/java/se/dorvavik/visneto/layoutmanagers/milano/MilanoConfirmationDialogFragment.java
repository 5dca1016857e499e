/*
 * Shows one appointment that must be confirmed before acceptBeforeTime, with its title, optional
 * organizer, time range and the minutes left. Confirming records the appointment id with
 * AcceptHandler, stores it, and closes the dialog. This happens either by the button or in
 * updateWithColor when the appointment is running and motion has been detected. Each
 * updateWithColor call while shown refreshes the countdown and button color, and closes the dialog
 * once the deadline is well past.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.motionsensor.MotionSensorHandler;

public class MilanoConfirmationDialogFragment extends Dialog {

    /**
     * Deadline for confirming, which the countdown text measures against.
     */
    private final DateTime acceptBeforeTime;
    private final Appointment appointment;
    private final boolean showOrganizer;
    private TextView information;
    private View confirmationButton;

    public MilanoConfirmationDialogFragment(Context context, Appointment appointment, DateTime acceptBeforeTime, boolean showOrganizer) {
        super(context);
        this.appointment = appointment;
        this.acceptBeforeTime = acceptBeforeTime;
        this.showOrganizer = showOrganizer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            MotionSensorHandler.INSTANCE.motionDetected();
        }
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getLayoutInflater().inflate(R.layout.fragment_milano_confirmation, null, false);
        setContentView(rootView);

        TextView titleView = (TextView) rootView.findViewById(R.id.milano_appointment_title);
        TextView organizerView = (TextView) rootView.findViewById(R.id.milano_appointment_organizer);
        TextView timeIntervalText = (TextView) rootView.findViewById(R.id.milano_appointment_time_interval);
        information = (TextView) rootView.findViewById(R.id.milano_confirmation_information_text);

        confirmationButton = rootView.findViewById(R.id.milano_confirmation_button);
        View closeButton = rootView.findViewById(R.id.milano_confirmation_close_dialog);

        titleView.setText(appointment.getTitle());

        if (showOrganizer) {
            organizerView.setText(appointment.getOrganizer());
        }

        timeIntervalText.setText(formatIntervalText(appointment.getInterval()));

        // Whole minutes, truncated: 4 min 50 s left shows 4 here.
        int minutesLeft = Minutes.minutesBetween(DateTime.now(), acceptBeforeTime).getMinutes();

        String pattern = getContext().getString(R.string.meeting_will_be_cancelled_in);
        String informationText = String.format(pattern, minutesLeft);
        information.setText(informationText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcceptHandler acceptHandler = AcceptHandler.INSTANCE;
                // The id is accepted first and then persisted with this context.
                acceptHandler.accept(appointment.getId());
                acceptHandler.store(getContext());
                dismiss();
            }
        });
    }

    private static String formatIntervalText(Interval interval) {
        DateTime start = interval.getStart();
        DateTime end = interval.getEnd();

        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder().
                appendHourOfDay(2).
                appendLiteral(':').
                appendMinuteOfHour(2).toFormatter();

        return start.toString(dateTimeFormatter) + " - " + end.toString(dateTimeFormatter);
    }

    @Override
    public void show() {
        // Non-focusable during show, so the immersive flags are set before the window takes focus;
        // focus is then restored and the bars stay hidden.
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

    public void updateWithColor(int color) {
        // Does nothing while the dialog is not shown.
        if (!this.isShowing()) {
            return;
        }

        DateTime now = DateTime.now();

        // Motion during the running appointment confirms it without a tap, the same way the button
        // does.
        if (appointment.isOngoing(now) && MotionSensorHandler.INSTANCE.isMotionDetected()) {
            AcceptHandler acceptHandler = AcceptHandler.INSTANCE;
            acceptHandler.accept(appointment.getId());
            acceptHandler.store(getContext());
            dismiss();
            return;
        }

        Minutes minutesLeft = Minutes.minutesBetween(now, acceptBeforeTime);
        // One minute is added so partial minutes count up: 4 min 30 s left shows 5, and 20 s left
        // shows 1. Truncation toward zero keeps showing 1 until a full minute past the deadline.
        // The value then reaches 0, and the else branch closes the dialog.
        String informationText = String.format(getContext().getString(R.string.meeting_will_be_cancelled_in), minutesLeft.getMinutes() + 1);
        if (minutesLeft.getMinutes() + 1 > 0) {
            information.setText(informationText);
        } else {
            // The dismiss is posted to the main looper's queue instead of being called here, so it
            // runs on the main thread after this method returns.
            @SuppressLint("HandlerLeak") Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    dismiss();
                }
            };
            handler.sendEmptyMessage(0);
        }
        // The color is applied on every call while shown, including the one that schedules the
        // dismiss.
        confirmationButton.setBackgroundColor(color);

    }
}
