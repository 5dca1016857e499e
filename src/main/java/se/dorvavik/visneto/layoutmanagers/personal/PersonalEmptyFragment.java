/*
 * Placeholder time slot with nothing to draw. update does nothing, the status colour is always the
 * free colour, and any two instances count as equal.
 */
package se.dorvavik.visneto.layoutmanagers.personal;

import android.content.Context;

import org.joda.time.DateTime;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;

public class PersonalEmptyFragment extends TimeSlotFragment {

    @Override
    public void update(DateTime now) {

    }

    @Override
    public int getStatusColor(Context context) {
        return context.getResources().getColor(R.color.free);
    }

    public static PersonalEmptyFragment create() {
        return new PersonalEmptyFragment();
    }

    @Override
    public boolean isEqual(TimeSlotFragment other) {
        return NullSafe.sameClass(this, other);
    }
}
