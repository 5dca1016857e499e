/*
 * Supplies the booking screens with the host activity and selected date, and with the display and
 * removal settings. It also takes the book and error-report button clicks and the LED booking
 * state.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import androidx.appcompat.app.AppCompatActivity;

import org.joda.time.DateTime;

import se.dorvavik.visneto.led.BookingState;

public interface MilanoLayoutAdapter {

    AppCompatActivity getActivity();

    DateTime getDateTime();

    void bookButtonClicked();

    void errorReportButtonClicked();

    boolean showOrganizer();

    void setLedColor(BookingState bookingState);

    boolean enableRemoveAppointment();
}
