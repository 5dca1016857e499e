/*
 * Outer request body for sending mail. It wraps the converted message and sets saveToSentItems,
 * which is serialized as the string "false" because it is never changed after initialization.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

class GraphEmail {

    @SerializedName("message")
    private GraphEmailMessage message;

    @SerializedName("saveToSentItems")
    private String saveToSentItems = "false";

    public static GraphEmail from(VisnetoEmailMessage msg) {
        GraphEmail email = new GraphEmail();
        email.message = GraphEmailMessage.from(msg);
        return email;
    }

}
