// Stands in for the web app's server, which this project does not have: the events stream and the
// call endpoints that the app and the other party's page use, in plain JDK, kept in memory.
// Start it with: java stubs/WebAppServer.java PORT TOKEN=USERID:NAME ...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAppServer {
    private static final Pattern SESSION = Pattern.compile("dadpuy_session=([^;\\s]+)");
    private static final Pattern CALL_ACTION = Pattern.compile("/api/v1/calls/([^/]+)/(accept|decline|end)");
    private static final Map<String, String> STATUS = Map.of("accept", "accepted", "decline", "declined", "end", "ended");

    /** Session token: {userId, name}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** Call id: its fields callerId, calleeId, callerName, caseTitle, callType and status. */
    private final Map<String, Map<String, String>> calls = new ConcurrentHashMap<>();
    /** Open event streams: {userId, the exchange}. */
    private final List<Object[]> streams = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextCallId = new AtomicInteger(1);
    private final HttpServer server;
    /** Each request handled, as "METHOD PATH STATUS". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Set when started on its own: each request is printed. */
    private static boolean verbose;

    public WebAppServer(int port, String... sessionSpecs) throws IOException {
        for (String spec : sessionSpecs) {
            String[] tokenUser = spec.split("=", 2);
            sessions.put(tokenUser[0], tokenUser[1].split(":", 2));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/v1/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":\"bad request\"}");
            }
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode();
            requests.add(request);
            if (verbose) System.out.println(request);
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] specs = java.util.Arrays.copyOfRange(args, 1, args.length);
        verbose = true;
        new WebAppServer(Integer.parseInt(args[0]), specs);
        System.out.println("web app server on http://127.0.0.1:" + args[0] + " for " + String.join(" ", specs));
    }

    public int port() { return server.getAddress().getPort(); }

    /** A call's status: ringing, accepted, declined or ended; null for no such call. */
    public String status(String callId) {
        Map<String, String> call = calls.get(callId);
        return call == null ? null : call.get("status");
    }

    public void stop() {
        for (Object[] stream : streams) ((HttpExchange) stream[1]).close();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher token = SESSION.matcher(cookie == null ? "" : cookie);
        String[] user = token.find() ? sessions.get(token.group(1)) : null;
        if (user == null) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        Matcher action = CALL_ACTION.matcher(path);
        if ("GET".equals(method) && "/api/v1/events/stream".equals(path)) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            Object[] stream = {user[0], exchange};
            streams.add(stream);
            write(stream, "connected", "{\"userId\":" + quote(user[0]) + "}");
        } else if ("POST".equals(method) && "/api/v1/calls".equals(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> call = new ConcurrentHashMap<>();
            call.put("id", "call-" + nextCallId.getAndIncrement());
            call.put("callerId", user[0]);
            call.put("callerName", user[1]);
            for (String field : new String[]{"calleeId", "callType", "caseTitle"}) {
                Matcher value = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                if (!value.find()) throw new IllegalArgumentException(field);
                call.put(field, value.group(1));
            }
            call.put("status", "ringing");
            calls.put(call.get("id"), call);
            broadcast(call, "incoming_call");
            reply(exchange, 201, callSession(call));
        } else if ("POST".equals(method) && action.matches()) {
            // A page sends its own origin; a request from any other origin is refused.
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            if (!("http://" + exchange.getRequestHeaders().getFirst("Host")).equals(origin)) {
                reply(exchange, 403, "{\"error\":\"origin\"}");
                return;
            }
            Map<String, String> call = calls.get(action.group(1));
            if (call == null) {
                reply(exchange, 404, "{\"error\":\"no such call\"}");
                return;
            }
            call.put("status", STATUS.get(action.group(2)));
            broadcast(call, "call_" + call.get("status"));
            reply(exchange, 200, callSession(call));
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void broadcast(Map<String, String> call, String event) {
        String json = callSession(call);
        send(call.get("callerId"), event, json);
        if (!call.get("calleeId").equals(call.get("callerId"))) send(call.get("calleeId"), event, json);
    }

    private void send(String userId, String event, String json) {
        for (Object[] stream : streams) {
            if (userId.equals(stream[0])) write(stream, event, json);
        }
    }

    private void write(Object[] stream, String event, String json) {
        HttpExchange exchange = (HttpExchange) stream[1];
        try {
            // Two threads may send to one stream at once: each event goes out whole.
            synchronized (exchange) {
                OutputStream out = exchange.getResponseBody();
                out.write(("event: " + event + "\ndata: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException closed) {
            streams.remove(stream);
            exchange.close();
        }
    }

    private static String callSession(Map<String, String> call) {
        StringBuilder json = new StringBuilder("{\"callSession\":{");
        for (String field : new String[]{"id", "callerId", "calleeId", "callerName", "caseTitle", "callType", "status"}) {
            if (json.charAt(json.length() - 1) != '{') json.append(',');
            json.append(quote(field)).append(':').append(quote(call.get(field)));
        }
        return json.append("}}").toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
