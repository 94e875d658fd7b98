// Stand-in for the FIWARE context broker: a small NGSI v1 server that keeps entities in memory.
// Start it with the port to listen on. It takes POST /v1/updateContext, where APPEND adds or
// replaces attributes by name, and answers GET /v1/contextEntities/{id}.
package fiware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContextBroker {
    /* Attributes by name, of each entity by type and id */
    private static final Map<List<String>, JSONObject> entities = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/v1/updateContext", ContextBroker::updateContext);
        server.createContext("/v1/contextEntities/", ContextBroker::contextEntity);
        server.start();
        System.out.println("Context broker stand-in listening on port " + args[0]);
    }

    private static synchronized void updateContext(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray responses = new JSONArray();
        // Neither updateAction nor isPattern is ever read, so every request adds or replaces
        // attributes as APPEND does. The real broker acts on the given action, and a DELETE there
        // removes attributes.
        for (Object o : request.getJSONArray("contextElements")) {
            JSONObject element = (JSONObject) o;
            JSONObject attributes = entities.computeIfAbsent(
                    List.of(element.getString("type"), element.getString("id")), k -> new JSONObject());
            for (Object a : element.getJSONArray("attributes")) {
                attributes.put(((JSONObject) a).getString("name"), a);
            }
            responses.put(new JSONObject().put("contextElement", element).put("statusCode", status(200, "OK")));
        }
        reply(exchange, 200, new JSONObject().put("contextResponses", responses));
    }

    private static synchronized void contextEntity(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/v1/contextEntities/".length());
        for (Map.Entry<List<String>, JSONObject> entity : entities.entrySet()) {
            if (entity.getKey().get(1).equals(id)) {
                JSONArray attributes = new JSONArray();
                entity.getValue().keySet().forEach(name -> attributes.put(entity.getValue().get(name)));
                JSONObject element = new JSONObject().put("type", entity.getKey().get(0)).put("isPattern", "false")
                        .put("id", id).put("attributes", attributes);
                reply(exchange, 200, new JSONObject().put("contextElement", element).put("statusCode", status(200, "OK")));
                return;
            }
        }
        reply(exchange, 404, new JSONObject().put("statusCode", status(404, "No context element found")));
    }

    private static JSONObject status(int code, String reasonPhrase) {
        return new JSONObject().put("code", String.valueOf(code)).put("reasonPhrase", reasonPhrase);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
