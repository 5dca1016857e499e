/*
 * Shows and hides a night screen over the main layout according to the night_screen preferences.
 * Each update checks whether the feature is enabled, whether now lies strictly inside the
 * start–end window and whether the postpone delay has passed. If all hold and the night fragment
 * is not the top back-stack entry, it dims the LED and pushes the fragment; otherwise it pops that
 * entry. The back-stack entry is named after this class, which is how isOnTop recognizes it. The
 * listener hears on and off only on these transitions.
 */
package se.dorvavik.visneto.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.fragments.NightScreenFragment;
import se.dorvavik.visneto.led.LedController;

public class NightScreenManager {
    /**
     * Seconds the screen stays away after postpone. The constructor calls postpone, so the screen
     * cannot appear in the first 5 seconds.
     */
    public final static int POSTPONE_TIME = 5;
    private DateTime sleepAt;

    public NightScreenManager() {
        postpone();
    }

    public void update(final Activity activity, final LedController led, final NightScreenStateListener listener) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final FragmentManager fragmentManager = activity.getFragmentManager();
        if (preferences.getBoolean("night_screen_enabled", false)) {

            LocalTime now = new LocalTime();
            // Both times default to "00:00". With equal start and end no time is after start and
            // before end, so the screen never shows.
            LocalTime startTime = getLocalTime(preferences.getString("night_screen_start", "00:00"));
            LocalTime endTime = getLocalTime(preferences.getString("night_screen_end", "00:00"));

            // Shift all times back to a start at midnight when the interval wraps past midnight
            if (startTime.isAfter(endTime)) {
                // LocalTime wraps at midnight. Example: 20:00–13:00 becomes 00:00–17:00, and 23:00
                // becomes 03:00, which is inside.
                int shift = startTime.getMillisOfDay();
                startTime = startTime.minusMillis(shift);
                endTime = endTime.minusMillis(shift);
                now = now.minusMillis(shift);
            }

            // Both bounds are exclusive, so a now equal to start or end counts as outside. While
            // sleepAt is still ahead, a time inside the window also takes the else branch.
            if (now.isAfter(startTime) && now.isBefore(endTime) && DateTime.now().isAfter(sleepAt)) {
                if (!isOnTop(fragmentManager)) {

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The power is captured before dimming to 5, so the destroy listener restores
                    // the earlier level when the fragment's view is destroyed on pop.
                    final int currentPower = led.getPower();
                    NightScreenFragment nightScreenFragment = new NightScreenFragment();
                    nightScreenFragment.setDestroyViewListener(new NightScreenFragment.DestroyViewListener() {
                        @Override
                        public void viewDestroyed() {
                            led.setPower(currentPower);
                        }
                    });
                    led.setPower(5);
                    fragmentTransaction.replace(R.id.background_layout, nightScreenFragment);
                    // isOnTop compares against this back-stack entry name.
                    fragmentTransaction.addToBackStack(getClass().getName());
                    // commitAllowingStateLoss lets the transaction commit even after the activity
                    // has saved its state, instead of throwing.
                    fragmentTransaction.commitAllowingStateLoss();
                    listener.on();
                }
            } else {
                // This branch also runs inside the window while postponed, so postpone removes a
                // screen that is already showing on the next update.
                if (isOnTop(fragmentManager)) {
                    fragmentManager.popBackStack();
                    listener.off();
                }
            }
        } else {
            if (isOnTop(fragmentManager)) {
                fragmentManager.popBackStack();
                listener.off();
            }
        }
    }

    /**
     * Moves sleepAt 5 seconds ahead of now; until then update treats the time as outside the
     * window.
     */
    public void postpone() {
        sleepAt = DateTime.now().plus(Period.seconds(POSTPONE_TIME));
    }

    private LocalTime getLocalTime(String timeString) {
        // Hour and minute come from TimePreference's parsing of the stored string; seconds are
        // zero.
        return new LocalTime(TimePreference.getHour(timeString), TimePreference.getMinute(timeString));
    }

    private boolean isOnTop(FragmentManager fragmentManager) {
        boolean isOnTop = false;

        // Only the topmost entry is checked, so if another entry was pushed above the night
        // screen, isOnTop is false and update neither pops nor re-adds it.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int i = fragmentManager.getBackStackEntryCount() - 1;
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            if (getClass().getName().equals(backStackEntry.getName())) {
                isOnTop = true;
            }
        }

        return isOnTop;
    }
}
