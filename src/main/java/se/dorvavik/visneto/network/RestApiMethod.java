/*
 * Two HTTP verbs, each carrying its method string, readable within the package through value().
 */
package se.dorvavik.visneto.network;

public enum RestApiMethod {
    GET("GET"), POST("POST");
    private final String method;
    RestApiMethod(String method) {
        this.method = method;
    }

    String value() {
        return method;
    }
}
