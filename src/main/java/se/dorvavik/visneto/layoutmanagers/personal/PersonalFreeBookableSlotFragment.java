/*
 * Shows a free, bookable period with optional start and end bounds taken from the arguments that
 * the create factories build, and opens the booking dialog for that period on tap. update chooses
 * the label text by which bounds are null. When only an end is known, the label turns pending once
 * now is within indicate_next_meeting seconds of that end. getStatusColor returns the label's
 * current colour, so views must be created first.
 */
package se.dorvavik.visneto.layoutmanagers.personal;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.fragments.BookAppointmentFragment;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;

public class PersonalFreeBookableSlotFragment extends TimeSlotFragment {

    private TextView freeText;
    /**
     * A null start or end means the period is open on that side.
     */
    protected DateTime start;
    protected DateTime end;

    protected static final String INTENT_ARGUMENT_START = "INTENT_ARGUMENT_START";
    protected static final String INTENT_ARGUMENT_END = "INTENT_ARGUMENT_END";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Keys that were stored with null values read back as null, which the open-ended cases
        // rely on.
        start = (DateTime) arguments.getSerializable(INTENT_ARGUMENT_START);
        end = (DateTime) arguments.getSerializable(INTENT_ARGUMENT_END);
    }

    @Override
    public int getStatusColor(Context context) {
        return freeText.getCurrentTextColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_slot, container, false);
        freeText = (TextView) view.findViewById(R.id.free_text);
        ImageView addButton = (ImageView) view.findViewById(R.id.add_button);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // enable_booking defaults to true. When it is off, the button is made invisible but still
        // takes up its layout space.
        boolean enableBooking = sharedPreferences.getBoolean("enable_booking", true);
        if (enableBooking) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment bookAppointmentFragment = BookAppointmentFragment.create(start, end, sharedPreferences.getBoolean("allow_booking_without_title", true));
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Removes any earlier dialog with the same tag, so only one booking dialog is
                    // shown. The transaction goes on the back stack so the back button can undo
                    // it.
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    bookAppointmentFragment.show(ft, "dialog");
                }
            });
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void update(DateTime now) {
        Activity activity = getActivity();
        // The value is in seconds and "0" disables the warning; a value that is not an integer
        // makes parseInt throw.
        int indicateNextMeeting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("indicate_next_meeting", "0"));
        // Exactly one of the four null cases below applies. Only the two cases without a start set
        // a colour; with a start, the label keeps the colour from its layout.
        if (start == null && end == null) {
            freeText.setText(R.string.personal_available);
            freeText.setTextColor(getResources().getColor(R.color.free));
        }
        if (start != null && end == null) {
            freeText.setText(String.format(getString(R.string.personal_available_from_format), DateUtil.formatDateTime(start, activity)));
        }
        if (start == null && end != null) {
            freeText.setText(String.format(getString(R.string.personal_available_until_format), DateUtil.formatDateTime(end, activity)));
            // For example, an end of 12:00 with a setting of 600 turns the label pending after
            // 11:50 and leaves it free before then.
            if (indicateNextMeeting > 0 && now.isAfter(end.minusSeconds(indicateNextMeeting).getMillis())) {
                freeText.setTextColor(getResources().getColor(R.color.pending));
            } else {
                freeText.setTextColor(getResources().getColor(R.color.free));
            }
        }
        if (start != null && end != null) {
            freeText.setText(String.format(getString(R.string.personal_available_between_format), DateUtil.formatDateTime(start, activity), DateUtil.formatDateTime(end, activity)));
        }
    }

    public static PersonalFreeBookableSlotFragment create() {
        return create(null, null);
    }

    public static PersonalFreeBookableSlotFragment createTo(DateTime end) {
        return create(null, end);
    }

    public static PersonalFreeBookableSlotFragment createFrom(DateTime start) {
        return create(start, null);
    }

    /**
     * Null bounds are stored as-is, and onCreate reads them back as open sides.
     */
    public static PersonalFreeBookableSlotFragment create(DateTime start, DateTime end) {
        PersonalFreeBookableSlotFragment fragment = new PersonalFreeBookableSlotFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(INTENT_ARGUMENT_START, start);
        arguments.putSerializable(INTENT_ARGUMENT_END, end);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean isEqual(TimeSlotFragment o) {
        if (!NullSafe.sameClass(this, o)) {
            return false;
        }
        PersonalFreeBookableSlotFragment other = (PersonalFreeBookableSlotFragment) o;
        // Two fragments are equal when both are this class and both bounds match, with null
        // matching only null.
        return NullSafe.areEqual(this.start, other.start)
                && NullSafe.areEqual(this.end, other.end);
    }

}
