/*
 * Builds an error report email from a report and an adapter that supplies the recipient, room
 * name, subject and body. The finished message goes back to the same adapter to be sent. Nothing
 * is built or sent when the adapter has no recipient.
 */
package se.dorvavik.visneto.errorreport;

import java.util.ArrayList;
import java.util.Arrays;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

public class ErrorReportMailComposer {

    /**
     * Compose the email message and send it to target recipient.
     *
     * @param errorReport of type ErrorReport
     * @param errorReportAdapter of type ErrorReportAdapter
     */
    public void composeAndSend(ErrorReport errorReport, ErrorReportAdapter errorReportAdapter) {
        String toRecipient = errorReportAdapter.getToRecipient();
        // A null or "" recipient stops here, and no adapter method other than getToRecipient is
        // called.
        if(toRecipient != null && !toRecipient.isEmpty()) {
            // The single stored address becomes a one-element mutable list, since the message
            // takes a list of recipients.
            ArrayList<String> toRecipients = new ArrayList<>(Arrays.asList(toRecipient));
            String errorName = errorReport.getType();
            // The room name is read once and reused for both subject and body.
            String roomName = errorReportAdapter.getRoomName();
            String subject = errorReportAdapter.getSubject(errorName, roomName);
            String body = errorReportAdapter.getBody(errorName, errorReport.getMessage(), roomName);
            errorReportAdapter.sendEmail(
                    new VisnetoEmailMessage()
                        .withSubject(subject)
                        .withBody(body)
                        .withToRecipients(toRecipients));
        }
    }
}
