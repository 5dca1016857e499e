/*
 * A JobIntentService whose onHandleWork ignores the work it receives.
 */
package se.dorvavik.visneto.async;

import android.content.Intent;

import androidx.core.app.JobIntentService;

public class CalendarBackgroundService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {

    }
}
