/*
 * Presents a dialog for booking an appointment inside a given time slot. The create factory packs
 * the slot bounds and a title rule into arguments, and onCreate turns them into a BookingTime.
 * onCreateDialog wires time, date and duration controls that edit that BookingTime and redraw
 * through updateView. Saving hands the appointment to the current service with this fragment as
 * callback, and appointmentCreated or appointmentNotCreated then closes the dialog or re-enables
 * it. A 30-second countdown, restarted by each interaction, dismisses the dialog when the user
 * goes idle.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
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

public class MilanoBookAppointmentFragment extends DialogFragment implements CreateAppointmentResultListener {

	/**
	 * Argument keys written by create and read back in onCreate, so both sides must use the same
	 * constants.
	 */
	private static final String INTENT_ARGUMENT_EARLIEST_START = "INTENT_ARGUMENT_EARLIEST_START";
	private static final String INTENT_ARGUMENT_LATEST_END = "INTENT_ARGUMENT_LATEST_END";
	/**
	 * Mutable booking state. The pickers and the plus and minus buttons edit it, updateView
	 * displays it, and saving builds the appointment from it.
	 */
	private BookingTime bookingTime;
	private TextView fromText;
	private TextView toText;
	private TextView dateText;
	private EditText titleText;
	private TextView durationText;
	private View plus;
	private View minus;
	private View progress;

	private BookAppointmentDismissedListener dismissedListener;
	/**
	 * The dialog returned by onCreateDialog, kept so the idle timer and the close button can
	 * dismiss it.
	 */
	private AlertDialog alertDialog;
	/**
	 * When false, saving is refused until the title holds non-whitespace text.
	 */
	private boolean allowBookingWithoutTitle;
	private static final String INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE = "INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE";

	/**
	 * The tick interval equals the full 30 s, so only onFinish matters. It closes the dialog
	 * without calling the dismissed listener.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(30000, 30000) {
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			dismissAlertDialog();
		}
	};


	/**
	 * The null check makes this a no-op if the timer fires before onCreateDialog has built the
	 * dialog.
	 */
	private void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Cancelling before starting makes every interaction restart the full 30 s countdown from now.
	 */
	public void resetTimer() {
		countDownTimer.cancel();
		countDownTimer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// The current moment is passed as the earliest possible start, alongside the slot bounds
		// taken from the arguments.
		bookingTime = BookingTime.builder()
				.withEarliestPossibleStart(DateTime.now())
				.withSlotStart((DateTime) arguments.getSerializable(INTENT_ARGUMENT_EARLIEST_START))
				.withSlotEnd((DateTime) arguments.getSerializable(INTENT_ARGUMENT_LATEST_END))
				.build();

		// Defaults to true when the argument is absent.
		allowBookingWithoutTitle = arguments.getBoolean(INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE, true);
		// The idle countdown begins when the fragment is created, before the dialog is shown.
		resetTimer();
	}

	/**
	 * A null start becomes now, and a null end becomes the last millisecond of today
	 * (23:59:59.999). allowBookingWithoutTitle is unboxed by putBoolean, so it must not be null.
	 */
	public static MilanoBookAppointmentFragment create(DateTime start, DateTime end, Boolean allowBookingWithoutTitle) {
		if(start == null){
			start = DateTime.now();
		}
		if(end == null){
			end = DateTime.now().withTime(23,59,59,999);
		}
		Bundle args = new Bundle();
		args.putSerializable(INTENT_ARGUMENT_EARLIEST_START, start);
		args.putSerializable(INTENT_ARGUMENT_LATEST_END, end);
		args.putBoolean(INTENT_ARGUMENT_ALLOW_BOOKING_WITHOUT_TITLE, allowBookingWithoutTitle);
		MilanoBookAppointmentFragment result = new MilanoBookAppointmentFragment();
		result.setArguments(args);
		return result;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Activity activity = getActivity();
		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		final View view = activity.getLayoutInflater().inflate(R.layout.fragment_milano_book_appointment, null, false);
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// hide keyboard if touching the dialog area outside any editable field
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetTimer();
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
		titleText = (EditText) view.findViewById(R.id.title);
		fromText = (TextView) view.findViewById(R.id.from);
		toText = (TextView) view.findViewById(R.id.to);
		dateText = (TextView) view.findViewById(R.id.date);
		durationText = (TextView) view.findViewById(R.id.duration);
		View close = view.findViewById(R.id.dialog_close_button);
		View create = view.findViewById(R.id.appointment_save_button);
		plus = view.findViewById(R.id.plus);
		minus = view.findViewById(R.id.minus);
		progress = view.findViewById(R.id.progress);

		// The picker opens at the current start time, and the chosen hour and minute are written
		// back before redrawing.
		fromText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer();
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						bookingTime.setStart(new LocalTime(hourOfDay, minute));
						updateView();
					}
				}, bookingTime.getStart().getHourOfDay(), bookingTime.getStart().getMinuteOfHour(), DateFormat.is24HourFormat(getActivity())).show();
			}
		});

		toText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer();
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						bookingTime.setEnd(new LocalTime(hourOfDay, minute));
						updateView();
					}
				}, bookingTime.getEnd().getHourOfDay(), bookingTime.getEnd().getMinuteOfHour(), DateFormat.is24HourFormat(getActivity())).show();
			}
		});

		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer();
				// The platform DatePicker counts months from 0 while Joda counts from 1. That is
				// why 1 is added here and subtracted when seeding the picker. For example, picker
				// month 0 becomes January (1).
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						bookingTime.setDate(new LocalDate(year, monthOfYear + 1, dayOfMonth));
						updateView();
					}
				}, bookingTime.getDate().getYear(), bookingTime.getDate().getMonthOfYear() - 1, bookingTime.getDate().getDayOfMonth()).show();
			}
		});

		// Plus and minus delegate the change to BookingTime, then redraw so the times and duration
		// reflect it.
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer();
				bookingTime.plus();
				updateView();


			}
		});

		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer();
				bookingTime.minus();
				updateView();
			}
		});

		// First fill of the time, date and duration texts before the dialog is shown.
		updateView();
		titleText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				resetTimer();
				// Live feedback only applies when a title is required. This check does not trim,
				// so a title of spaces clears the error here but is still rejected when saving.
				if (!allowBookingWithoutTitle) {
					if (titleText.getText().toString().isEmpty()) {
						String titleEmptyErrorMessage = getResources().getString(R.string.title_must_not_be_empty);
						titleText.setError(titleEmptyErrorMessage);
					} else {
						titleText.setError(null);
					}
				}
			}
		});

		// No dialog buttons are set; close and save are views inside the inflated layout.
		alertDialog = new AlertDialog.Builder(getActivity()).setView(view)
				.create();

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told before the dialog is dismissed. Unlike the other controls,
				// this does not restart the timer.
				if (dismissedListener != null) {
					dismissedListener.bookAppointmentDismissed();
				}
				alertDialog.dismiss();
			}
		});

		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAndSaveAppointment();
			}
		});
		return alertDialog;
	}

	/**
	 * Reads the whole BookingTime and rewrites all four texts, so each edit only needs to call
	 * this once.
	 */
	private void updateView() {
		Activity activity = getActivity();
		fromText.setText(DateUtil.formatTime(bookingTime.getStart(), activity));
		toText.setText(DateUtil.formatTime(bookingTime.getEnd(), activity));
		dateText.setText(DateUtil.formatDate(bookingTime.getDate(), activity));
		// The duration is taken as minutes and turned into a Period so the formatter can split it.
		// For example, 90 minutes prints as 1 hour 30 minutes.
		Period duration = Duration.standardMinutes(bookingTime.getDuration()).toPeriod();
		durationText.setText(DateUtil.createHourMinuteFormatter(activity).print(duration));
	}

	/**
	 * Controls are re-enabled every time the dialog becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setEnabled(true);
	}

	private LocalTime toFixedStep(LocalTime time, int fixedStep) {
		int minutesOfHour = time.getMinuteOfHour();
		int quantized = (int) Math.round(minutesOfHour / (double) fixedStep) * fixedStep;
		int delta = quantized - minutesOfHour;
		return time.plusMinutes(delta).withSecondOfMinute(0).withMillisOfSecond(0);
	}


	/**
	 * Uses the trimmed title for the check. Controls are disabled before the asynchronous create
	 * call, and the result arrives through this fragment's listener methods. An empty string fills
	 * the appointment's third constructor argument.
	 */
	private void createAndSaveAppointment() {
		if (!allowBookingWithoutTitle && titleText.getText().toString().trim().isEmpty()) {
			String titleEmptyErrorMessage = getResources().getString(R.string.title_must_not_be_empty);
			titleText.setError(titleEmptyErrorMessage);
		} else {
			titleText.setError(null);
			setEnabled(false);
			CurrentService.INSTANCE.get(getActivity()).create(new Appointment(bookingTime.getStart(), bookingTime.getEnd(), "", titleText.getText().toString()), this);
		}
	}

	@Override
	public void appointmentCreated(Appointment appointment) {
		// An appointment whose interval already covers the current moment is accepted immediately
		// by its id.
		if (appointment.getInterval().contains(DateTime.now())) {
			AcceptHandler.INSTANCE.accept(appointment.getId());
		}

		if (dismissedListener != null) {
			dismissedListener.bookAppointmentDismissed();
		}

		// Closes the dialog only after the listener has been told of the booking.
		dismiss();
	}

	@Override
	public void appointmentNotCreated(Exception error) {
		// The callback may arrive off the UI thread, so the toast is posted to it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), "Could not create appointment", Toast.LENGTH_SHORT).show();
			}
		});
		// Gives the controls back so the user can retry.
		setEnabled(true);
	}

	/**
	 * Posts to the UI thread so the service callbacks can call it. When enabled is true the
	 * progress view is hidden, and when false it is shown.
	 */
	private void setEnabled(final boolean enabled) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(enabled ? View.GONE : View.VISIBLE);
				AlertDialog alertDialog = (AlertDialog) MilanoBookAppointmentFragment.this.getDialog();
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(enabled);
				alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(enabled);
			}
		});
	}

	/**
	 * Returns the same dialog instance that onCreateDialog built, or null before that.
	 */
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	/**
	 * Optional; with no listener set, the close and booking paths skip the notification.
	 */
	public void setOnDismissedListener(BookAppointmentDismissedListener dismissedListener) {
		this.dismissedListener = dismissedListener;
	}
}
