/*
 * Collects key/value pairs into a JSONObject for a request body; put ignores any pair that
 * JSONObject.put rejects.
 */
package se.dorvavik.visneto.network;

import org.json.JSONObject;

public class RestApiBody {
    private JSONObject jsonObject = new JSONObject();

    public void put(String key, Object value) {
        try {
            jsonObject.put(key, value);
        }
        catch (Exception e) {

        }
    }

    public byte[] getBytes() {
        // Encodes the JSON text with the platform default charset.
        return jsonObject.toString().getBytes();
    }

    public boolean hasData() {
        return jsonObject.length() > 0;
    }
}
