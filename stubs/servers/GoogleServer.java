// Stand-in for Google's OAuth device flow (device code, token, refresh) and the Calendar API calls
// that the app makes (calendar list, events in a time range, insert, get, update, delete,
// freeBusy). It keeps calendars and events in memory and answers from them, over https with a
// self-signed certificate for 127.0.0.1 that clientSocketFactory() trusts. The user's approval on
// the verification page is approve().
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleServer extends StubServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** The name of each calendar id. */
    public final Map<String, String> calendars = new ConcurrentHashMap<>();
    /** The events of each calendar. */
    public final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    /** Seconds that an access token lives. */
    public long tokenLifetimeSeconds = 3600;
    /** Each token request, by grant type, in order. */
    public final List<String> grants = new CopyOnWriteArrayList<>();

    private final Map<String, String> userCodes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> approved = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final List<String> refreshTokens = new CopyOnWriteArrayList<>();

    public GoogleServer() throws Exception {
        super(https());
    }

    /** An https server with a new self-signed certificate for 127.0.0.1. */
    private static HttpsServer https() throws Exception {
        File keys = File.createTempFile("google-stand-in", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        keys.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    /** Sockets that trust this server's certificate. */
    public SSLSocketFactory clientSocketFactory() {
        return ((HttpsServer) server).getHttpsConfigurator().getSSLContext().getSocketFactory();
    }

    public void addCalendar(String id, String name) {
        calendars.put(id, name);
        events.put(id, new CopyOnWriteArrayList<>());
    }

    /** The user enters the code on the verification page and allows the access. */
    public void approve(String userCode) {
        approved.put(userCodes.get(userCode), true);
    }

    public JSONObject addEvent(String calendar, DateTime start, DateTime end, String summary, String organizer) throws Exception {
        JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString()).put("summary", summary)
                .put("start", new JSONObject().put("dateTime", start.toString()))
                .put("end", new JSONObject().put("dateTime", end.toString()))
                .put("organizer", new JSONObject().put("displayName", organizer));
        events.get(calendar).add(event);
        return event;
    }

    private static DateTime time(JSONObject time) {
        return new DateTime(time.has("dateTime") ? time.optString("dateTime") : time.optString("date"));
    }

    private JSONObject tokens(boolean withRefresh) throws Exception {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        JSONObject tokens = new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", tokenLifetimeSeconds);
        if (withRefresh) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            tokens.put("refresh_token", refresh);
        }
        return tokens;
    }

    @Override
    protected void handle(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        if (path.equals("/o/oauth2/device/code")) {
            String device = UUID.randomUUID().toString();
            String user = device.substring(0, 8).toUpperCase();
            userCodes.put(user, device);
            approved.put(device, false);
            // The device code never expires here, although expires_in says 1800 seconds. Google
            // rejects an expired device code.
            sendJson(exchange, 200, new JSONObject().put("device_code", device).put("user_code", user)
                    .put("verification_url", url() + "/device").put("expires_in", 1800).put("interval", 1));
        } else if (path.equals("/o/oauth2/token")) {
            String grant = query.get("grant_type");
            grants.add(grant);
            if ("refresh_token".equals(grant) && refreshTokens.contains(query.get("refresh_token"))) {
                sendJson(exchange, 200, tokens(false));
            } else if (!"refresh_token".equals(grant) && Boolean.TRUE.equals(approved.get(String.valueOf(query.get("code"))))) {
                approved.remove(query.get("code"));
                sendJson(exchange, 200, tokens(true));
            } else {
                // Every failed token request gets 428 authorization_pending, including an unknown
                // refresh token. Google answers a bad refresh token with invalid_grant.
                sendJson(exchange, 428, new JSONObject().put("error", "authorization_pending"));
            }
        } else {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expires = accessTokens.get(authorization.replace("Bearer ", ""));
            if (expires == null || expires < System.currentTimeMillis()) {
                sendJson(exchange, 401, new JSONObject().put("error", "invalid_token"));
            } else {
                calendar(exchange, path.replace("/calendar/v3", ""), query, body);
            }
        }
    }

    private void calendar(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");
        if (path.equals("/users/me/calendarList")) {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, String> calendar : calendars.entrySet()) {
                items.put(new JSONObject().put("id", calendar.getKey()).put("summary", calendar.getValue()));
            }
            sendJson(exchange, 200, new JSONObject().put("items", items));
        } else if (path.equals("/freeBusy")) {
            JSONObject request = new JSONObject(body);
            DateTime from = new DateTime(request.getString("timeMin"));
            DateTime to = new DateTime(request.getString("timeMax"));
            JSONObject calendarsBusy = new JSONObject();
            JSONArray items = request.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                String id = items.getJSONObject(i).getString("id");
                // Busy lists whole event objects, including ones from their start and end.
                // Google's freeBusy returns only busy periods, each with start and end timestamps.
                calendarsBusy.put(id, new JSONObject().put("busy", overlapping(id, from, to)));
            }
            sendJson(exchange, 200, new JSONObject().put("calendars", calendarsBusy));
        } else if (parts.length >= 4 && parts[1].equals("calendars") && events.containsKey(parts[2]) && parts[3].equals("events")) {
            List<JSONObject> calendar = events.get(parts[2]);
            if (parts.length == 4 && method.equals("GET")) {
                // The time range is the only filter here. Paging and ordering parameters are not
                // read, so all matches come back in one response.
                sendJson(exchange, 200, new JSONObject().put("items",
                        overlapping(parts[2], new DateTime(query.get("timeMin")), new DateTime(query.get("timeMax")))));
            } else if (parts.length == 4 && method.equals("POST")) {
                JSONObject event = new JSONObject(body).put("id", UUID.randomUUID().toString())
                        .put("organizer", new JSONObject().put("displayName", calendars.get(parts[2])).put("email", parts[2]));
                calendar.add(event);
                sendJson(exchange, 200, event);
            } else {
                JSONObject event = null;
                for (JSONObject candidate : calendar) {
                    if (candidate.optString("id").equals(parts[4])) {
                        event = candidate;
                    }
                }
                if (event == null) {
                    sendJson(exchange, 404, new JSONObject().put("error", "notFound"));
                } else if (method.equals("DELETE")) {
                    calendar.remove(event);
                    sendJson(exchange, 204, null);
                } else if (method.equals("PUT")) {
                    // The body is stored and returned exactly as sent, with no id or other server
                    // fields added. Google's update returns the full stored event.
                    calendar.set(calendar.indexOf(event), new JSONObject(body));
                    sendJson(exchange, 200, new JSONObject(body));
                } else {
                    sendJson(exchange, 200, event);
                }
            }
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "notFound"));
        }
    }

    private JSONArray overlapping(String calendar, DateTime from, DateTime to) {
        JSONArray found = new JSONArray();
        for (JSONObject event : new ArrayList<>(events.get(calendar))) {
            if (time(event.optJSONObject("start")).isBefore(to) && time(event.optJSONObject("end")).isAfter(from)) {
                found.put(event);
            }
        }
        return found;
    }
}
