/*
 * Base activity that finishes itself after three minutes without a touch. A countdown timer starts
 * as the instance is built, each finger-down restarts it, and onDestroy cancels it.
 */
package se.dorvavik.visneto;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.MotionEvent;

public class AutoCloseActivity extends Activity {

    CountDownTimer countDownTimer = new CountDownTimer(180000, 1000) {
        public void onFinish() {
            finish();
        }

        public void onTick(long millisUntilFinished) {
        }
    }.start();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN restarts the 180000 ms (180 s) countdown; moves and lifts pass through
        // unchanged.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

}
