/*
 * Represents a time slot with no content: update does nothing and the status color is always the
 * free color resource.
 */
package se.dorvavik.visneto.layoutmanagers.classic;

import android.content.Context;

import org.joda.time.DateTime;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;

public class EmptyFragment extends TimeSlotFragment
{
	@Override
	public int getStatusColor(Context context)
	{
		return context.getResources().getColor(R.color.free);
	}

	@Override
	public void update(DateTime timeNow)
	{
	}

	public static EmptyFragment create()
	{
		return new EmptyFragment();
	}

	/**
	 * Any two instances of this class count as equal, since it carries no data.
	 */
	@Override
	public boolean isEqual(TimeSlotFragment other)
	{
		return NullSafe.sameClass(this, other);
	}
}
