/*
 * Callback pair for sendEmail, reporting the sent message or the failure.
 */
package se.dorvavik.visneto.service;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

public interface SendEmailResultListener {

    void emailSent(VisnetoEmailMessage msg);

    void emailNotSent(Exception exception);
}
