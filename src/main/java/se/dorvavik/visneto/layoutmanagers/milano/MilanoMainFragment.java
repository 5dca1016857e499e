/*
 * Shows a large clock whose text colour, slider background and LED state reflect the room's
 * booking status, and lets a tap on the clock end, cancel or extend the ongoing appointment.
 * updateAppointments drives everything: given the current time and the appointment list, it
 * rewires the clock's click handling, picks a free, pending or booked colour, and then decides
 * whether to offer the accept dialog or end an unaccepted meeting. setAdapter must be called
 * before onCreateView, because the view setup and every update read the activity and settings
 * through the adapter. The visibility setters may be called before the view exists; their values
 * are stored and applied when the view is created.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.led.BookingState;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;

public class MilanoMainFragment extends Fragment {
	private TextView clock;
	private AcceptHandler acceptHandler;

	/**
	 * Result of the previous update, used to notice the first update that sees an ongoing
	 * appointment after one that saw none.
	 */
	private boolean hasOngoingAppointment;
	/**
	 * Both visibilities are cached so that values set before onCreateView still reach the icons
	 * once they are inflated.
	 */
	private int advancedBookingVisibility = View.VISIBLE;
	private int sendErrorReportVisibility = View.VISIBLE;
	private ImageView advancedBookingIcon;
	private ImageView sendErrorReportIcon;
    private View slider;
    /**
     * The most recently opened accept dialog; whether it is showing decides the colour choice and
     * the blinking.
     */
    private MilanoConfirmationDialogFragment confirmationDialogFragment;
	private MilanoPageToggleListener togglePageListener;
	/**
	 * Holds the blink colour between updates, flipping between pending and booked each time while
	 * the accept dialog is open.
	 */
	private int lastColor = 0;
    private View view;
	private MilanoLayoutAdapter adapter;
	private Appointments appointments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_milano_main, container, false);

		// The shared AcceptHandler answers whether an appointment id has been accepted yet.
		acceptHandler = AcceptHandler.INSTANCE;
		clock = (TextView) view.findViewById(R.id.milano_main_clock);
		// The clock stays inert until updateAppointments finds an ongoing appointment.
		clock.setClickable(false);
		advancedBookingIcon = (ImageView) view.findViewById(R.id.milano_advanced_booking);
		sendErrorReportIcon = (ImageView) view.findViewById(R.id.milano_error_report);
        slider = view.findViewById(R.id.milano_slider_main);

		advancedBookingIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePageListener.togglePage();
			}
		});

		sendErrorReportIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.errorReportButtonClicked();
			}
		});

		// Applies visibilities that may have been set before this view existed.
		sendErrorReportIcon.setVisibility(sendErrorReportVisibility);
		advancedBookingIcon.setVisibility(advancedBookingVisibility);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Clock size scales with the screen: 40% of height in landscape, 35% of width in portrait.
		// For example, a height of 800 px gives (800 * 40) / 100 = 320 px. Integer division
		// truncates.
		if(adapter.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int newTextSize = (displaymetrics.heightPixels * 40) / 100;
			clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}
		else {
			int newTextSize = (displaymetrics.widthPixels * 35) / 100;
			clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}
		// If the font asset cannot be loaded, the trace is printed and the clock keeps its default
		// typeface.
		try {
			Typeface typeface = Typeface.createFromAsset(adapter.getActivity().getAssets(), "fonts/oswald_light.ttf");
			clock.setTypeface(typeface);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	public void setAdapter(MilanoLayoutAdapter adapter) {
		this.adapter = adapter;

	}

	public void setToggleListener(MilanoPageToggleListener togglePageListener) {
		this.togglePageListener = togglePageListener;
	}

	/**
	 * Stores the value for a later onCreateView and applies it at once only if the icon is already
	 * inflated.
	 */
	public void setAdvancedBookingVisibility(int advancedBookingVisibility) {
		this.advancedBookingVisibility = advancedBookingVisibility;
		if (advancedBookingIcon != null) {
			advancedBookingIcon.setVisibility(advancedBookingVisibility);
		}
	}

	public void setSendErrorReportVisibility(int sendErrorReportVisibility) {
		this.sendErrorReportVisibility = sendErrorReportVisibility;
		if (sendErrorReportIcon != null) {
			sendErrorReportIcon.setVisibility(sendErrorReportVisibility);
		}
	}

	/**
	 * Resets the clock and slider to the free colour; the null checks cover a fragment whose view
	 * has not been created yet.
	 */
	public void clear() {
		int color = adapter.getActivity().getResources().getColor(R.color.milano_free);

		if (clock != null) {
			clock.setTextColor(color);
		}

		if (slider != null) {
			slider.setBackgroundColor(color);
		}
	}

	public void updateAppointments(DateTime now, Appointments appointments) {
		this.appointments = appointments;
		// Setting a click listener also makes the clock clickable, so any ongoing appointment is
		// tappable from here on, unless a branch below clears the listener.
		createDeleteAppointmentHandler(appointments.getOngoing(now));
		boolean containsOngoing = appointments.hasOngoing(now);
		if (adapter.enableRemoveAppointment()) {
			// On the transition from no ongoing appointment to one, the clock is enabled and bound
			// to that appointment.
			if (!hasOngoingAppointment && containsOngoing){
				clock.setClickable(true);
				createDeleteAppointmentHandler(appointments.getOngoing(now));
			}
			else if (!containsOngoing){
				clock.setClickable(false);
				clock.setOnClickListener(null);
			}
		}
		else {
			clock.setClickable(false);
			clock.setOnClickListener(null);
		}
		// Saved for the transition check on the next call.
		hasOngoingAppointment = appointments.hasOngoing(now);

		// Free is the default; an ongoing meeting gives booked (or blinks while the dialog is
		// open); otherwise the first appointment decides between pending and free.
		int color = adapter.getActivity().getResources().getColor(R.color.milano_free);
		if (hasOngoingAppointment) {
			color = getColorForOngoingMeeting(now);
		} else if (!appointments.isEmpty()) {
			color = getColorForNextMeeting(now, appointments.first());
		}

		if (clock != null) {
			clock.setTextColor(color);
		}

        // The LED is driven from the same colour as the clock, so both always show the same state.
        BookingState state = BookingState.of(adapter.getActivity(), color);
        adapter.setLedColor(state);

		if (slider != null) {
			slider.setBackgroundColor(color);
		}

		// Runs after the colours are set, so a dialog opened here first affects the colour on the
		// next update.
		checkForConfirmation(now, appointments);
	}

	/**
	 * A null appointment leaves whatever listener the clock already has.
	 */
	private void createDeleteAppointmentHandler(final Appointment appointment) {
		if (appointment != null) {
			clock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createDeleteMeetingDialog(appointment);
				}
			});
		}


	}

	/**
	 * Builds the dialog titled with the organizer. Each of the three action buttons shows the
	 * progress indicator and calls the calendar service. The dialog is dismissed on both success
	 * and failure, and a failure also shows a toast.
	 */
	private void createDeleteMeetingDialog(final Appointment appointment) {
		// custom dialog
		final Dialog deleteDialog = new Dialog(getContext()){
			@Override
			public void show() {
				// The window is not focusable while it is shown, so the immersive flags take
				// effect before the dialog takes focus. The flag is then cleared so the buttons
				// can receive input.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				super.show();
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				//clear the not focusable flag from the window
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		};
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setContentView(R.layout.fragment_milano_delete_meeting);
		View endButton = deleteDialog.findViewById(R.id.milano_end_button);
		TextView handleTextView = (TextView) deleteDialog.findViewById(R.id.milano_handle_appointment_textview);
		// Appends ": " and the organizer to the label text that comes from the layout.
		handleTextView.setText(handleTextView.getText() + ": " + appointment.getOrganizer());
		View deleteButton = deleteDialog.findViewById(R.id.milano_delete_button);
		View extendButton = deleteDialog.findViewById(R.id.milano_extend_button);
		final View progressInDeleteDialog = deleteDialog.findViewById(R.id.progress);
		progressInDeleteDialog.setVisibility(View.INVISIBLE);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalendarService service = CurrentService.INSTANCE.get(getActivity());
				progressInDeleteDialog.setVisibility(View.VISIBLE);

				service.cancel(appointment, new DeleteAppointmentResultListener() {
					@Override
					public void appointmentDeleted(Appointment appointment) {
						deleteDialog.dismiss();
					}

					@Override
					public void appointmentNotDeleted(Exception e) {
						Toast.makeText(getContext(), R.string.error_not_canceled, Toast.LENGTH_LONG).show();
						deleteDialog.dismiss();
					}
				});
			}
		});

		extendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalendarService service = CurrentService.INSTANCE.get(getActivity());
				progressInDeleteDialog.setVisibility(View.VISIBLE);

				// The 15 is passed to the service unchanged as the extension amount.
				service.extend(appointment, 15, new ExtendAppointmentResultListener() {
					@Override
					public void appointmentExtended(Appointment appointment) {
						deleteDialog.dismiss();
					}

					@Override
					public void appointmentNotExtended(Exception e) {
						Toast.makeText(getContext(), R.string.error_not_extended, Toast.LENGTH_LONG).show();
						deleteDialog.dismiss();
					}
				});
			}
		});

		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalendarService service = CurrentService.INSTANCE.get(getActivity());
				progressInDeleteDialog.setVisibility(View.VISIBLE);

				service.end(appointment, new EndAppointmentResultListener() {
					@Override
					public void appointmentEnded(Appointment appointment) {
						deleteDialog.dismiss();
					}

					@Override
					public void appointmentNotEnded(Exception e) {
						Toast.makeText(getContext(), R.string.error_not_ended, Toast.LENGTH_LONG).show();
						deleteDialog.dismiss();
					}
				});
			}
		});

		deleteDialog.findViewById(R.id.milano_delete_meeting_close_dialog)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();
					}
				});
		deleteDialog.show();
	}


	/**
	 * While the accept dialog is showing, each call flips lastColor, so a colour of pending
	 * becomes booked and anything else becomes pending. The dialog gets the same colour, which
	 * makes the clock and dialog blink in step across updates. Otherwise the colour is plain
	 * booked.
	 */
	private int getColorForOngoingMeeting(DateTime now) {
		Resources resources = adapter.getActivity().getResources();
		if (confirmationDialogFragment != null && confirmationDialogFragment.isShowing()) {
			lastColor = (lastColor == getResources().getColor(R.color.milano_pending))
					? getResources().getColor(R.color.milano_booked)
					: getResources().getColor(R.color.milano_pending);
			confirmationDialogFragment.updateWithColor(lastColor);
			return lastColor;
		}
		return resources.getColor(R.color.milano_booked);
	}

	private int getColorForNextMeeting(DateTime now, Appointment appointment) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Resources resources = adapter.getActivity().getResources();
		// The lead time is kept as a string setting in seconds; the default "0" turns off the
		// pending warning.
		int indicateNextMeeting = Integer.parseInt(sharedPreferences.getString("indicate_next_meeting", "0"));

		// An open accept dialog forces pending, and the dialog is given that colour too.
		if (confirmationDialogFragment != null && confirmationDialogFragment.isShowing()) {
			int color = getResources().getColor(R.color.milano_pending);
			confirmationDialogFragment.updateWithColor(color);
			return color;
		}

		// For example, a setting of 300 and a start of 10:00:00 gives pending from just after
		// 09:55:00 until the meeting becomes ongoing.
		if (indicateNextMeeting > 0 && now.isAfter(appointment.getStart().minusSeconds(indicateNextMeeting).getMillis())) {
			return getResources().getColor(R.color.milano_pending);
		}
		return resources.getColor(R.color.milano_free);
	}

	/**
	 * Only the first appointment is considered. With accept handling disabled, both the before and
	 * after windows collapse to zero seconds, so the lead and grace periods vanish.
	 */
	private void checkForConfirmation(DateTime now, Appointments appointments) {
		if (appointments.isEmpty()) return;

		Appointment next = appointments.first();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(adapter.getActivity());
		boolean enableAcceptHandling = sharedPreferences.getBoolean("accept_handling_enabled", false);
		int beforeTime = Integer.parseInt(sharedPreferences.getString("accept_handling_before_time", "0"));
		int afterTime = Integer.parseInt(sharedPreferences.getString("accept_handling_after_time", "0"));

		Duration before = Duration.standardSeconds(enableAcceptHandling ? beforeTime : 0);
		Duration after = Duration.standardSeconds(enableAcceptHandling ? afterTime : 0);

		// Nothing happens until now passes the start minus the before window.
		if (now.isAfter(next.getStart().minus(before))) {
			if (next.isBeforeRangeOfStartTime(before, now)) {
				if (acceptHandler.isNotAcceptedYet(next.getId())) {
					// Dialog attempts are limited to seconds of the day divisible by five; for
					// example, 09:00:05 is second 32405. openConfirmDialog also skips when a
					// dialog is already up.
					if (now.getSecondOfDay() % 5 == 0) {
						// The dialog is given the start plus the after window as its end time.
						openConfirmDialog(next, next.getStart().plus(after));
					}
				}
			}
			else if (enableAcceptHandling && acceptHandler.isNotAcceptedYet(next.getId())) {
				if (next.isAfterRangeOfStartTime(after, now)) {
					if (now.getSecondOfDay() % 5 == 0) {
						openConfirmDialog(next, next.getStart().plus(after));
					}
				}
				else {
					// Whole-day appointments are never ended here. For others, the dialog is
					// closed whether the end request succeeds or fails.
					if (!next.isWholeDayAppointment()) {
						CurrentService.INSTANCE.get(getActivity()).end(next, new EndAppointmentResultListener() {
							@Override
							public void appointmentEnded(Appointment appointment) {
								closeConfirmationDialog();
							}

							@Override
							public void appointmentNotEnded(Exception e) {
								closeConfirmationDialog();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Dismisses the last dialog created, whether or not it is still showing.
	 */
	private void closeConfirmationDialog() {
		if (confirmationDialogFragment != null) {
			confirmationDialogFragment.dismiss();
		}
	}

	/**
	 * Keeps at most one dialog showing by returning early; a new dialog replaces the stored
	 * reference.
	 */
	private void openConfirmDialog(Appointment nextAppointment, DateTime endTime) {
		if (confirmationDialogFragment != null && confirmationDialogFragment.isShowing()) return;

		confirmationDialogFragment = new MilanoConfirmationDialogFragment(getActivity(), nextAppointment, endTime, adapter.showOrganizer());
		confirmationDialogFragment.show();
	}
}
