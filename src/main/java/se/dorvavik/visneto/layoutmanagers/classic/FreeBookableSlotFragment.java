/*
 * Shows a free slot with optional start and end bounds and offers a button that opens a booking
 * dialog for those bounds. The factory methods put the bounds into the fragment arguments,
 * onCreate reads them back, onCreateView inflates the view and wires the button, and update
 * rewrites the text and color from the bounds and the current time. getStatusColor reads the text
 * view's current color, so onCreateView must have run first.
 */
package se.dorvavik.visneto.layoutmanagers.classic;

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

public class FreeBookableSlotFragment extends TimeSlotFragment
{
	protected static final String INTENT_ARGUMENT_START = "INTENT_ARGUMENT_START";
	protected static final String INTENT_ARGUMENT_END = "INTENT_ARGUMENT_END";

	/**
	 * Either bound may be null; a null start shows the slot as free until end, and a null end
	 * shows it as free from start.
	 */
	protected DateTime start;
	protected DateTime end;

	private TextView freeText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Arguments must have been set through create; otherwise getArguments returns null and
		// this line throws.
		start = (DateTime) arguments.getSerializable(INTENT_ARGUMENT_START);
		end = (DateTime) arguments.getSerializable(INTENT_ARGUMENT_END);
	}

	@Override
	public int getStatusColor(Context context)
	{
		return freeText.getCurrentTextColor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View view = inflater.inflate(R.layout.fragment_free_slot, container, false);
		freeText = (TextView) view.findViewById(R.id.free_text);
		ImageView addButton = (ImageView) view.findViewById(R.id.add_button);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Booking is on when the preference is missing; when it is off, the button is made
		// invisible, which keeps its space in the layout.
		if (preferences.getBoolean("enable_booking", true))
		{
			addButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogFragment fragment = BookAppointmentFragment.create(start, end, preferences.getBoolean("allow_booking_without_title", true));
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// Any dialog already shown under the same tag is removed in the same
					// transaction, so only one booking dialog is open; show commits the
					// transaction, and the back stack entry lets back close the dialog.
					Fragment prev = getFragmentManager().findFragmentByTag("dialog");
					if (prev != null)
					{
						transaction.remove(prev);
					}
					transaction.addToBackStack(null);
					fragment.show(transaction, "dialog");
				}
			});
		}
		else
		{
			addButton.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	public void update(DateTime nowTime)
	{
		Activity context = getActivity();
		// The lead time is stored as a string of seconds; a missing value gives 0, which turns the
		// warning color off, and a non-numeric value makes parseInt throw.
		int indicateTiming = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("indicate_next_meeting", "0"));
		// The four checks are exclusive, so exactly one runs; only the two cases without a start
		// set a color, and the others keep the current text color.
		if (start == null && end == null)
		{
			freeText.setText(R.string.available);
			freeText.setTextColor(getResources().getColor(R.color.free));
		}
		if (start != null && end == null)
		{
			freeText.setText(String.format(getString(R.string.available_from_format), DateUtil.formatDateTime(start, context)));
		}
		if (start == null && end != null)
		{
			freeText.setText(String.format(getString(R.string.available_until_format), DateUtil.formatDateTime(end, context)));
			// Example: an end of 10:00 and a lead time of 600 switch the text to the pending color
			// after 09:50.
			if (indicateTiming > 0 && nowTime.isAfter(end.minusSeconds(indicateTiming).getMillis()))
			{
				freeText.setTextColor(getResources().getColor(R.color.pending));
			}
			else
			{
				freeText.setTextColor(getResources().getColor(R.color.free));
			}
		}
		if (start != null && end != null)
		{
			freeText.setText(String.format(getString(R.string.available_between_format), DateUtil.formatDateTime(start, context), DateUtil.formatDateTime(end, context)));
		}
	}

	public static FreeBookableSlotFragment create()
	{
		return FreeBookableSlotFragment.create(null, null);
	}

	public static FreeBookableSlotFragment createTo(DateTime end)
	{
		return FreeBookableSlotFragment.create(null, end);
	}

	public static FreeBookableSlotFragment createFrom(DateTime start)
	{
		return FreeBookableSlotFragment.create(start, null);
	}

	public static FreeBookableSlotFragment create(DateTime start, DateTime end)
	{
		FreeBookableSlotFragment fragment = new FreeBookableSlotFragment();
		Bundle args = new Bundle();
		args.putSerializable(INTENT_ARGUMENT_START, start);
		args.putSerializable(INTENT_ARGUMENT_END, end);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean isEqual(TimeSlotFragment other)
	{
		if (!NullSafe.sameClass(this, other))
		{
			return false;
		}
		FreeBookableSlotFragment compare = (FreeBookableSlotFragment) other;
		// Both bounds must match, compared through NullSafe.areEqual.
		return NullSafe.areEqual(this.start, compare.start) && NullSafe.areEqual(this.end, compare.end);
	}
}
