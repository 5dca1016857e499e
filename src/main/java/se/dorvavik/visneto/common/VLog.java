/*
 * Logging entry points whose bodies are all empty, so every message and exception passed in is
 * discarded.
 */
package se.dorvavik.visneto.common;

public class VLog {

    public static void d(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void printStackTrace(Exception e) {
    }
}
