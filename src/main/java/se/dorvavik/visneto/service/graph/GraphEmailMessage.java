/*
 * Converts the app's email message into the message object of the request. The subject is copied,
 * the body is wrapped as plain text, and recipients and attachments go through their own from
 * methods.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

class GraphEmailMessage {

    @SerializedName("subject")
    private String subject;

    @SerializedName("body")
    private GraphEmailMessageBody body;

    @SerializedName("toRecipients")
    private List<GraphEmailToRecipient> toRecipients;

    @SerializedName("attachments")
    private List<GraphEmailAttachment> attachments;


    public static GraphEmailMessage from(VisnetoEmailMessage msg) {
        GraphEmailMessage message = new GraphEmailMessage();
        message.subject = msg.subject();
        message.body = GraphEmailMessageBody.from(msg.body());
        message.toRecipients = GraphEmailToRecipient.from(msg);
        // Attachment files are read from disk during this conversion, not when the request is
        // sent.
        message.attachments = GraphEmailAttachment.from(msg);
        return message;
    }

    public GraphEmailMessageBody getBody() {
        return body;
    }

    public String getSubject() {
        return subject;
    }
}
