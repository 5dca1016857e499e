// Stand-in for the Microsoft identity platform's token endpoint and the Microsoft Graph calls
// that the app makes. It keeps mailboxes, their events and the sent mail in memory and answers
// from them. Sign-in in a browser is not served: signIn() gives the code that the login page's
// redirect would carry.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer extends StubServer {
    /** Display name of each mailbox address. */
    public final Map<String, String> mailboxes = new ConcurrentHashMap<>();
    /** The events of each mailbox. */
    public final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    /** Each sent message, with the sender under "from". */
    public final List<JSONObject> sentMail = new CopyOnWriteArrayList<>();
    /** The app that may use client credentials. */
    public String appId = "app-id";
    public String appSecret = "app-secret";
    /** Seconds that an access token lives. */
    public long tokenLifetimeSeconds = 3600;
    /** Each calendar view asked for, as "start/end", in order. */
    public final List<String> calendarViews = new CopyOnWriteArrayList<>();
    /** Each token request, by grant type, in order. */
    public final List<String> grants = new CopyOnWriteArrayList<>();

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public GraphServer() throws IOException {
        super();
    }

    public void addMailbox(String address, String displayName) {
        mailboxes.put(address, displayName);
        events.put(address, new CopyOnWriteArrayList<>());
    }

    /** The user's sign-in on the login page: the code its redirect carries. */
    public String signIn(String address) {
        String code = UUID.randomUUID().toString();
        codes.put(code, address);
        return code;
    }

    public JSONObject addEvent(String address, DateTime start, DateTime end, String subject, String organizer) throws Exception {
        JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString()).put("subject", subject)
                .put("start", time(start)).put("end", time(end)).put("isAllDay", false).put("isCancelled", false)
                .put("organizer", new JSONObject().put("emailAddress", new JSONObject().put("name", organizer)));
        events.get(address).add(event);
        return event;
    }

    private static JSONObject time(DateTime time) throws Exception {
        return new JSONObject().put("dateTime", time.toDateTime(DateTimeZone.UTC).toString()).put("timeZone", "UTC");
    }

    private static DateTime time(JSONObject time) throws Exception {
        return new DateTime(time.getString("dateTime"), DateTimeZone.forID(time.optString("timeZone", "UTC")));
    }

    private JSONObject tokens(String user) throws Exception {
        // Joda's clock: the real time, or the device's that the tests set
        long expires = DateTimeUtils.currentTimeMillis() / 1000 + tokenLifetimeSeconds;
        String payload = new JSONObject().put("exp", expires).put("sub", String.valueOf(user)).toString();
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The access token is an unsigned JWT (alg none) carrying only exp and sub, and the server
        // just looks it up in accessTokens; the Microsoft identity platform issues signed tokens
        // with many more claims.
        String access = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, String.valueOf(user));
        refreshTokens.put(refresh, String.valueOf(user));
        // A refresh token is returned for every grant here, client credentials included, where the
        // identity platform gives none for that grant.
        return new JSONObject().put("token_type", "Bearer").put("expires_in", tokenLifetimeSeconds)
                .put("access_token", access).put("refresh_token", refresh);
    }

    @Override
    protected void handle(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.endsWith("/oauth2/v2.0/token")) {
            token(exchange, parameters(body));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : accessTokens.get(authorization.replace("Bearer ", ""));
        if (user == null) {
            sendJson(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken")));
            return;
        }
        String[] parts = path.split("/");
        if (path.equals("/v1.0/me/sendMail") && method.equals("POST")) {
            if (!mailboxes.containsKey(user)) {
                sendJson(exchange, 400, new JSONObject().put("error", "No signed-in mailbox"));
                return;
            }
            // Sent mail is only recorded here: nothing reaches a recipient's mailbox or the
            // sender's Sent Items, as it does in Graph.
            sentMail.add(new JSONObject(body).getJSONObject("message").put("from", user));
            sendJson(exchange, 202, null);
        } else if (parts.length >= 4 && parts[1].equals("v1.0") && parts[2].equals("users") && mailboxes.containsKey(parts[3])) {
            mailbox(exchange, method, parts, body);
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "ErrorItemNotFound")));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String grant = form.get("grant_type");
        grants.add(grant);
        String user = null;
        if ("authorization_code".equals(grant)) {
            user = codes.remove(String.valueOf(form.get("code")));
        } else if ("refresh_token".equals(grant)) {
            user = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        } else if ("client_credentials".equals(grant) && appId.equals(form.get("client_id")) && appSecret.equals(form.get("client_secret"))) {
            user = "app";
        }
        if (user == null) {
            sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant"));
        } else {
            sendJson(exchange, 200, tokens(user));
        }
    }

    private void mailbox(HttpExchange exchange, String method, String[] parts, String body) throws Exception {
        String address = parts[3];
        List<JSONObject> mailbox = events.get(address);
        if (parts.length == 4) {
            sendJson(exchange, 200, new JSONObject().put("displayName", mailboxes.get(address))
                    .put("mail", address).put("userPrincipalName", address));
        } else if (parts[4].equalsIgnoreCase("calendarview")) {
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            // A missing startdatetime or enddatetime becomes the current time, as Joda reads null
            // as now, where Graph rejects a calendar view without both.
            DateTime from = new DateTime(query.get("startdatetime"));
            DateTime to = new DateTime(query.get("enddatetime"));
            calendarViews.add(from + "/" + to);
            JSONArray value = new JSONArray();
            for (JSONObject event : mailbox) {
                if (time(event.getJSONObject("start")).isBefore(to) && time(event.getJSONObject("end")).isAfter(from)) {
                    value.put(event);
                }
            }
            sendJson(exchange, 200, new JSONObject().put("value", value));
        } else if (parts.length == 5 && method.equals("POST")) {
            JSONObject event = new JSONObject(body).put("id", UUID.randomUUID().toString()).put("isCancelled", false)
                    .put("organizer", new JSONObject().put("emailAddress",
                            new JSONObject().put("name", mailboxes.get(address)).put("address", address)));
            mailbox.add(event);
            sendJson(exchange, 201, event);
        } else {
            JSONObject event = find(mailbox, parts[5]);
            if (event == null) {
                sendJson(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "ErrorItemNotFound")));
            } else if (method.equals("DELETE")) {
                mailbox.remove(event);
                sendJson(exchange, 204, null);
            } else {
                JSONObject changes = new JSONObject(body);
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    event.put(key, changes.get(key));
                }
                sendJson(exchange, 200, event);
            }
        }
    }

    private static JSONObject find(List<JSONObject> mailbox, String id) {
        for (JSONObject event : new ArrayList<>(mailbox)) {
            if (event.optString("id").equals(id)) {
                return event;
            }
        }
        return null;
    }
}
