/*
 * Shows one booked appointment and, on each update, sets its label, color, countdown and accept
 * button from the current time relative to the appointment's start and interval. Acceptance state
 * lives in the shared AcceptHandler instance, which update can also change when motion is detected
 * during the meeting. A meeting that is still unaccepted once the accept window has passed is
 * cancelled through CurrentService, and the cancelRequested flag stops that automatic cancel once
 * any request has been made. Service results come back through the listener methods, which show a
 * toast.
 */
package se.dorvavik.visneto.layoutmanagers.creative;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.NullSafe;
import se.dorvavik.visneto.dialogs.VisnetoAlertDialog;
import se.dorvavik.visneto.layoutmanagers.TimeSlotFragment;
import se.dorvavik.visneto.motionsensor.MotionSensorHandler;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;

public class CreativeAppointmentFragment extends TimeSlotFragment implements DeleteAppointmentResultListener, EndAppointmentResultListener, ExtendAppointmentResultListener
{
	protected static final String INTENT_ARGUMENT_APPOINTMENT = "INTENT_ARGUMENT_APPOINTMENT";

	protected Appointment appointment;

	private TextView type;
	private TextView interval;
	private View accept;
	private TextView timeLeft;
	private TextView title;
	private TextView organizer;
	private View remove;
	/**
	 * Set in onCreate to the shared singleton, so any acceptance recorded here is visible to other
	 * code using AcceptHandler.INSTANCE.
	 */
	protected AcceptHandler acceptHandler;
	/**
	 * This flag is only ever set to true, so after one cancel, end or extend request, update never
	 * sends the automatic cancel for this fragment instance.
	 */
	private boolean cancelRequested;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appointment = (Appointment) getArguments().getSerializable(INTENT_ARGUMENT_APPOINTMENT);
		acceptHandler = AcceptHandler.INSTANCE;
	}

	@Override
	public int getStatusColor(Context context)
	{
		// Returns whatever color update last gave the type label, or the layout's color if no
		// update has set one.
		return type.getCurrentTextColor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View view = inflater.inflate(R.layout.fragment_appointment, container, false);
		type = (TextView) view.findViewById(R.id.type);
		interval = (TextView) view.findViewById(R.id.interval);
		accept = view.findViewById(R.id.accept);
		timeLeft = (TextView) view.findViewById(R.id.time_left);
		title = (TextView) view.findViewById(R.id.title);
		organizer = (TextView) view.findViewById(R.id.organizer);
		remove = view.findViewById(R.id.current_view);
		accept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Records the acceptance, stores it through the activity, then runs update at once
				// so the label and button change without waiting for the next update call.
				acceptHandler.accept(appointment.getId());
				acceptHandler.store(getActivity());
				update(DateTime.now());
			}
		});
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Removing is on by default; when the preference is off, the view gets no click listener
		// at all.
		if (preferences.getBoolean("enable_remove", true))
		{
			remove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new VisnetoAlertDialog(getActivity())
							.withTitle(R.string.handle_appointment)
							.withMessage(appointment.getOrganizer())
							.withButton(R.string.delete_meeting_button_text, new VisnetoAlertDialog.ClickListener()
					{
						@Override
						public void onClick()
						{
							// Each action sets cancelRequested before calling the service, so
							// update will not also send an automatic cancel while the request is
							// pending.
							cancelRequested = true;
							CurrentService.INSTANCE.get(getActivity()).cancel(appointment, CreativeAppointmentFragment.this);
						}
					}).withButton(R.string.end_meeting_button_text, new VisnetoAlertDialog.ClickListener()
					{
						@Override
						public void onClick()
						{
							cancelRequested = true;
							CurrentService.INSTANCE.get(getActivity()).end(appointment, CreativeAppointmentFragment.this);
						}
					}).withButton(R.string.extend_meeting_button_text, new VisnetoAlertDialog.ClickListener()
					{
						@Override
						public void onClick()
						{
							cancelRequested = true;
							CurrentService.INSTANCE.get(getActivity()).extend(appointment, 15, CreativeAppointmentFragment.this);
						}
					}).withButton(R.string.no_action, null).show();
				}
			});
		}
		return view;
	}

	@Override
	public void update(DateTime nowTime)
	{
		Activity activity = getActivity();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		interval.setText(String.format(getString(R.string.interval_format), DateUtil.formatDateTime(appointment.getStart(), activity), DateUtil.formatDateTime(appointment.getEnd(), activity)));
		// The countdown and the accept button are hidden first, so each branch below only has to
		// show what it needs.
		timeLeft.setVisibility(View.GONE);
		accept.setVisibility(View.GONE);
		boolean acceptingMeetingsEnabled = preferences.getBoolean("accept_handling_enabled", false);
		int acceptHandlingBeforeTime = Integer.parseInt(preferences.getString("accept_handling_before_time", "0"));
		int acceptHandlingAfterTime = Integer.parseInt(preferences.getString("accept_handling_after_time", "0"));
		// With accept handling off, both windows are zero, so the first branch holds until the
		// start itself; with it on and a before value of 300, a 10:00 start leaves that branch at
		// 09:55.
		Duration before = Duration.standardSeconds(acceptingMeetingsEnabled ? acceptHandlingBeforeTime : 0);
		Duration after = Duration.standardSeconds(acceptingMeetingsEnabled ? acceptHandlingAfterTime : 0);
		// Before the window opens, only the label text changes; its color is left as it was.
		if (nowTime.isBefore(appointment.getStart().minus(before)))
		{
			type.setText(R.string.booked);
		}
		else
		{
			// Accepts automatically when accept handling is on, the meeting is not yet accepted,
			// now is inside the interval and the motion sensor reports motion; this runs before
			// the branches below so they see the new state.
			if (acceptingMeetingsEnabled && acceptHandler.isNotAcceptedYet(appointment.getId()) && appointment.getInterval().contains(nowTime) && MotionSensorHandler.INSTANCE.isMotionDetected())
			{
				acceptHandler.accept(appointment.getId());
				acceptHandler.store(getActivity());
			}
			// Shows the upcoming label, in the booked color once the meeting is accepted,
			// otherwise in the pending color with the accept button visible.
			if (appointment.isBeforeRangeOfStartTime(before, nowTime))
			{
				type.setText(R.string.upcoming_meeting);
				if (acceptHandler.isAccepted(appointment.getId()))
				{
					type.setTextColor(getResources().getColor(R.color.booked));
				}
				else
				{
					type.setTextColor(getResources().getColor(R.color.pending));
					accept.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (acceptingMeetingsEnabled && acceptHandler.isNotAcceptedYet(appointment.getId()))
				{
					if (appointment.isAfterRangeOfStartTime(after, nowTime))
					{
						accept.setVisibility(View.VISIBLE);
						// Picks the color from the parity of the second of the day, so updates one
						// second apart make the label blink.
						if (nowTime.getSecondOfDay() % 2 == 0)
						{
							type.setTextColor(getResources().getColor(R.color.pending));
						}
						else
						{
							type.setTextColor(getResources().getColor(R.color.booked));
						}
						type.setText(R.string.pending);
					}
					else
					{
						// Past the accept window and still unaccepted: the meeting is cancelled
						// only once and only if no other request was made, and whole-day
						// appointments are never cancelled here.
						if (!cancelRequested)
						{
							if (!appointment.isWholeDayAppointment())
							{
								cancelRequested = true;
								CurrentService.INSTANCE.get(getActivity()).cancel(appointment, this);
							}
						}
					}
				}
				else
				{
					// Accepted, or accept handling off: inside the interval the label shows booked
					// and the time left; outside it, the label is left as it is.
					if (appointment.getInterval().contains(nowTime))
					{
						type.setTextColor(getResources().getColor(R.color.booked));
						type.setText(R.string.booked);
						timeLeft.setVisibility(View.VISIBLE);
						// The time left runs from now to the end; for example, now 10:20 and an
						// end of 11:00 give 40 minutes.
						Interval intervalLeft = appointment.getInterval().withStart(nowTime);
						Duration timeLeftDuration = intervalLeft.toDuration();
						timeLeft.setText(String.format(getString(R.string.time_left_format), DateUtil.toSimplifiedStringDuration(timeLeftDuration, activity)));
					}
				}
			}
		}
		// Visibility follows the two show preferences, both on by default, while the text is set
		// in either case.
		title.setVisibility(preferences.getBoolean("show_appointment_title", true) ? View.VISIBLE : View.GONE);
		organizer.setVisibility(preferences.getBoolean("show_appointment_organizer", true) ? View.VISIBLE : View.GONE);
		title.setText(appointment.getTitle() != null ? appointment.getTitle() : "");
		organizer.setText(appointment.getOrganizer() != null ? appointment.getOrganizer() : "");
	}

	public static CreativeAppointmentFragment create(Appointment appointment)
	{
		CreativeAppointmentFragment fragment = new CreativeAppointmentFragment();
		Bundle args = new Bundle();
		args.putSerializable(INTENT_ARGUMENT_APPOINTMENT, appointment);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void appointmentDeleted(Appointment appointment)
	{
		final Activity activity = getActivity();
		// When the fragment is detached, getActivity returns null and no toast is shown; otherwise
		// the toast is posted to the UI thread.
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, R.string.canceled, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void appointmentNotDeleted(final Exception exception)
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, R.string.error_not_canceled, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public boolean isEqual(TimeSlotFragment other)
	{
		if (!NullSafe.sameClass(this, other))
		{
			return false;
		}
		CreativeAppointmentFragment compare = (CreativeAppointmentFragment) other;
		// Equal only to another fragment of this class that holds an equal appointment.
		return NullSafe.areEqual(this.appointment, compare.appointment);
	}

	@Override
	public void appointmentEnded(Appointment appointment)
	{
		// Same pattern as the delete callbacks: nothing happens when detached, and otherwise a
		// toast appears on the UI thread.
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, R.string.ended, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void appointmentNotEnded(Exception exception)
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, R.string.error_not_ended, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void appointmentExtended(Appointment appointment)
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, R.string.extended, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void appointmentNotExtended(Exception exception)
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, R.string.error_not_extended, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
