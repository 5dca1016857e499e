/*
 * Implements the error report adapter on Android. The recipient comes from default shared
 * preferences, and so does the room name when there is an admin connection; otherwise the room
 * name comes from the current calendar service, which also sends the finished email. Subject and
 * body are built from string resource templates.
 */
package se.dorvavik.visneto.errorreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.SendEmailResultListener;

public class ErrorReportAdapterImpl implements ErrorReportAdapter {

    private final Context context;
    private final SharedPreferences prefs;

    public ErrorReportAdapterImpl(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String getToRecipient() {
        // A missing key yields "", which the mail composer treats as no recipient, so nothing is
        // sent.
        return prefs.getString("error_report_to_recipient", "");
    }

    @Override
    public String getRoomName() {
        CalendarService calendarService = CurrentService.INSTANCE.get(context);
        // With an admin connection the stored display name wins, though the calendar service has
        // already been fetched either way.
        if(Util.isConnectedToAdmin(context)) {
            return prefs.getString("display_name", "");
        }

        // Prepending "" turns a null room name into the text "null" rather than passing null on.
        return "" + calendarService.getRoomName();
    }

    @Override
    public String getSubject(String type, String roomName) {
        // The template receives the type first and then the room name as its two format arguments.
        return String.format(context.getResources().getString(R.string.error_report_subject_template), type, roomName);
    }

    @Override
    public String getBody(String type, String message, String roomName) {
        // The body template is filled with the message and then the room name, in that order.
        return String.format(context.getResources().getString(R.string.error_report_body_template), message, roomName);
    }

    @Override
    public void sendEmail(VisnetoEmailMessage email) {
        // Delivery goes through the current calendar service; the listener's two callbacks do
        // nothing, so the caller learns of no outcome.
        CurrentService.INSTANCE.get(context).sendEmail(email,
                new SendEmailResultListener() {
                    @Override
                    public void emailSent(VisnetoEmailMessage message) {
                    }

                    @Override
                    public void emailNotSent(Exception exception) {
                    }
                });
    }
}
