// Stand-in for the local backend service and VLXService (servers that can't be had here). It
// answers Native's Unix domain socket (path: system property vlx.socket, default
// /tmp/rensaza-backend.sock) and VLXService's HTTP calls on localhost (port: vlx.service.port,
// default 8090), computing each answer from the request, and prints what it receives.
package stubs;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Backend {

    /** Every request received, socket and HTTP alike, oldest first. */
    public static final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> challenges = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts both servers on their own threads. */
    public static void start() throws IOException {
        Path path = Path.of(System.getProperty("vlx.socket", "/tmp/rensaza-backend.sock"));
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread socketThread = new Thread(() -> serve(server), "backend-socket");
        socketThread.setDaemon(true);
        socketThread.start();

        int port = Integer.getInteger("vlx.service.port", 8090);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/gate/", Backend::serviceCall);
        http.start();
        System.out.println("backend on " + path + ", VLXService on http://localhost:" + port);
    }

    private static void serve(ServerSocketChannel server) {
        while (true) {
            try (SocketChannel channel = server.accept()) {
                String request = new String(Channels.newInputStream(channel).readAllBytes(), StandardCharsets.UTF_8);
                String reply = answer((JsonObject) Jsoner.deserialize(request)).toJson();
                channel.write(StandardCharsets.UTF_8.encode(reply));
            } catch (Exception e) {
                System.out.println("backend: " + e);
            }
        }
    }

    private static void record(JsonObject request) {
        System.out.println("backend received: " + request.toJson());
        received.add(request);
    }

    /** Answers one socket request by its uri. */
    static JsonObject answer(JsonObject request) {
        record(request);
        String uri = (String) request.get("uri");
        String op = uri.substring(uri.indexOf("/v1/portal/") + "/v1/portal/".length());
        JsonObject body = request.get("body") instanceof JsonObject ? (JsonObject) request.get("body") : new JsonObject();
        JsonObject header = (JsonObject) request.get("header");
        String cookies = header == null ? null : (String) header.get("cookie");
        String session = header == null ? null : (String) header.get("vlxportalsessioncookie");
        if (session == null) {
            session = cookie(cookies, "vlxportalsessioncookie");
        }
        String owner = session == null ? null : sessions.get(session);
        JsonObject reply = new JsonObject();
        switch (op) {
            case "session/authenticate":
                String user = request.get("vlxremoteuser") != null ? (String) request.get("vlxremoteuser") : (String) body.get("username");
                if (user == null || user.isEmpty()) {
                    return error("401", "no user");
                }
                session = UUID.randomUUID().toString();
                sessions.put(session, user);
                return session(reply, session, user);
            case "index":
            case "session/workspace":
            case "end2end/create":
            case "resource/login":
            case "session/reload":
            case "user/owner":
                return owner == null ? error("401", "unknown session") : session(reply, session, owner);
            case "session/logout":
                sessions.remove(session == null ? "" : session);
                break;
            case "tlogger":
            case "transit/upload/done":
                break;
            case "clientstart":
                reply.put("codefragment", "clientstart " + request.get("vlxclientstartid") + " client " + request.get("vlxttaclientid"));
                break;
            case "application/start":
            case "application/starthtml5":
                reply.putAll(body);
                break;
            case "session/authenticatecc":
                if (owner == null) {
                    return error("401", "unknown session");
                }
                String pending = challenges.remove(session);
                if (pending == null) {
                    pending = UUID.randomUUID().toString();
                    challenges.put(session, pending);
                    reply.put("challenge", pending);
                } else if (!pending.equals(cookie(cookies, "OSGD_CHALLENGE_COOKIE"))) {
                    return error("403", "challenge not answered");
                }
                break;
            default:
                return error("404", "unknown uri " + uri);
        }
        reply.put("returnCode", "0");
        return reply;
    }

    private static JsonObject session(JsonObject reply, String session, String owner) {
        reply.put("returnCode", "0");
        reply.put("vlxportalsessioncookie", session);
        reply.put("vlxowner", owner);
        return reply;
    }

    private static JsonObject error(String code, String text) {
        JsonObject reply = new JsonObject();
        reply.put("returnCode", code);
        reply.put("returnText", text);
        return reply;
    }

    private static String cookie(String cookies, String name) {
        if (cookies != null) {
            for (String pair : cookies.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    /** VLXService: /gate/tusloaded records an upload; /gate/portal answers a token with the portal's settings. */
    private static void serviceCall(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonObject request = (JsonObject) Jsoner.deserialize(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            request.put("uri", exchange.getRequestURI().getPath());
            record(request);
            if ("/gate/portal".equals(exchange.getRequestURI().getPath())) {
                String token = (String) request.get("token");
                reply.put("flag", token != null && !token.isEmpty() ? "true" : "false");
                reply.put("VLX_LOG_LEVEL", System.getProperty("vlx.loglevel", "FINE"));
            } else {
                reply.put("returnCode", "0");
                reply.put("id", request.get("id"));
            }
        } catch (Exception e) {
            reply = error("400", e.toString());
        }
        byte[] bytes = reply.toJson().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
