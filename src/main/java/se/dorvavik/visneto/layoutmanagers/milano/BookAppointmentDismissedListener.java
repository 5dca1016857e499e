/*
 * Callback that a booking dialog invokes when it closes.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

public interface BookAppointmentDismissedListener {
	void bookAppointmentDismissed();
}
