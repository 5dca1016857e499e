/*
 * Serializable e-mail draft holding recipients, subject, body and attachment entries, filled
 * through chained with- and add-methods. Null arguments are replaced by empty strings or empty
 * lists, so the getters never return null. The with-methods keep the caller's list object itself
 * and the getters hand out the internal lists, so changes made through either side are shared.
 */
package se.dorvavik.visneto.email;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class VisnetoEmailMessage implements Serializable
{
    private static final long serialVersionUID = 879450032854328094L;
    private ArrayList<String> to = new ArrayList<>();
    private String subject = "";
    private String body = "";
    private ArrayList<String> attachments = new ArrayList<>();

    public VisnetoEmailMessage withToRecipients(ArrayList<String> toRecipients)
    {
        to = toRecipients == null ? new ArrayList<>() : toRecipients;
        return this;
    }

    public VisnetoEmailMessage addToRecipient(String toRecipient)
    {
        // Null and empty entries are ignored, while duplicates are added again.
        if (toRecipient != null && !toRecipient.isEmpty())
        {
            to.add(toRecipient);
        }
        return this;
    }

    public VisnetoEmailMessage withSubject(String subject)
    {
        this.subject = subject == null ? "" : subject;
        return this;
    }

    public VisnetoEmailMessage withBody(String body)
    {
        this.body = body == null ? "" : body;
        return this;
    }

    public VisnetoEmailMessage withAttachments(ArrayList<String> attachments)
    {
        this.attachments = attachments == null ? new ArrayList<>() : attachments;
        return this;
    }

    public VisnetoEmailMessage addAttachment(String attachment)
    {
        if (attachment != null && !attachment.isEmpty())
        {
            attachments.add(attachment);
        }
        return this;
    }

    public ArrayList<String> toRecipients()
    {
        return to;
    }

    public String subject()
    {
        return subject;
    }

    public ArrayList<String> attachments()
    {
        return attachments;
    }

    /**
     * Equality covers all four fields and compares lists element by element, in order.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        VisnetoEmailMessage that = (VisnetoEmailMessage) o;
        return Objects.equals(to, that.to) && Objects.equals(subject, that.subject) && Objects.equals(body, that.body) && Objects.equals(attachments, that.attachments);
    }

    @Override
    public int hashCode()
    {
        // The hash follows the current list contents, so it changes whenever a recipient or
        // attachment is added.
        return Objects.hash(to, subject, body, attachments);
    }

    public String body()
    {
        return body;
    }
}
