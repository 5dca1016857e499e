package se.dorvavik.visneto.errorreport;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

/**
 * Supplies the recipient, room name, texts and transport that ErrorReportMailComposer needs, so
 * the composer uses no Android types itself.
 */
public interface ErrorReportAdapter {
    /**
     * Get recipient
     * @return recipient
     */
    String getToRecipient();

    /**
     * Get the room or conference room name.
     * @return roomName
     */
    String getRoomName();

    /**
     * Get email subject
     * @param type of error
     * @param roomName of room or conference room
     * @return subject
     */
    String getSubject(String type, String roomName);

    /**
     * Get email body
     * @param type of error
     * @param message of error
     * @param roomName of room or conference room
     * @return body
     */
    String getBody(String type, String message, String roomName);

    /**
     * Send email
     *
     * @param email of type VisnetoEmailMessage
     */
    void sendEmail(VisnetoEmailMessage email);
}
