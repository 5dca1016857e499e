/*
 * Shows a dialog for booking a new appointment: the user picks a date and start and end times
 * within a slot, changes the length with plus and minus, enters a title and saves through the
 * current calendar service. The arguments built by create are read in onCreate into a BookingTime.
 * Each picker or button changes that object and then calls updateView to redraw every field from
 * it. Saving disables the buttons and sets requestPending until the service reports success, which
 * accepts the appointment if it is running now and then dismisses the dialog, or failure, which
 * re-enables the buttons.
 */
package se.dorvavik.visneto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.common.booking.BookingTime;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.CurrentService;

public class BookAppointmentFragment extends DialogFragment implements CreateAppointmentResultListener {
	
	/**
	 * Bundle keys shared by create, which writes the arguments, and onCreate, which reads them
	 * back.
	 */
	private static final String INTENT_ARGUMENT_EARLIEST_START = "INTENT_ARGUMENT_EARLIEST_START";
	private static final String INTENT_ARGUMENT_LATEST_END = "INTENT_ARGUMENT_LATEST_END";
	private static final String INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE = "INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE";
	
	private TextView fromText;
	private TextView toText;
	private TextView dateText;
	private EditText titleText;
	private TextView durationText;
	private View plus;
	private View minus;
	private View progress;
	
	/**
	 * The single source for the shown date, start, end and duration; the fields are only redrawn
	 * from it in updateView.
	 */
	private BookingTime bookingTime;
	private boolean allowBookingWithoutTitle;
	/**
	 * Set when a save request is sent and cleared only on failure, so a dialog that is restarted
	 * while waiting keeps its buttons disabled.
	 */
	private boolean requestPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The earliest possible start is fixed when the fragment is created, while the slot bounds
		// come from the serialized DateTime arguments.
		bookingTime = BookingTime.builder().withEarliestPossibleStart(DateTime.now())
				.withSlotStart((DateTime) args.getSerializable(INTENT_ARGUMENT_EARLIEST_START))
				.withSlotEnd((DateTime) args.getSerializable(INTENT_ARGUMENT_LATEST_END)).build();
		// A missing flag means a title is optional.
		this.allowBookingWithoutTitle = args.getBoolean(INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE, true);
	}

	/**
	 * A null earliestStart becomes now, and a null latestEnd becomes the last millisecond of today
	 * (23:59:59.999). allowBookingWithoutTitle must not be null, because putBoolean unboxes it.
	 */
	public static BookAppointmentFragment create(DateTime earliestStart, DateTime latestEnd, Boolean allowBookingWithoutTitle) {
		DateTime now = DateTime.now();
		if (earliestStart == null)
			earliestStart = now;
		if (latestEnd == null)
			latestEnd = DateTime.now().withTime(23, 59, 59, 999);
		Bundle args = new Bundle();
		args.putSerializable(INTENT_ARGUMENT_EARLIEST_START, earliestStart);
		args.putSerializable(INTENT_ARGUMENT_LATEST_END, latestEnd);
		args.putBoolean(INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE, allowBookingWithoutTitle);
		BookAppointmentFragment fragment = new BookAppointmentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// Inflated without a parent because the AlertDialog built below supplies the container
		// through setView.
		final View view = activity.getLayoutInflater().inflate(R.layout.fragment_book_appointment, null, false);
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Tapping the empty part of the form hides the soft keyboard.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
		
		titleText = (EditText)view.findViewById(R.id.title);
		fromText = (TextView)view.findViewById(R.id.from);
		toText = (TextView)view.findViewById(R.id.to);
		dateText = (TextView)view.findViewById(R.id.date);
		durationText = (TextView)view.findViewById(R.id.duration);
		plus = view.findViewById(R.id.plus);
		minus = view.findViewById(R.id.minus);
		progress = view.findViewById(R.id.progress);
		
		fromText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current start time and uses the system's 12 or 24 hour
				// setting.
				TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						bookingTime.setStart(new LocalTime(hourOfDay, minute));
						updateView();
					}
				}, bookingTime.getStart().getHourOfDay(), bookingTime.getStart().getMinuteOfHour(), DateFormat.is24HourFormat(getActivity()));
				timePicker.show();
			}
		});
		
		toText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						bookingTime.setEnd(new LocalTime(hourOfDay, minute));
						updateView();
					}
				}, bookingTime.getEnd().getHourOfDay(), bookingTime.getEnd().getMinuteOfHour(), DateFormat.is24HourFormat(getActivity()));
				timePicker.show();
			}
		});
		
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months count from zero and Joda months from one. Picking
						// March gives monthOfYear 2, which is stored as month 3, and the picker is
						// opened with the month minus 1.
						bookingTime.setDate(new LocalDate(year, monthOfYear + 1, dayOfMonth));
						updateView();
					}
				}, bookingTime.getDate().getYear(), bookingTime.getDate().getMonthOfYear() - 1, bookingTime.getDate().getDayOfMonth());
				datePicker.show();
			}
		});
		
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// BookingTime decides how far plus and minus change the booking; the view is then
				// redrawn from the new values.
				bookingTime.plus();
				updateView();
			}
		});
		
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookingTime.minus();
				updateView();
			}
		});
		
		// Draws the starting values before the dialog is first shown.
		updateView();

		// A DialogInterface listener would make AlertDialog close the dialog on every click. The
		// real save listener is therefore set directly on the button, so the dialog stays open
		// while the request runs or when the title check fails.
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.appointment_book).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// will be overwritten in onStart()
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setView(view).create();
	}
	
	private void updateView() {
		Activity activity = getActivity();
		fromText.setText(DateUtil.formatTime(bookingTime.getStart(), activity));
		toText.setText(DateUtil.formatTime(bookingTime.getEnd(), activity));
		dateText.setText(DateUtil.formatDate(bookingTime.getDate(), activity));
		// The duration in minutes is turned into a Period with hour and minute fields. For
		// example, 90 minutes becomes 1 hour 30 minutes before it is formatted.
		Period period = Duration.standardMinutes(bookingTime.getDuration()).toPeriod();
		durationText.setText(DateUtil.createHourMinuteFormatter(activity).print(period));
	}

	@Override
	public void onStart() {
		super.onStart();
		((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAndSaveAppointment();
			}
		});
		// Re-enables the buttons whenever the dialog starts again, unless a request is pending.
		setEnabled(!requestPending);
	}

	@SuppressWarnings("unused")
	private LocalTime toFixedStep(LocalTime time, int minutes) {
		int minute = time.getMinuteOfHour();
		int diff = (int) Math.round((double) minute / (double) minutes);
		int minuteStep = minutes * diff;
		return time.plusMinutes(minuteStep - minute).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	private void createAndSaveAppointment() {
		// A title made only of whitespace counts as empty, but only when a title is required.
		if (!allowBookingWithoutTitle && titleText.getText().toString().trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.title_must_not_be_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// The buttons are disabled before the request starts, so the booking cannot be sent twice.
		setEnabled(false);
		requestPending = true;
		// The title is sent as typed, without trimming, and this fragment receives the result.
		CurrentService.INSTANCE.get(getActivity()).create(new Appointment(bookingTime.getStart(), bookingTime.getEnd(), "", titleText.getText().toString()), this);
	}

	@Override
	public void appointmentCreated(Appointment appointment) {
		// An appointment whose interval already contains the current time is accepted at once.
		if (appointment.getInterval().contains(DateTime.now())) {
			AcceptHandler.INSTANCE.accept(appointment.getId());
		}
		dismiss();
	}

	@Override
	public void appointmentNotCreated(Exception e) {
		// Clearing the flag lets a later onStart enable the buttons again.
		requestPending = false;
		// runOnUiThread runs the toast at once when called on the UI thread and otherwise posts it
		// there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), "Could not create appointment", Toast.LENGTH_SHORT).show();
			}
		});
		setEnabled(true);
	}
	
	/**
	 * Disabling shows the progress view and greys out both Save and Cancel, and enabling does the
	 * reverse. The change is always made on the UI thread.
	 */
	private void setEnabled(final boolean enabled) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(enabled ? View.GONE : View.VISIBLE);
				AlertDialog dialog = (AlertDialog) getDialog();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled);
			}
		});
	}

}
