/*
 * Wraps a java.net.URL parsed once at construction. A malformed string leaves it null, which
 * isValid reports and RestApi checks before sending.
 */
package se.dorvavik.visneto.network;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RestApiUrl {
    private URL url;

    public RestApiUrl(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            this.url = null;
        }
    }

    /**
     * Returns null when url is null, when opening fails, or when the connection is not an
     * HttpURLConnection, since the catch also traps the NullPointerException and
     * ClassCastException.
     */
    public HttpURLConnection openConnection() {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isValid() {
        return url != null;
    }

    public boolean matches(String host) {
        if (url == null)
            return false;
        return url.getHost().equalsIgnoreCase(host);
    }

    @Override
    public String toString() {
        // String.valueOf makes an invalid URL print as "null".
        return String.valueOf(url);
    }
}
