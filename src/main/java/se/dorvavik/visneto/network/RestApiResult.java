/*
 * Wraps one HTTP outcome: a status code plus either a body or an exception. The String constructor
 * keeps the raw text and parses it as a JSON object or JSON array. success() and error() classify
 * by status code alone.
 */
package se.dorvavik.visneto.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RestApiResult {
    private JSONObject responseJsonObject = new JSONObject();
    private int responseCode;
    private Exception exception;
    private String rawRespons;

    /**
     * With this constructor rawRespons stays null and the JSON object stays empty.
     */
    public RestApiResult(int responseCode, Exception exception) {
        this.responseCode = responseCode;
        this.exception = exception;
    }

    /**
     * Body "[1,2]" fails the object parse, so the object stays empty, then gains "list" holding
     * [1,2]. Body {"a":1} parses as an object and the array parse fails, so there is no "list". A
     * body that is neither leaves the object empty.
     */
    public RestApiResult(int responseCode, String body) {
        this.rawRespons = body;
        try {
            responseJsonObject = new JSONObject(body);
        } catch (JSONException jsonException) {
        }
        try {
            responseJsonObject.put("list", new JSONArray(body));
        } catch (JSONException jsonException) {
        }
        this.responseCode = responseCode;
    }

    public boolean success() {
        // Codes below 200 count as neither success nor error, so RestApiResultListener calls
        // neither callback for them.
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300;
    }

    public boolean timeout() {
        // Always false, so the listener's timeout callback never fires.
        return false;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public JSONObject getResponseObject() {
        return responseJsonObject;
    }

    public String getRawRespons() {
        return rawRespons;
    }

    public String getValue(String key) {
        // Returns "" for a missing key; non-string values come back in their string form.
        return responseJsonObject.optString(key, "");
    }

    public boolean error() {
        return responseCode >= 300;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RestApiResult{");
        sb.append("responseJsonObject=").append(responseJsonObject.toString());
        sb.append(", responseCode=").append(responseCode);
        sb.append(", exception=").append(exception);
        sb.append('}');
        return sb.toString();
    }
}
