/*
 * Gson model of a Graph user with a display name, mail and principal name.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

public class GraphUser {

    @SerializedName("displayName")
    private String name;

    @SerializedName("mail")
    private String mail;

    @SerializedName("userPrincipalName")
    private String userPrincipalName;

    public GraphUser(String mail, String userPrincipalName, String name) {
        this.mail = mail;
        this.userPrincipalName = userPrincipalName;
        this.name = name;
    }

    /**
     * Needs both mail and name to be non-empty; the principal name is not checked.
     */
    public boolean isValid(){
        return mail != null && name != null && !mail.isEmpty() && !name.isEmpty();
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the display name, which may be null.
        return name;
    }

    /**
     * Looks only at mail, so a user with mail but no name is neither valid nor invalidated.
     */
    public boolean isInvalidated() {
        return mail == null || mail.isEmpty();
    }
}
