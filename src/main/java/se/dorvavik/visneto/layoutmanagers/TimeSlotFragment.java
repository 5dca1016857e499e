/*
 * Base for a fragment that fills one slot: it is refreshed with the current time, reports a status
 * color, and can be compared with another slot.
 */
package se.dorvavik.visneto.layoutmanagers;

import android.app.Fragment;
import android.content.Context;

import org.joda.time.DateTime;

public abstract class TimeSlotFragment extends Fragment {
    public abstract void update(DateTime localTime);
    public abstract int getStatusColor(Context context);
    public abstract boolean isEqual(TimeSlotFragment other);
}
