/*
 * Holds request headers in a HashMap with one value per name. Putting the same name again replaces
 * the earlier value, and iteration order is unspecified.
 */
package se.dorvavik.visneto.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RestApiHeader {
    private final Map<String, String> headerMap = new HashMap<>();

    public void put(String key, String data) {
        try {
            headerMap.put(key, data);
        } catch (Exception e) {
        }
    }

    public Set<String> keys() {
        return headerMap.keySet();
    }

    public String get(String key) {
        return headerMap.get(key);
    }
}
