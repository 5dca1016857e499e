/*
 * Wraps a code string. toString returns "" rather than "null" when the wrapped code is null.
 */
package se.dorvavik.visneto.service.graph;

public class GraphCode {

    private String code;

    public GraphCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code == null ? "" : code;
    }

    public static GraphCode of(String code) {
        return new GraphCode(code);
    }

}
