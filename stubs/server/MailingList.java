/*
 * Stands in for the mailing-list service's API that SubscribeRunnable posts to
 * (POST .../lists/{list id}/members/ with basic auth and a JSON member {email_address, status,
 * merge_fields}): a new address is added and the member is answered with status "subscribed";
 * an address already on the list gets 400 {"status":400,"title":"Member Exists"}; a wrong
 * user or API key gets 401, another list 404, a body that is not a member or an address that is
 * not name@domain.tld 400 "Invalid Resource".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MailingList implements HttpHandler {

    private final String credentials;
    private final String listId;
    private final Map<String, JSONObject> members = new ConcurrentHashMap<>();

    public MailingList(String user, String apiKey, String listId) {
        this.credentials = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
        this.listId = listId;
    }

    /** The member stored for this address, or null. */
    public JSONObject member(String email) {
        return members.get(email.toLowerCase(Locale.ROOT));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        try {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "API Key Invalid");
            } else if (!exchange.getRequestURI().getPath().equals("/3.0/lists/" + listId + "/members/")) {
                error(exchange, 404, "Resource Not Found");
            } else {
                JSONObject member = new JSONObject(body);
                String email = member.getString("email_address").toLowerCase(Locale.ROOT);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    error(exchange, 400, "Invalid Resource");
                } else if (members.putIfAbsent(email, member) != null) {
                    error(exchange, 400, "Member Exists");
                } else {
                    Web.answer(exchange, 200, "application/json", member.toString());
                }
            }
        } catch (JSONException e) {
            error(exchange, 400, "Invalid Resource");
        }
    }

    private static void error(HttpExchange exchange, int status, String title) throws IOException {
        Web.answer(exchange, status, "application/problem+json",
                "{\"status\":" + status + ",\"title\":\"" + title + "\"}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
