/*
 * Message body for the mail request. from always sets contentType to "Text" and stores the given
 * string unchanged as the content.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

class GraphEmailMessageBody {

    @SerializedName("contentType")
    private String contentType;

    @SerializedName("content")
    private String content;

    public static GraphEmailMessageBody from(String msg) {
        GraphEmailMessageBody body = new GraphEmailMessageBody();
        body.contentType = "Text";
        body.content = msg;
        return body;
    }

    public String getContent() {
        return content;
    }
}
