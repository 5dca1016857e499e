/*
 * Shows a demo dialog fragment on a repeating timer while the app is not activated. update is
 * meant to be called repeatedly. Once disruptAt has passed it shows the dialog, and on the next
 * call after the dialog is gone it re-arms the timer.
 */
package se.dorvavik.visneto.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import org.joda.time.DateTime;
import org.joda.time.Period;

import se.dorvavik.visneto.fragments.DemoFragment;

public class DemoDisrupter {

    /**
     * 25 * 60 = 1500 seconds, that is 25 minutes between a re-arm and the next dialog.
     */
    private static final int DEFAULT_TIME = 25 * 60;
    private DateTime disruptAt;
    private boolean wasShown = false;

    public DemoDisrupter() {
        arm();
    }

    private void arm() {
        disruptAt = DateTime.now().plus(Period.seconds(DEFAULT_TIME));
    }

    public void update(Activity activity) {
        if (Util.isActivated(activity)) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("demo");
        // While the dialog tagged "demo" is still showing, neither timing nor wasShown changes.
        if (fragment != null) {
            return;
        }
        // wasShown splits the overdue state into two calls. The first call shows the dialog; the
        // next call, made after it is dismissed, pushes disruptAt another 25 minutes ahead.
        if (DateTime.now().isAfter(disruptAt)) {
            if (!wasShown) {
                DemoFragment demoFragment = new DemoFragment();
                demoFragment.show(fragmentManager, "demo");
                wasShown = true;
            } else {
                arm();
                wasShown = false;
            }
        }
    }
}
