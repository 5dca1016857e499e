/*
 * Lets the user link a Google account and pick one of its calendars, then saves both as the app's
 * calendar source. When the view is created, the stored token is refreshed; a successful refresh,
 * or a new token from the device-code dialog, becomes currentToken and starts a calendar-list
 * request that fills the spinner. The save menu item checks currentToken and the spinner
 * selection. It then writes the token, calendar, display name and calendar type, invalidates the
 * current service and pops back to the calendar-change screen. The progress view is shown before
 * each request and hidden when that request reports back.
 */
package se.dorvavik.visneto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.google.CalendarSelectedListener;
import se.dorvavik.visneto.service.google.GoogleApi;
import se.dorvavik.visneto.service.google.GoogleApiNet;
import se.dorvavik.visneto.service.google.GoogleAuthenticationListener;
import se.dorvavik.visneto.service.google.GoogleCalendarDetails;
import se.dorvavik.visneto.service.google.GoogleCalendarListListener;
import se.dorvavik.visneto.service.google.GoogleRefreshTokenListener;
import se.dorvavik.visneto.service.google.GoogleStore;
import se.dorvavik.visneto.service.google.GoogleToken;
import se.dorvavik.visneto.service.google.GoogleVerificationDetails;

public class ChangeGoogleCalendarFragment extends Fragment {
    private Button authenticateAccountButton;
    private Spinner calendarNames;
    private TextView verificationCode;
    /**
     * Only set by a successful refresh or authentication; while null or invalid, okToSave refuses
     * to save.
     */
    private GoogleToken currentToken;
    private View progress;
    private GoogleApi api;
    private GoogleStore store;
    private TextView verificationUrl;
    private TextView displayName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save item never appears.
        setHasOptionsMenu(true);
    }

    public static ChangeGoogleCalendarFragment create() {
        return new ChangeGoogleCalendarFragment();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
        // The save item has an action view, and taps on an action view are not delivered as item
        // selections, so the listener forwards them by hand.
        menu.findItem(R.id.menu_save).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeGoogleCalendarFragment.this.onOptionsItemSelected(menu.findItem(R.id.menu_save));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            // Stays visible on success because the fragment is popped; handleCalendarSaveFailed
            // hides it again.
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
        // Called from onOptionsItemSelected on the UI thread, where runOnUiThread runs the
        // runnable at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.calendar_sync_not_saved_toast, Toast.LENGTH_SHORT).show();
                progress.setVisibility(View.GONE);
            }
        });
    }

    private void handleCalendarSaveSuccess() {
        // Runs after storeCalendarAndToken, so the new token, calendar and type are already
        // written.
        CurrentService.INSTANCE.invalidate();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.calendar_sync_saved_toast, Toast.LENGTH_SHORT).show();
                // The "change_type_tag" entry is popped too, not only the entries above it.
                getFragmentManager().popBackStack(ChangeCalendarFragment.BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    private void storeCalendarAndToken() {
        store.storeToken(currentToken);
        // The adapter only holds GoogleCalendarDetails, and okToSave has checked that the
        // selection is non-null, so the cast holds.
        store.storeCalendarDetails((GoogleCalendarDetails) calendarNames.getSelectedItem());
        store.storeDisplayName(displayName.getText().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit writes synchronously, so the type is stored before the success path continues.
        sharedPreferences.edit().putInt("calendar_type", Settings.CALENDAR_TYPE_GOOGLE).commit();
    }

    private boolean okToSave() {
        // The null check must come first, because isValid is called on the token; the count and
        // selection checks guard the cast in storeCalendarAndToken.
        return currentToken != null && currentToken.isValid() && calendarNames.getCount() > 0 && calendarNames.getSelectedItem() != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_settings, container, false);
        final Activity activity = getActivity();
        // Created anew each time the view is created; the dialog and list callbacks use these
        // instances.
        api = new GoogleApi(activity, new GoogleApiNet());
        store = new GoogleStore(activity);
        calendarNames = (Spinner) view.findViewById(R.id.google_calendar_names);
        verificationUrl = (TextView) view.findViewById(R.id.google_verification_url);
        displayName = (TextView) view.findViewById(R.id.display_name);
        // Prefilled from the store, so saving without editing keeps the stored name.
        displayName.setText(store.getDisplayName());
        verificationCode = (TextView) view.findViewById(R.id.google_verification_code);
        progress = view.findViewById(R.id.progress);
        authenticateAccountButton = createAuthenticateGoogleAccountButton(view);

        progress.setVisibility(View.VISIBLE);
        // On failure currentToken keeps its old value and the spinner is left as it is.
        api.refreshToken(store.getToken(), new GoogleRefreshTokenListener() {
            @Override
            public void success(GoogleToken token) {
                currentToken = token;
                populateCalendarList(token);
            }

            @Override
            public void failed(String log) {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), log, Toast.LENGTH_SHORT).show();
                clearCalendarList();
            }
        });
        return view;
    }

    private Button createAuthenticateGoogleAccountButton(View view) {
        Button changeGoogleAccountButton = (Button) view.findViewById(R.id.change_google_account_button);
        changeGoogleAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.fragment_google_account);
                dialog.setTitle(getString(R.string.google_authentication));

                final TextView url = (TextView) dialog.findViewById(R.id.google_verification_url);
                final TextView code = (TextView) dialog.findViewById(R.id.google_verification_code);

                progress.setVisibility(View.VISIBLE);

                // Closing the dialog by any means cancels the API's pending requests, so
                // dismissing it before authorizing stops the authentication.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        api.cancelAllRequests();
                    }
                });

                api.createToken(new GoogleAuthenticationListener() {

                    @Override
                    public void verificationDetails(GoogleVerificationDetails details) {
                        url.setText(details.getVerificationUrl());
                        code.setText(details.getUserCode());
                        progress.setVisibility(View.INVISIBLE);
                        dialog.show();
                    }

                    @Override
                    public void success(GoogleToken token) {
                        currentToken = token;
                        // The dismiss listener's cancelAllRequests runs later, but it only stops
                        // the device-code polling, which has ended; the list request goes on.
                        dialog.cancel();
                        populateCalendarList(token);
                    }

                    @Override
                    public void failed(String log) {
                        // The dialog is cancelled here too, so its dismiss listener also runs on
                        // failure.
                        Toast.makeText(getActivity(), log, Toast.LENGTH_SHORT).show();
                        clearCalendarList();
                        dialog.cancel();
                    }

                });
            }
        });
        return changeGoogleAccountButton;
    }

    private void populateCalendarList(GoogleToken token) {
        progress.setVisibility(View.VISIBLE);
        // Each call replaces the spinner's adapter, so a list from a newer token overwrites the
        // previous one.
        api.retrieveCalendarList(token, new GoogleCalendarListListener() {
            @Override
            public void failed(String log) {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), log, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(List<GoogleCalendarDetails> details) {
                // The stored calendar is read each time a list arrives, so preselection reflects
                // what was last saved.
                GoogleCalendarDetails currentDetails = store.getCalendarDetails();
                progress.setVisibility(View.INVISIBLE);

                List<GoogleCalendarDetails> items = new ArrayList<GoogleCalendarDetails>();
                GoogleCalendarDetails selected = null;
                for (GoogleCalendarDetails googleCalendarDetails : details) {
                    items.add(googleCalendarDetails);
                    // When the stored details are not valid, nothing is matched; if several
                    // entries share the stored id, the last one wins and selected stays null when
                    // none match.
                    if (currentDetails.isValid() && googleCalendarDetails.getId().equals(currentDetails.getId())) {
                        selected = googleCalendarDetails;
                    }
                }
                // The spinner shows each entry through its toString.
                ArrayAdapter<GoogleCalendarDetails> adapter = new ArrayAdapter<GoogleCalendarDetails>(getActivity(), android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                calendarNames.setAdapter(adapter);
                calendarNames.setSelection(adapter.getPosition(selected));
            }
        });
    }

    private void clearCalendarList() {
    }

    /**
     * Turns the names into single-choice items and, on a pick, sets the display name, passes the
     * chosen name to the listener and closes the dialog.
     */
    private void getSelectedCalendarFromDialog(List<String> names, final CalendarSelectedListener calendarSelectedListener) {
        final CharSequence[] choices = names.toArray(new CharSequence[names.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Your Title");
        // Non-cancelable with no initial checked item (-1), so the dialog closes only through a
        // pick.
        builder.setCancelable(false).setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayName.setText(choices[which].toString());
                calendarSelectedListener.onCalendarSelected(choices[which].toString());
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
