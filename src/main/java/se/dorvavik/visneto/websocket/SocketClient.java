/*
 * Opens a Socket.IO connection in the constructor and emits an "authorize" event with the nickname
 * "Visitor". Each incoming "message" event is shown through the adapter's toast. The send and
 * disconnect methods act on that same socket.
 */
package se.dorvavik.visneto.websocket;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class SocketClient {
    private Socket socket;
    private String nickname;
    private final SocketClientAdapter adapter;

    public SocketClient(SocketClientAdapter adapter) {
        this.adapter = adapter;
        this.nickname = "Visitor";
        // On a URI parse failure the exception is only printed and socket stays null, so send and
        // disconnect rely on a successful construction.
        try {
            this.socket = IO.socket("http://192.168.43.213:3000");
            this.socket.connect();
            this.socket.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... obj) {
                    JSONObject o = (JSONObject) obj[0];
                    SocketClient.this.adapter.toast(o.toString());
                }
            });
            this.socket.emit("authorize", nickname);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static SocketClient create(SocketClientAdapter adapter){
        return new SocketClient(adapter);
    }

    /**
     * send websocket package
     *
     * @param telegram to be sent in "authorize" packet
     */
    public void send(JSONObject telegram){
        socket.emit("authorize", telegram);

    }

    public void disconnect(){
        socket.disconnect();
    }
}
