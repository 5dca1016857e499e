/*
 * Screen for registering a new user on the admin server. It prefills the email field from the
 * stored value. On tap it stores the typed email, resumes the inherited admin flow and starts
 * registration with an adapter that supplies app credentials, URLs, license and email. Each
 * outcome hides the progress view, shows a toast and pops this screen off the back stack, and a
 * failure may also store a stack trace as crash_log.
 */
package se.dorvavik.visneto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

import se.dorvavik.visneto.FeatureToggler;
import se.dorvavik.visneto.R;
import se.dorvavik.visneto.admin.AdminRegisterUserAdapter;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.network.RestApiResult;

public class AdminNewAccountFragment extends AdminFlowFragment {
    public final static String BACK_STACK_TAG = "connect_to_admin_server_tag";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_admin_new_account,
                container,
                false);

        final View progress = root.findViewById(R.id.progress);
        final TextView emailTextView = (TextView) root.findViewById(R.id.admin_email);
        Button newAccountButton = (Button) root.findViewById(R.id.send_admin_login_details_button);

        // readStringFromStore gives "" when no email has been stored, which leaves the field
        // empty.
        emailTextView.setText(readStringFromStore("admin_register_email"));

        newAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                // Saved before the request, so the typed email comes back next time even if
                // registration fails.
                writeToStore("admin_register_email", emailTextView.getText().toString());
                // onStop cancels the shared flow, so it is resumed before each new request.
                adminFlow.resume();
                // The email text is read again here and fixed in the adapter as a final string, so
                // later edits to the field do not change it.
                adminFlow.registerUser(getActivity(), createResultListener(emailTextView.getText().toString()));
            }

            private AdminRegisterUserAdapter createResultListener(final String email) {
                return new AdminRegisterUserAdapter() {
                    @Override
                    public void success() {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.admin_new_account_register_success, Toast.LENGTH_SHORT).show();
                        // Pops the top back-stack entry, which closes this screen.
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public void failedUserAlreadyExist() {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.admin_new_account_user_Already_exist, Toast.LENGTH_SHORT).show();
                        // An existing user is handled like success for navigation: the screen
                        // closes, but with a different message.
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public void registrationFailed(RestApiResult result) {
                        progress.setVisibility(View.GONE);
                        Exception e = result.getException();
                        // With crash logging on, the stack trace is stored under crash_log before
                        // the toast and pop below.
                        if (FeatureToggler.crashLogger()) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            String crashLog = errors.toString();

                            writeToStore("crash_log", crashLog);
                        }
                        Toast.makeText(getActivity(), R.string.admin_server_error, Toast.LENGTH_SHORT).show();
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public String getAppId() {
                        // The app id and secret come from Configuration, not from stored
                        // preferences.
                        return Configuration.getAdminAppId();
                    }

                    @Override
                    public String getAppSecret() {
                        return Configuration.getAdminAppSecret();
                    }

                    @Override
                    public String getRegistrationEmail() {
                        return email;
                    }

                    @Override
                    public String getLoginUrl() {
                        // The login and registration URLs join the slash-terminated server address
                        // with paths from Configuration.
                        return getAdminServerUrl() + Configuration.getAdminLoginUrl();
                    }

                    @Override
                    public String getRegistrationUrl() {
                        return getAdminServerUrl() + Configuration.getAdminUserRegistrationUrl();
                    }

                    @Override
                    public String getLicense() {
                        // The license is read as stored under license_key_with_prefix, giving ""
                        // when absent.
                        return readStringFromStore("license_key_with_prefix");
                    }
                };
            }
        });

        return root;
    }

    /**
     * Ensures the stored server address ends in a slash: "host" becomes "host/", a value already
     * ending in "/" is kept, and an empty value gives "/".
     */
    private String getAdminServerUrl() {
        final String adminServerUrl = readStringFromStore("admin_server_url");
        if (adminServerUrl.endsWith("/")) {
            return adminServerUrl;
        }

        return adminServerUrl + "/";
    }
}
