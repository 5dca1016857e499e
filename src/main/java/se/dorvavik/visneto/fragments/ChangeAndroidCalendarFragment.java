/*
 * Edits the settings for using one device calendar, whose id arrives as an argument. The user
 * enters a room name and chooses whether to filter by it; both are prefilled only if that same
 * calendar is already the stored choice. Save writes the calendar type, id, name and filter flag
 * to default preferences, invalidates the current service and pops the back stack through
 * ChangeCalendarFragment.BACK_STACK_TAG.
 */
package se.dorvavik.visneto.fragments;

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
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.service.CurrentService;

public class ChangeAndroidCalendarFragment extends Fragment {

	/**
	 * Read from the same key that save writes to preferences.
	 */
	private long calendarId;

	private CheckBox filter;
	private TextView roomName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calendarId = getArguments().getLong("android_calendar_id");
		setHasOptionsMenu(true);
	}

	public static ChangeAndroidCalendarFragment create(long calendarId) {
		ChangeAndroidCalendarFragment fragment = new ChangeAndroidCalendarFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("android_calendar_id", calendarId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_save, menu);
		MenuItem item = menu.findItem(R.id.menu_save);
		// An item with an action view receives no normal menu callback, so its clicks are passed
		// on to onOptionsItemSelected by hand.
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(menu.findItem(R.id.menu_save));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			// A blank or whitespace-only room name blocks saving and shows an error on the field.
			if (!getFixedRoomName().isEmpty()) {
				save();
			} else {
				roomName.setError(getString(R.string.android_location_must_be_set));
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private String getFixedRoomName() {
		return roomName.getText().toString().trim();
	}

	private void save() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("calendar_type", Settings.CALENDAR_TYPE_ANDROID);
		editor.putLong("android_calendar_id", calendarId);
		editor.putString("android_room_name", getFixedRoomName());
		editor.putBoolean("android_filter_room_name", filter.isChecked());
		// commit writes synchronously, so the new settings are stored before the current service
		// is invalidated.
		editor.commit();
		CurrentService.INSTANCE.invalidate();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), R.string.calendar_sync_saved_toast, Toast.LENGTH_SHORT).show();
				// Pops every entry up to and including the one tagged BACK_STACK_TAG.
				getFragmentManager().popBackStack(ChangeCalendarFragment.BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_android_settings, container, false);

		filter = (CheckBox) view.findViewById(R.id.location_filter);
		roomName = (TextView) view.findViewById(R.id.location_text);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A stored id of -1 means no device calendar was saved. The stored values belong to
		// another calendar unless the ids match, so the form then starts empty.
		if (prefs.getLong("android_calendar_id", -1) == calendarId) {
			roomName.setText(prefs.getString("android_room_name", ""));
			filter.setChecked(prefs.getBoolean("android_filter_room_name", false));
		} else {
			roomName.setText("");
			filter.setChecked(false);
		}
		roomName.setError(null);

		return view;
	}

}
