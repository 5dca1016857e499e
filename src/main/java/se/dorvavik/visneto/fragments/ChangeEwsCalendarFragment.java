/*
 * Edits the Exchange Web Services settings: server URI, user, password, room address, display name
 * and an impersonation flag, all prefilled from default preferences. Save first checks the entered
 * values by asking a temporary EWSCalendarService for the room name, with this fragment receiving
 * the result. Only on success are the values stored, the current service invalidated and the back
 * stack popped through ChangeCalendarFragment.BACK_STACK_TAG. On failure, a toast shows the error
 * message and the progress view is hidden.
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

import java.net.URI;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.ews.EWSCalendarService;
import se.dorvavik.visneto.service.ews.EWSRoomNameResultListener;

public class ChangeEwsCalendarFragment extends Fragment implements EWSRoomNameResultListener {

	private TextView uriText;
	private TextView userText;
	private TextView passText;
	private TextView roomText;
	private TextView displayName;
	private CheckBox impersonateUser;
	private View progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	public static ChangeEwsCalendarFragment create() {
		return new ChangeEwsCalendarFragment();
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_save, menu);
		MenuItem item = menu.findItem(R.id.menu_save);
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
			// Progress stays visible until one of the two result callbacks runs.
			progress.setVisibility(View.VISIBLE);
			// URI.create throws IllegalArgumentException on malformed text, before any request is
			// made; the save is then reported as failed.
			try {
				// The service is built from the unsaved form values and used only for this check.
				new EWSCalendarService(
						URI.create(uriText.getText().toString()),
						userText.getText().toString(),
						passText.getText().toString(),
						roomText.getText().toString(),
						impersonateUser.isChecked(),
						null,
						getActivity())
				.getRoomName(this);
			} catch (IllegalArgumentException e) {
				roomNameNotRetrieved(e);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void roomNameRetrieved(String name) {
		// The stored values are read from the form when the callback runs, and calendar_type
		// switches the app to Exchange.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
		.putInt("calendar_type", Settings.CALENDAR_TYPE_EWS)
		.putString("exchange_uri", uriText.getText().toString())
		.putString("exchange_user", userText.getText().toString())
		.putString("exchange_password", passText.getText().toString())
		.putString("exchange_room_email", roomText.getText().toString())
		.putString("exchange_display_name", displayName.getText().toString())
		.putBoolean("impersonate_user", impersonateUser.isChecked())
		.commit();
		CurrentService.INSTANCE.invalidate();
		// The toast and the back-stack pop both touch views, so they run on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), R.string.calendar_sync_saved_toast, Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack(ChangeCalendarFragment.BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
	}

	@Override
	public void roomNameNotRetrieved(final Exception e) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The exception message is added after a blank line below the general failure
				// text.
				CharSequence text = getActivity().getResources().getText(R.string.calendar_sync_not_saved_toast) +  "\n\n" + e.getMessage();
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				// Progress is hidden only here; on success the fragment is popped instead.
				progress.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ews_settings, container, false);
		
		uriText = (TextView) view.findViewById(R.id.uri);
		userText = (TextView) view.findViewById(R.id.user);
		passText = (TextView) view.findViewById(R.id.location_text);
		roomText = (TextView) view.findViewById(R.id.resource_email);
		displayName = (TextView) view.findViewById(R.id.display_name);
		impersonateUser = (CheckBox) view.findViewById(R.id.impersonate_user);
		progress = view.findViewById(R.id.progress);

		// Missing preferences fall back to defaults: empty fields, impersonation off and a preset
		// service URI.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		uriText.setText(prefs.getString("exchange_uri", "https://outlook.office365.com/EWS/Exchange.asmx"));
		userText.setText(prefs.getString("exchange_user", ""));
		passText.setText(prefs.getString("exchange_password", ""));
		roomText.setText(prefs.getString("exchange_room_email", ""));
		displayName.setText(prefs.getString("exchange_display_name", ""));
		impersonateUser.setChecked(prefs.getBoolean("impersonate_user", false));

		return view;
	}

}
