package se.dorvavik.visneto;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import se.dorvavik.visneto.fragments.SettingsFragment;

/**
 * Shows the settings; the calendar screens put their save action in its action bar.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = new SettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
