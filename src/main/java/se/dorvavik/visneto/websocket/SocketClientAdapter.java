/*
 * Callback through which SocketClient shows incoming message text.
 */
package se.dorvavik.visneto.websocket;

public interface SocketClientAdapter {
    void toast(String message);
}
