/*
 * Shows a full-screen demo dialog that the back key cannot close and that keeps the screen on. The
 * first tap on the view starts a once-per-second timer that counts down LOCK_TIME seconds on
 * screen and then dismisses the dialog. dismissScheduled and dismissAt are shared between the tap
 * handler and the timer task. The timer is cancelled when the view is destroyed.
 */
package se.dorvavik.visneto.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.DateUtil;

public class DemoFragment extends DialogFragment {

    /**
     * Delay in seconds between the first tap and dismissal: 300 gives five minutes.
     */
    private static final int LOCK_TIME = 300;
    /**
     * Guards against scheduling the same TimerTask twice, which Timer rejects with an
     * IllegalStateException.
     */
    private boolean dismissScheduled;
    /**
     * Null until the first tap; the task only runs after it has been set.
     */
    private DateTime dismissAt;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The dialog cannot be closed with the back key or an outside touch; only the timer
        // dismisses it.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog's window is only laid out by then; this makes it
            // fill the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_demo, container, false);
        final TextView resumeText = (TextView) root.findViewById(R.id.resume_demo);
        // Hidden until the first tick, so no countdown shows before a tap.
        resumeText.setVisibility(View.GONE);
        timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so UI work is posted through
                // runOnUiThread.
                if (DateTime.now().isAfter(dismissAt)) {
                    // Stops further ticks so dismiss is posted only once.
                    timer.cancel();
                    // getActivity is null once the fragment has been detached, and then nothing is
                    // posted.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable runs later, when the fragment may already have been
                                // removed, so it is checked again.
                                if (isAdded()) {
                                    dismiss();
                                }
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                // Recomputed from the clock on each tick: one second after the
                                // tap, dismissAt is 300 s away minus 1 s, giving 299000 ms.
                                Duration remaining = new Duration(dismissAt.getMillis() - DateTime.now().getMillis());
                                resumeText.setVisibility(View.VISIBLE);
                                resumeText.setText(getString(R.string.demo_resuming_in) + " " + DateUtil.toSimplifiedStringDuration(remaining, getActivity()));
                            }
                        });
                    }
                }

            }
        };
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissScheduled) {
                    dismissScheduled = true;
                    dismissAt = DateTime.now().plus(Period.seconds(LOCK_TIME));
                    // First tick at once (delay 0), then every 1000 ms, so the text appears right
                    // after the tap.
                    timer.schedule(task, 0L, 1000);
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks so they no longer touch a view that is gone.
        timer.cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Keeps the display awake while the dialog is showing.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return dialog;
    }


}
