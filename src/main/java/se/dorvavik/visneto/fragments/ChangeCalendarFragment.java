package se.dorvavik.visneto.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.service.android.AndroidCalendar;
import se.dorvavik.visneto.service.android.AndroidCalendarService;
import se.dorvavik.visneto.service.graph.GraphMenuFragment;
import se.dorvavik.visneto.service.standalone.StandaloneCalendarFragment;

/**
 * Lists the calendar types to choose from: four fixed rows, then one row per device calendar.
 * Tapping a row opens that type's settings fragment in place of the screen content and adds it to
 * the back stack. The adapter loads the device calendars, sorts them by display name with the
 * stored one moved to the top, and then works out which row matches the stored calendar_type so
 * its radio button is checked.
 */
public class ChangeCalendarFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * The settings fragments pop the back stack through this tag after saving.
	 */
	public static final String BACK_STACK_TAG = "change_type_tag";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_calendar, container, false);
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(new ChooseCalendarListAdapter(getActivity()));
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Fragment fragment;
		// Rows 0 to 3 are the fixed types. Any other row holds an AndroidCalendar taken from the
		// adapter.
		if (position == ChooseCalendarListAdapter.EWS_POSITION) {
			fragment = ChangeEwsCalendarFragment.create();
		} else if (position == ChooseCalendarListAdapter.GOOGLE_POSITION) {
			fragment = ChangeGoogleCalendarFragment.create();
		} else if (position == ChooseCalendarListAdapter.STANDALONE_POSITION) {
			fragment = StandaloneCalendarFragment.create();
		} else if (position == ChooseCalendarListAdapter.GRAPH_POSITION) {
			fragment = GraphMenuFragment.create();
		} else {
			AndroidCalendar androidCalendar = (AndroidCalendar) parent.getItemAtPosition(position);
			fragment = ChangeAndroidCalendarFragment.create(androidCalendar.id);
		}
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
	}

	public static class ChooseCalendarListAdapter extends BaseAdapter {

		/**
		 * Rows 0 to 3 are the fixed types. Device calendar i is shown at row i + 4, and -1 matches
		 * no row.
		 */
		public final static int INVALID_POSITION = -1;
		public final static int EWS_POSITION = 0;
		public final static int GOOGLE_POSITION = 1;
		public final static int STANDALONE_POSITION = 2;
		public final static int GRAPH_POSITION = 3;
		public static final int NUMBER_OF_NON_ANDROID_CALENDARS = 4;

		private final Context context;

		private final List<AndroidCalendar> androidCalendars;
		/**
		 * Computed once in the constructor, so a change made on another screen shows only when a
		 * new adapter is built.
		 */
		private final int selectedPosition;

		public ChooseCalendarListAdapter(Context context) {
			this.context = context;
			this.androidCalendars = AndroidCalendarService.getAllCalendars(context);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// -1 is used when no device calendar is stored, and the lookup result is checked for
			// null in sort.
			AndroidCalendar selectedCalendar = AndroidCalendarService.getCalendarById(prefs.getLong("android_calendar_id", -1), context);
			// Sorting must happen first, because the selected row is found by searching the sorted
			// list.
			sort(selectedCalendar);
			this.selectedPosition = getSelectedPosition(prefs);
		}

		// calendar types: 1 Android, 2 EWS, 3 Google, 4 standalone, 5 Microsoft Graph
		private int getSelectedPosition(SharedPreferences prefs) {
			// With no type stored, the standalone row is marked as selected.
			int calendarType = prefs.getInt("calendar_type", Settings.CALENDAR_TYPE_STANDALONE);
			switch (calendarType) {
			case Settings.CALENDAR_TYPE_EWS:
				return ChooseCalendarListAdapter.EWS_POSITION;
			case Settings.CALENDAR_TYPE_GOOGLE:
				return ChooseCalendarListAdapter.GOOGLE_POSITION;
			case Settings.CALENDAR_TYPE_STANDALONE:
				return ChooseCalendarListAdapter.STANDALONE_POSITION;
			case Settings.CALENDAR_TYPE_GRAPH:
				return ChooseCalendarListAdapter.GRAPH_POSITION;
			case Settings.CALENDAR_TYPE_ANDROID:
				long id = prefs.getLong("android_calendar_id", -1);
				int pos = INVALID_POSITION;
				// The loop scans the whole list and keeps the last match. Because sort moves the
				// stored calendar to the top, a match usually lands at index 0, which is row 4.
				for (int i = 0; i < androidCalendars.size(); i++) {
					if (androidCalendars.get(i).id == id) {
						pos = i + NUMBER_OF_NON_ANDROID_CALENDARS;
					}
				}
				return pos;
			default:
				return INVALID_POSITION;
			}
		}

		private void sort(AndroidCalendar selectedCalendar) {
			Collections.sort(androidCalendars, new Comparator<AndroidCalendar>() {
				@Override
				public int compare(AndroidCalendar lhs, AndroidCalendar rhs) {
					return lhs.displayName.compareTo(rhs.displayName);
				}
			});
			// The currently configured device calendar is moved to index 0 so it follows directly
			// after the fixed rows.
			if (selectedCalendar != null) {
				androidCalendars.remove(selectedCalendar);
				androidCalendars.add(0, selectedCalendar);
			}
		}

		@Override
		public int getCount() {
			return androidCalendars.size() + NUMBER_OF_NON_ANDROID_CALENDARS;
		}

		@Override
		public Object getItem(int position) {
			// null marks a fixed row, which getView and onItemClick tell apart by position.
			if (position < NUMBER_OF_NON_ANDROID_CALENDARS)
				return null;
			return androidCalendars.get(position - NUMBER_OF_NON_ANDROID_CALENDARS);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.layout_calendar_list_item, parent, false);
			RadioButton radio = (RadioButton) view.findViewById(R.id.radio_button);
			TextView simpleNameText = (TextView) view.findViewById(R.id.simple_name);
			TextView infoText = (TextView) view.findViewById(R.id.info);
			// With INVALID_POSITION, no radio button is checked.
			radio.setChecked(position == selectedPosition);
			Object item = getItem(position);
			if (item == null && position == ChooseCalendarListAdapter.EWS_POSITION) {
				simpleNameText.setText(R.string.exchange_calendar);
				infoText.setText(R.string.exchange_calendar_info);
			} else if (item == null && position == ChooseCalendarListAdapter.GOOGLE_POSITION) {
				simpleNameText.setText(R.string.google_calendar);
				infoText.setText(R.string.google_calendar_info);
			} else if (item == null && position == ChooseCalendarListAdapter.STANDALONE_POSITION) {
				simpleNameText.setText(R.string.standalone_calendar);
				infoText.setText(R.string.standalone_calendar_info);
			} else if (item == null && position == ChooseCalendarListAdapter.GRAPH_POSITION) {
				simpleNameText.setText(R.string.graph_calendar);
				infoText.setText(R.string.graph_calendar_info);
			} else {
				AndroidCalendar calendar = (AndroidCalendar) item;
				simpleNameText.setText(calendar.displayName);
				infoText.setText(calendar.name);
			}
			return view;
		}

	}

}
