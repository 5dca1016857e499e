/*
 * Holds one error report as two strings, a type label and a free-text message. Both start empty
 * and are filled through chained with-setters that each return the same instance. The nested Type
 * enum ties each kind of equipment fault to a string resource id, whose text can be supplied as
 * the type; the report itself stores only text.
 */
package se.dorvavik.visneto.errorreport;

import se.dorvavik.visneto.R;

public class ErrorReport {
    private String type = "";
    private String message = "";

    /**
     * Each constant carries the resource id of its display label, and getStringId hands that id to
     * code that resolves it to text.
     */
    public enum Type {

        MONITOR(R.string.error_report_monitor),
        PROJECTOR(R.string.error_report_projector),
        VIDEO_CONFERENCE(R.string.error_report_video_conference),
        TELEPHONE(R.string.error_report_telephone),
        WHITEBOARD(R.string.error_report_whiteboard),
        SPEAKER(R.string.error_report_speaker),
        LAMP(R.string.error_report_lamp),
        CABLE(R.string.error_report_cable),
        FURNITURE(R.string.error_report_furniture),
        LIGHT(R.string.error_report_light),
        CONSUMABLES(R.string.error_report_consumables);

        private int stringId;

        Type(int stringId) {
            this.stringId = stringId;
        }

        public int getStringId() {
            return stringId;
        }
    }

    /**
     * Get type as text
     *
     * @return type as text
     */
    public String getType() {
        return type;
    }

    /**
     * Get message
     *
     * @return message
     */
    public String getMessage() {
        return message;
    }


    /**
     * Set error type as text
     * @param type as text
     * @return ErrorReport
     */
    public ErrorReport withType(String type) {
        // Null is stored as "", so getType and getMessage never return null and callers can format
        // them without checks.
        this.type = type == null ? "" : type;
        return this;
    }

    /**
     * Set message
     * @param message
     * @return ErrorReport
     */
    public ErrorReport withMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }
}
