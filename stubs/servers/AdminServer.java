// Stand-in for the admin portal, which commands the displays and is not rebuilt: it registers
// users and clients, hands each registered client the settings and queued actions that a test or
// a try put here (each action once), and records what the clients send.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminServer extends StubServer {
    private static final String API = "/config/api/v1/client/";

    /** The registration secret that a client's QR code carries. */
    public String registrationSecret = "registration-secret";
    /** The secret that each registered client id chose. */
    public final Map<String, String> clients = new ConcurrentHashMap<>();
    /** The settings that each client gets. */
    public final JSONObject settings = new JSONObject();
    /** Actions waiting to be polled. */
    public final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    /** Each user registered from a display, by email: the body it sent and its license header. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Each request a client sent: the path and the body. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public AdminServer() throws IOException {
        super();
    }

    public void queueAction(String action, JSONObject details) throws Exception {
        actions.add(new JSONObject().put("action", action).put("details", details.toString()));
    }

    @Override
    protected void handle(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        received.add(new JSONObject().put("path", exchange.getRequestMethod() + " " + path)
                .put("body", body.isEmpty() ? new JSONObject() : new JSONObject(body)));
        if (path.equals(API + "register")) {
            String client = exchange.getRequestHeaders().getFirst("clientid");
            if (client == null || !registrationSecret.equals(exchange.getRequestHeaders().getFirst("registrationsecret"))) {
                sendJson(exchange, 401, new JSONObject().put("error", "Unknown registration"));
                return;
            }
            clients.put(client, new JSONObject(body).getString("secret"));
            sendJson(exchange, 200, new JSONObject().put("id", client));
            return;
        }
        if (path.equals("/config/api/v1/user/register")) {
            JSONObject user = new JSONObject(body);
            String email = user.getString("email");
            user.put("license", exchange.getRequestHeaders().getFirst("license"));
            if (users.putIfAbsent(email, user) != null) {
                sendJson(exchange, 409, new JSONObject().put("error", "User already exists"));
            } else {
                sendJson(exchange, 200, new JSONObject().put("email", email));
            }
            return;
        }
        String client = exchange.getRequestHeaders().getFirst("id");
        String secret = exchange.getRequestHeaders().getFirst("secret");
        if (client == null || secret == null || !secret.equals(clients.get(client))) {
            sendJson(exchange, 401, new JSONObject().put("error", "Unknown client"));
        } else if (path.equals(API + "settings") && exchange.getRequestMethod().equals("GET")) {
            sendJson(exchange, 200, new JSONObject().put("data", settings));
        } else if (path.equals(API + "actions")) {
            JSONArray data = new JSONArray();
            for (JSONObject action : actions) {
                data.put(action);
                actions.remove(action);
            }
            sendJson(exchange, 200, new JSONObject().put("data", data));
        } else if (path.equals(API + "settings") || path.equals(API + "info")) {
            sendJson(exchange, 200, new JSONObject());
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "Not found"));
        }
    }
}
