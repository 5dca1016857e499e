/*
 * Lets the user choose a Graph calendar by its mailbox address, sign in, and save the result.
 * Pressing save checks the address, builds a GraphApi from either the typed app id, secret and
 * scope or the Configuration defaults, and then gets a token. With the app id it asks for the
 * token directly; otherwise a WebView dialog captures an authorization code from the redirect and
 * trades it for a token. With the token it looks up the calendar and stores everything through
 * GraphStore and the shared preferences, then pops back to the calendar chooser. The views, prefs
 * and store are set up in onCreateView and must exist before any save.
 */
package se.dorvavik.visneto.service.graph;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.fragments.ChangeCalendarFragment;
import se.dorvavik.visneto.service.CurrentService;

public class GraphMenuFragment extends Fragment {

    /**
     * Spinner for a save in progress: shown when save starts and hidden again only on failure,
     * because a successful save leaves the screen.
     */
    private View progress;
    private TextView calendarAddress;
    private TextView displayName;

    private CheckBox advancedIdentificationAppCheckbox;
    private TextView advancedIdentificationAppId;
    private TextView advancedIdentificationAppSecret;
    private TextView advancedIdentificationAppScope;

    /**
     * Both are assigned in onCreateView, and store is created last there.
     */
    private SharedPreferences prefs;
    private GraphStore store;

    /**
     * Appended to Configuration.getGraphLoginUrl() to form the sign-in page address that getCode
     * loads.
     */
    private static final String BASE_URL = "/common/oauth2/v2.0/authorize";
    /**
     * These ask the sign-in page to return the authorization code as a query parameter of the
     * redirect, which is why getCode reads it with getQueryParameter.
     */
    public static final String RESPONSE_TYPE = "code";
    public static final String RESPONSE_MODE = "query";
    /**
     * Path of the admin consent page that getAdminConsent opens.
     */
    private static final String BASE_URL_ADMIN_CONSENT = "/common/adminconsent";

    public GraphMenuFragment() {
    }

    public static Fragment create() {
        return new GraphMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save action does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
        // The save item uses an action view, which takes the taps itself. Its clicks are therefore
        // passed by hand to onOptionsItemSelected, so they run the same save path as a normal menu
        // selection.
        menu.findItem(R.id.menu_save).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu.findItem(R.id.menu_save));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            // Shown before the address check; the failure branch hides it again through
            // handleCalendarSaveFailed.
            progress.setVisibility(View.VISIBLE);
            if (okToSave()) {
                boolean advancedAuthentication = advancedIdentificationAppCheckbox.isChecked();
                // When the advanced box is checked, the typed values replace the Configuration
                // defaults. The hidden scope field still supplies its text, which onCreateView
                // filled from prefs or from the default scope.
                String clientId = advancedAuthentication ? advancedIdentificationAppId.getText().toString(): Configuration.getGraphClientId();
                String clientSecret = advancedAuthentication ? advancedIdentificationAppSecret.getText().toString(): Configuration.getGraphClientSecret();
                String scope = advancedAuthentication ? advancedIdentificationAppScope.getText().toString(): Configuration.getGraphScope();
                final GraphApi api = new GraphApi(getActivity(), clientId, clientSecret, calendarAddress.getText().toString(), scope);
                // The app id path needs no user interaction; the default path opens the sign-in
                // dialog first.
                if (advancedAuthentication) {
                    getTokenByAppId(api);
                } else {
                    getTokenByCode(api);
                }
            } else {
                handleCalendarSaveFailed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void getTokenByAppId(final GraphApi api) {
        api.getTokenByAppId(calendarAddress.getText().toString(), createGraphApiCallback(api));
    }

    /**
     * Two steps: the sign-in dialog yields a code, api trades it for a token, and the shared token
     * callback finishes the save. A cancelled sign-in, or one that returns no code, ends in the
     * failure toast.
     */
    private void getTokenByCode(final GraphApi api) {
        getCode(new GraphApiCallback<GraphCode>() {
            @Override
            public void onSuccess(GraphCode result) {
                api.getTokenByCode(result, createGraphApiCallback(api));
            }

            @Override
            public void onFailure(String message, Exception e) {
                handleCalendarSaveFailed();
            }
        });
    }

    /**
     * Builds the callback that both token paths share. With a token it asks api for the calendar
     * at the typed address. A failed lookup still saves, using a calendar built from the address,
     * so only a failed token request stops the save.
     */
    private GraphApiCallback<GraphToken> createGraphApiCallback(final GraphApi api) {
        return new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(final GraphToken token) {
                // The field is read when the token arrives, not when save was pressed, so an edit
                // made in between changes which calendar is looked up.
                final String id = calendarAddress.getText().toString();
                api.getCalendar(token, id, new GraphApiCallback<GraphCalendar>() {
                    @Override
                    public void onSuccess(GraphCalendar result) {
                        handleCalendarSaveSuccess(result, token);
                    }

                    @Override
                    public void onFailure(String message, Exception e) {
                        // The fallback name is the text before the first "@", which okToSave made
                        // sure is present; an address whose local part is room1 gets the name
                        // room1.
                        String name = id.split("@")[0];
                        handleCalendarSaveSuccess(new GraphCalendar(id, name), token);
                    }
                });
            }

            @Override
            public void onFailure(String message, Exception e) {
                handleCalendarSaveFailed();
            }
        };
    }

    /**
     * Opens a dialog whose WebView shows the sign-in page and reports a code, a missing code, or a
     * cancel to callback. After a redirect the dialog is dismissed rather than cancelled, so the
     * cancel listener does not fire a second failure.
     */
    private void getCode(final GraphApiCallback<GraphCode> callback) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.ms_graph_login_webview);
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        final View progressBar = dialog.findViewById(R.id.progress);
        // Closing the dialog with back or a tap outside it is a failed sign-in.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callback.onFailure("Graph authentication", new Exception("Sign-in cancelled"));
            }
        });

        // Older platforms call the String overload and newer ones the WebResourceRequest overload,
        // so both must send redirect URLs to the same helper.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // API level 23 and older
                if (url.startsWith(Configuration.getGraphRedirectUri())) {
                    // Returning true stops the WebView from loading the redirect address, since
                    // the app handles it here.
                    return extractCodeFromUrlAndClose(url);
                }
                return super.shouldOverrideUrlLoading(view, url);

            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API level more than 23
                if (request.getUrl().toString().startsWith(Configuration.getGraphRedirectUri())) {
                    return extractCodeFromUrlAndClose(request.getUrl().toString());
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap icon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, icon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                super.onPageFinished(webView, url);
            }

            // A redirect without a non-empty code parameter is reported as a failure. Either way
            // the dialog closes, and returning true stops the navigation.
            private boolean extractCodeFromUrlAndClose(String url) {
                final String codeParam = "code";
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter(codeParam);

                if (code != null && !code.isEmpty()) {
                    callback.onSuccess(new GraphCode(code));
                } else {
                    callback.onFailure("Graph authentication", new Exception("Fetching of code failed"));
                }
                dialog.dismiss();
                return true;
            }
        });
        // A fresh random state is sent with each request. prompt=login makes the page ask for
        // credentials even if the WebView still holds a session.
        String state = UUID.randomUUID().toString();
        // client_id here is always the Configuration default, whatever the advanced fields hold.
        Uri uri = Uri.parse(Configuration.getGraphLoginUrl() + BASE_URL).buildUpon()
                .appendQueryParameter("client_id", Configuration.getGraphClientId())
                .appendQueryParameter("response_type", RESPONSE_TYPE)
                .appendQueryParameter("redirect_uri", Configuration.getGraphRedirectUri())
                .appendQueryParameter("response_mode", RESPONSE_MODE)
                .appendQueryParameter("scope", Configuration.getGraphScope())
                .appendQueryParameter("state", state)
                .appendQueryParameter("prompt", "login")
                .build();
        webView.loadUrl(uri.toString());
        webView.getSettings().setJavaScriptEnabled(true);
        dialog.show();
    }

    /**
     * Uses the same dialog pattern as getCode, but for the admin consent page. It reports success
     * only when the redirect's admin_consent value equals True ignoring case, such as true or
     * TRUE; any other value, including a missing one, is a failure.
     */
    private void getAdminConsent(final GraphApiCallback<Boolean> callback) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.ms_graph_login_webview);
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        final View progressBar = dialog.findViewById(R.id.progress);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callback.onFailure("Graph authentication", new Exception("Admin consent cancelled"));
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // API level 23 and older
                if (url.startsWith(Configuration.getGraphRedirectUri())) {
                    return checkResultAndCallback(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API level more than 23
                if (request.getUrl().toString().startsWith(Configuration.getGraphRedirectUri())) {
                    return checkResultAndCallback(request.getUrl().toString());
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap icon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, icon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                super.onPageFinished(webView, url);
            }

            private boolean checkResultAndCallback(String url) {
                final String adminConsentParam = "admin_consent";
                Uri uri = Uri.parse(url);
                String result = uri.getQueryParameter(adminConsentParam);

                if (result != null && !result.isEmpty() && "True".equalsIgnoreCase(result)) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure("Graph authentication", new Exception("Admin consent failed!"));
                }
                dialog.dismiss();
                return true;
            }
        });
        String state = UUID.randomUUID().toString();
        Uri uri = Uri.parse(Configuration.getGraphLoginUrl() + BASE_URL_ADMIN_CONSENT).buildUpon()
                .appendQueryParameter("client_id", Configuration.getGraphClientId())
                .appendQueryParameter("redirect_uri", Configuration.getGraphRedirectUri())
                .appendQueryParameter("state", state)
                .build();
        webView.loadUrl(uri.toString());
        webView.getSettings().setJavaScriptEnabled(true);
        dialog.show();
    }

    private void handleCalendarSaveFailed() {
        // runOnUiThread lets API callbacks call this from any thread. GONE also removes the
        // spinner from the layout.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.calendar_sync_not_saved_toast, Toast.LENGTH_SHORT).show();
                progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the results in a fixed order: the current service is invalidated first, then the
     * calendar, display name, advanced settings and token are written, each committed
     * synchronously. Only after that does it post the toast and pop the back stack up to and
     * including the ChangeCalendarFragment entry, which leaves this screen.
     */
    private void handleCalendarSaveSuccess(final GraphCalendar calendar, GraphToken token) {
        CurrentService.INSTANCE.invalidate();
        store.storeCalendarDetails(calendar);
        store.storeDisplayName(displayName.getText().toString());

        // Advanced settings are kept only while the box is checked; otherwise any stored ones are
        // erased.
        if (advancedIdentificationAppCheckbox.isChecked()) {
            store.storeAdvancedIdentificationAppCheckbox(advancedIdentificationAppCheckbox.isChecked());
            store.storeAdvancedIdentificationAppId(advancedIdentificationAppId.getText().toString());
            store.storeAdvancedIdentificationAppSecret(advancedIdentificationAppSecret.getText().toString());
            store.storeAdvancedIdentificationAppScope(advancedIdentificationAppScope.getText().toString());
        } else {
            store.removeAdvancedIdentification();
        }

        store.storeToken(token);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Written last, after all the Graph details are stored.
        prefsEditor.putInt("calendar_type", Settings.CALENDAR_TYPE_GRAPH);
        prefsEditor.commit();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.calendar_sync_saved_toast, Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack(ChangeCalendarFragment.BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    private boolean okToSave() {
        String address = calendarAddress.getText().toString();
        if (address.isEmpty()) {
            return false;
        }
        if (address.split("@").length == 2) { // Simple check for valid email format
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the same preference keys that GraphStore writes, so a saved setup shows again when
        // the screen reopens.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final View result = inflater.inflate(R.layout.fragment_graph_settings, container, false);
        progress = result.findViewById(R.id.progress);

        displayName = (TextView)result.findViewById(R.id.display_name);
        displayName.setText(prefs.getString("graph_display_name", ""));

        calendarAddress = (TextView)result.findViewById(R.id.graph_calendar_address);
        calendarAddress.setText(prefs.getString("graph_calendar_id", ""));

        advancedIdentificationAppCheckbox = (CheckBox)result.findViewById(R.id.graph_advanced_identification_app);
        advancedIdentificationAppCheckbox.setChecked(prefs.getBoolean("graph_advanced_identification_app", false));
        // Unchecking the box erases the stored advanced settings at once, before any save;
        // checking it only shows the fields. INVISIBLE keeps the space of the hidden fields in the
        // layout.
        advancedIdentificationAppCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!advancedIdentificationAppCheckbox.isChecked()) {
                    store.removeAdvancedIdentification();
                }
                int visibility = advancedIdentificationAppCheckbox.isChecked() ? View.VISIBLE: View.INVISIBLE;
                advancedIdentificationAppId.setVisibility(visibility);
                advancedIdentificationAppSecret.setVisibility(visibility);
                // the scope field is always hidden
                advancedIdentificationAppScope.setVisibility(View.INVISIBLE);

                result.findViewById(R.id.graph_advanced_identification_app_id_title).setVisibility(visibility);
                result.findViewById(R.id.graph_advanced_identification_app_secret_title).setVisibility(visibility);
                result.findViewById(R.id.graph_advanced_identification_app_scope_title).setVisibility(View.INVISIBLE);
            }
        });

        advancedIdentificationAppId = (TextView)result.findViewById(R.id.graph_advanced_identification_app_id);
        // With nothing stored, the fields start with the Configuration defaults.
        advancedIdentificationAppId.setText(prefs.getString("graph_advanced_identification_app_id", Configuration.getGraphClientId()));

        advancedIdentificationAppSecret = (TextView)result.findViewById(R.id.graph_advanced_identification_app_secret);
        advancedIdentificationAppSecret.setText(prefs.getString("graph_advanced_identification_app_secret", Configuration.getGraphClientSecret()));

        advancedIdentificationAppScope = (TextView)result.findViewById(R.id.graph_advanced_identification_app_scope);
        advancedIdentificationAppScope.setText(prefs.getString("graph_advanced_identification_app_scope", Configuration.getGraphScope()));

        // The same visibility rule as the click listener, applied once for the stored checkbox
        // state.
        int visibility = advancedIdentificationAppCheckbox.isChecked() ? View.VISIBLE: View.INVISIBLE;
        advancedIdentificationAppId.setVisibility(visibility);
        advancedIdentificationAppSecret.setVisibility(visibility);
        // the scope field is always hidden
        advancedIdentificationAppScope.setVisibility(View.INVISIBLE);

        result.findViewById(R.id.graph_advanced_identification_app_id_title).setVisibility(visibility);
        result.findViewById(R.id.graph_advanced_identification_app_secret_title).setVisibility(visibility);
        result.findViewById(R.id.graph_advanced_identification_app_scope_title).setVisibility(View.INVISIBLE);

        // The checkbox listener and the save path both use store, and neither can run before this
        // method returns.
        store = new GraphStore(getActivity());
        return result;
    }
}
