/*
 * Converts a message's recipient strings into recipient entries. Each string becomes an address
 * whose address and name are both that string.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

class GraphEmailToRecipient {

    @SerializedName("emailAddress")
    private GraphEmailAddress emailAddress;


    public static List<GraphEmailToRecipient> from(VisnetoEmailMessage msg) {
        // A null message or a missing or empty recipient list yields an empty fixed-size list, so
        // the request gets an empty recipient array rather than null.
        if(msg == null || msg.toRecipients() == null || msg.toRecipients().isEmpty())
            return Arrays.asList();
        List<GraphEmailToRecipient> recipients = new ArrayList<>();
        for (String recipient : msg.toRecipients()) {
            // Unlike attachment paths, recipient strings are not filtered: null or empty entries
            // are converted as they are.
            recipients.add(GraphEmailToRecipient.from(recipient));
        }
        return recipients;
    }

    private static GraphEmailToRecipient from(String recipient) {
        GraphEmailToRecipient toRecipient = new GraphEmailToRecipient();
        toRecipient.emailAddress = GraphEmailAddress.from(recipient);
        return toRecipient;
    }

}
