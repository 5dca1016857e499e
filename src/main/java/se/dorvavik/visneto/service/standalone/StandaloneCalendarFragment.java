/*
 * Lets the user name the standalone calendar and save it from the options menu. onCreateView loads
 * the stored name into the text field. Pressing save checks that the name is not empty, then
 * writes the name and the standalone calendar type to the default shared preferences and
 * invalidates CurrentService. It then pops the back stack down through the entry tagged
 * ChangeCalendarFragment.BACK_STACK_TAG. An empty name shows a failure toast and leaves the
 * preferences untouched.
 */
package se.dorvavik.visneto.service.standalone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.fragments.ChangeCalendarFragment;
import se.dorvavik.visneto.service.CurrentService;

public class StandaloneCalendarFragment extends Fragment {
    private SharedPreferences prefs;
    private View progress;

    private TextView displayName;

    public static Fragment create() {
        return new StandaloneCalendarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the save item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
        MenuItem saveItem = menu.findItem(R.id.menu_save);

        // A custom action view takes taps itself and does not trigger onOptionsItemSelected, so
        // the click is forwarded by hand.
        View actionView = saveItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menu.findItem(R.id.menu_save));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            // Shown before validation. The failure path hides it again; the success path leaves it
            // visible because the fragment is popped.
            progress.setVisibility(View.VISIBLE);

            if (okToSave()) {
                storeCalendarAndToken();
                handleCalendarSaveSuccess();
            } else {
                handleCalendarSaveFailed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleCalendarSaveFailed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.calendar_sync_not_saved_toast, Toast.LENGTH_SHORT).show();
                progress.setVisibility(View.GONE);
            }
        });
    }

    private void handleCalendarSaveSuccess() {
        CurrentService.INSTANCE.invalidate();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.calendar_sync_saved_toast, Toast.LENGTH_SHORT).show();

                // POP_BACK_STACK_INCLUSIVE removes the tagged entry as well as everything above
                // it, leaving whatever was below that entry on screen.
                getFragmentManager().popBackStack(ChangeCalendarFragment.BACK_STACK_TAG,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Writes only the room name and the calendar type. commit is synchronous, so both values are
     * stored before CurrentService is invalidated.
     */
    private void storeCalendarAndToken() {
        // calendar type of the standalone calendar
        prefs.edit()
                .putString("standalone_room_name", displayName.getText().toString())
                .putInt("calendar_type", Settings.CALENDAR_TYPE_STANDALONE)
                .commit();
    }

    /**
     * displayName is null until onCreateView runs. A name made only of spaces still passes,
     * because the text is not trimmed.
     */
    private boolean okToSave() {
        return displayName != null &&
                !displayName.getText().toString().isEmpty();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(R.layout.fragment_standalone_settings, container, false);
        progress = view.findViewById(R.id.progress);
        displayName = (TextView) view.findViewById(R.id.display_name);
        // Shows an empty field when no name has been saved yet, and okToSave rejects that.
        displayName.setText(prefs.getString("standalone_room_name", ""));

        return view;
    }

}
