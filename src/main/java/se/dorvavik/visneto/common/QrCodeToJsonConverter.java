/*
 * Turns scanned QR text into a JSONObject. It returns an empty object for null, empty or "{}"
 * input, and for text that still fails to parse after its missing outer braces are added.
 */
package se.dorvavik.visneto.common;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeToJsonConverter {
	public JSONObject toJson(String qrCode) {
		if (qrCode == null || qrCode.isEmpty() || qrCode.equals("{}")) {
			return new JSONObject();
		} else {
			try {
				return new JSONObject(qrCode);
			} catch (JSONException e) {
			}
			
			// Retry with missing outer braces added
			StringBuilder sb = new StringBuilder();
			// For example "a":1 becomes {"a":1}, and each brace is added only where it is missing.
			if (!qrCode.startsWith("{")) {
				sb.append("{");
			}
			sb.append(qrCode);
			if (!qrCode.endsWith("}")) {
				sb.append("}");				
			}
			
			try {
				return new JSONObject(sb.toString());
			} catch (JSONException e) {
			}
		}
		return new JSONObject();
	}
}
