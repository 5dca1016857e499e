/*
 * Drives a room-display screen. The constructor inflates the layout, caches its views and forwards
 * taps on the settings, error-report and book views to the adapter, while the setters show, hide
 * or fill those views. Each updateAppointments call reduces the appointment list to a state of at
 * most two slots and replaces the two fragment containers only when that state changes, a refresh
 * is forced, or the 30-second stay-alive window has passed. Both fragments then get the current
 * time. The primary fragment's status colour sets the LED on every call and the background only
 * when the booking state changes, and that state also picks the key getBgUri returns.
 */
package se.dorvavik.visneto.layoutmanagers.creative;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import org.joda.time.DateTime;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.layoutmanagers.LayoutManagerAdapter;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;
import se.dorvavik.visneto.layoutmanagers.classic.AppointmentFragment;
import se.dorvavik.visneto.layoutmanagers.classic.FreeBookableSlotFragment;
import se.dorvavik.visneto.led.BookingState;

public class CreativeLayoutManager extends LayoutManager {
	private LayoutManagerAdapter adapter;
	private ViewGroup metaLO;
	private View background;
	private TextView roomName;
	private TextView time;
	private TextView date;
	private View progress;
	private View poweredBy;
	private View book;
	private ImageView logo;
	private View settings;
	private View settingsIcon;
	private View advancedIcon;
	private View errorReportIcon;
	/**
	 * State whose fragments were last committed; null until the first update, which always
	 * rebuilds because stayAliveTimeout returns true while its last time is still null.
	 */
	private TimeSlotsState currentState;
	/**
	 * Starts at OFF, so the first computed state that differs from OFF triggers a background
	 * change; also selects the key returned by getBgUri.
	 */
	private BookingState bookingState = BookingState.OFF;

	public CreativeLayoutManager(LayoutManagerAdapter layoutManagerAdapter) {
		adapter = layoutManagerAdapter;
		adapter.setContentViewInActivity(R.layout.activity_main_personal);
		Activity activity = adapter.getActivity();

		metaLO = (ViewGroup) activity.findViewById(R.id.meta_layout);
		background = activity.findViewById(R.id.background_layout);
		roomName = (TextView) activity.findViewById(R.id.room_name);
		time = (TextView) activity.findViewById(R.id.time);
		date = (TextView) activity.findViewById(R.id.date);
		progress = activity.findViewById(R.id.progress);
		poweredBy = activity.findViewById(R.id.powered_by);
		book = activity.findViewById(R.id.book_appointment);
		logo = (ImageView) activity.findViewById(R.id.logo);
		settings = activity.findViewById(R.id.settings);
		settingsIcon = activity.findViewById(R.id.settings_icon);
		advancedIcon = activity.findViewById(R.id.advanced_icon);
		errorReportIcon = activity.findViewById(R.id.error_report_icon);
		errorReportIcon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				adapter.errorButtonClicked();
			}
		});
		settings.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				adapter.settingsButtonClicked();
			}
		});
		book.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				adapter.bookButtonClicked();
			}
		});
	}

	@Override
	public void setRoomNameText(String value) {
		roomName.setText(value);
	}

	@Override
	public void setSettingsIconVisibility(int visibility) {
		settingsIcon.setVisibility(visibility);
	}

	@Override
	public void setAdvancedBookingVisibility(int visibility) {
		advancedIcon.setVisibility(visibility);
	}
	@Override
	public void setSendErrorReportVisibility(int visibility) {
		errorReportIcon.setVisibility(visibility);
	}

	@Override
	public void setRoomNameVisibility(int visibility) {
		roomName.setVisibility(visibility);
	}

	@Override
	public void setTimeVisibility(int visibility) {
		time.setVisibility(visibility);
	}

	@Override
	public void setDateVisibility(int visibility) {
		date.setVisibility(visibility);
	}

	@Override
	public void setPoweredByVisibility(int visibility) {
		poweredBy.setVisibility(visibility);
	}

	@Override
	public void updateMetaLoVisibility() {
		// The container is hidden only when every child is GONE; an INVISIBLE child keeps it
		// VISIBLE, and a container with no children stays true and becomes GONE.
		boolean allHidden = true;
		for (int i = 0; i < metaLO.getChildCount(); ++i) {
			allHidden &= metaLO.getChildAt(i).getVisibility() == View.GONE;
		}
		metaLO.setVisibility(allHidden ? View.GONE : View.VISIBLE);
	}

	@Override
	public ImageView getLogo() {
		return logo;
	}

	@Override
	public View getBackground() {
		return background;
	}

	@Override
	public void setProgressVisibility(int visibility) {
		progress.setVisibility(visibility);
	}

	@Override
	public void setTime(DateTime now, Context context) {
		time.setText(DateUtil.formatTime(now, context));
	}

	@Override
	public void setDate(DateTime now, Context context) {
		date.setText(DateUtil.formatDate(now, context));
	}

	@Override
	public void updateAppointments(Activity activity, DateTime now, Appointments appointments, boolean force) {
		FragmentManager fm = activity.getFragmentManager();

		TimeSlotsState nextState = createState(appointments, now);
		// Because of short-circuiting, stayAliveTimeout runs, and resets its timer, only when
		// force is false and the state is unchanged.
		if (force || !nextState.equals(currentState) || stayAliveTimeout(now)) {
			currentState = nextState;
			TimeSlotFragments fragments = nextState.createFragments();
			fm.beginTransaction()
					.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
					.replace(R.id.primary_appointment, fragments.primary)
					.replace(R.id.secondary_appointment, fragments.secondary)
					.commitAllowingStateLoss();
			// Runs the commit synchronously so the findFragmentById calls below return the new
			// fragments rather than the ones being replaced.
			fm.executePendingTransactions();
		}
		// Both containers must hold TimeSlotFragment instances; every transaction above puts one
		// in each.
		TimeSlotFragment primaryFragment = (TimeSlotFragment) fm.findFragmentById(R.id.primary_appointment);
		TimeSlotFragment secondaryFragment = (TimeSlotFragment) fm.findFragmentById(R.id.secondary_appointment);
		primaryFragment.update(now);
		secondaryFragment.update(now);

		// The LED is set on every call, while the background image is swapped only on a change of
		// state.
		BookingState nextBookingState = BookingState.of(activity, primaryFragment.getStatusColor(activity));
		adapter.setLedColor(nextBookingState);

		if (nextBookingState != bookingState) {
			bookingState = nextBookingState;
			adapter.setBackgroundImage(nextBookingState);
		}
	}

	@Override
	public String getBgUri() {
		// OFF and any other unlisted state fall through to the default key.
		switch (bookingState) {
			case FREE:
				return "bg_free_url";
			case BOOKED:
				return "bg_booked_url";
			case PENDING:
				return "bg_pending_url";
		}
		return "bg_url";
	}

	/**
	 * Traces: [A ongoing, B] gives (A, B); [A not ongoing, B] gives (null, A) and ignores B; an
	 * empty list gives (null, null). Only the first two items are ever read.
	 */
	private TimeSlotsState createState(Appointments appointments, DateTime time) {
		Iterator<Appointment> i = appointments.iterator();
		if (i.hasNext()) {
			Appointment first = i.next();
			if (first.isOngoing(time)) {
				Appointment second = null;
				if (i.hasNext()) {
					second = i.next();
				}
				return new TimeSlotsState(first, second, time);
			} else {
				return new TimeSlotsState(null, first, time);
			}
		} else {
			return new TimeSlotsState(null, null, time);
		}
	}

	private static class TimeSlotFragments {
		final TimeSlotFragment primary;
		final TimeSlotFragment secondary;

		public TimeSlotFragments(TimeSlotFragment primary, TimeSlotFragment secondary) {
			this.primary = primary;
			this.secondary = secondary;
		}
	}

	/**
	 * Snapshot of the primary (ongoing) and secondary (next) appointments plus the time they were
	 * taken at; compared by equals to decide whether fragments must be rebuilt.
	 */
	private static class TimeSlotsState {
		final Appointment primary;
		final Appointment secondary;
		final DateTime time;

		public TimeSlotsState(Appointment primary, Appointment secondary, DateTime time) {
			this.primary = primary;
			this.secondary = secondary;
			this.time = time;
		}

		public TimeSlotFragments createFragments() {
			// Nothing booked: a free slot with no bounds in the primary container and an empty
			// fragment in the secondary.
			if (primary == null && secondary == null) {
				return new TimeSlotFragments(FreeBookableSlotFragment.create(), CreativeEmptyFragment.create());
			}
			if (primary != null && secondary == null) {
				return new TimeSlotFragments(AppointmentFragment.create(primary),
						CreativeFreeBookableSlotFragment.createFrom(primary.getEnd()));
			}
			// Nothing ongoing: free until the next appointment's start, followed by that
			// appointment.
			if (primary == null && secondary != null) {
				return new TimeSlotFragments(FreeBookableSlotFragment.createTo(secondary.getStart()),
						CreativeAppointmentFragment.create(secondary));
			}
			// Both present with a gap, e.g. primary ends at 10:00 and secondary starts at 10:30,
			// so the second container shows a free slot from 10:00 to 10:30; if secondary starts
			// at 10:00 or earlier, isBefore is false and the last line shows the appointment
			// directly.
			if (primary.getEnd().isBefore(secondary.getStart())) {
				return new TimeSlotFragments(AppointmentFragment.create(primary),
						CreativeFreeBookableSlotFragment.create(primary.getEnd(), secondary.getStart()));
			}
			return new TimeSlotFragments(AppointmentFragment.create(primary), CreativeAppointmentFragment.create(secondary));
		}

		@Override
		public boolean equals(Object o) {
			if (!NullSafe.sameClass(this, o)) {
				return false;
			}
			final TimeSlotsState other = (TimeSlotsState) o;
			// The snapshot times are not compared directly, only the flag "primary is null or
			// starts after its time"; two states with the same appointments and the same flag are
			// equal even when taken at different moments.
			return NullSafe.areEqual(primary, other.primary)
					&& NullSafe.areEqual(secondary, other.secondary)
					&& (primary == null || primary.getStart().isAfter(time))
					== (other.primary == null || other.primary.getStart().isAfter(other.time));
		}
	}

	private DateTime stayAliveLastTime;
	/**
	 * Example: last time 12:00:00 and now 12:00:31 gives a cutoff of 12:00:01, last is before it,
	 * so it returns true and records 12:00:31; at 12:00:30 the cutoff equals last and it returns
	 * false. A null now is stored too, so the next call also returns true.
	 */
	private boolean stayAliveTimeout(DateTime now) {
		if (stayAliveLastTime == null || now == null
				|| stayAliveLastTime.isBefore(now.minusSeconds(30))) {
			stayAliveLastTime = now;
			return true;
		}
		return false;
	}
}
