/*
 * Callbacks a layout manager uses to reach its host: the activity, the content view, LED and
 * background state, the background job, and the three button clicks.
 */
package se.dorvavik.visneto.layoutmanagers;

import androidx.appcompat.app.AppCompatActivity;

import se.dorvavik.visneto.led.BookingState;

public interface LayoutManagerAdapter {
    AppCompatActivity getActivity();
    void setLedColor(BookingState state);
    void setContentViewInActivity(int resId);
    void pauseBackgroundJob();
    void resumeBackgroundJob();
    void setBackgroundImage(BookingState status);
    void settingsButtonClicked();
    void bookButtonClicked();
    void errorButtonClicked();
}
