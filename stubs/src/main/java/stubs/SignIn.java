// Stand-in for the Entra sign-in service and Microsoft Graph's /me (a sign-in service, not
// rebuilt): HTTPS on localhost (port signin.port, default 9443; key: signin.keystore, default
// portal/target/keystore.p12, password changeit). Authorize asks for a user name; tokens are
// unsigned and name that user.
package stubs;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignIn {

    /** Codes and access tokens issued, each to the user's details. */
    private static final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
    }

    public static void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("signin.keystore", "portal/target/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = Integer.getInteger("signin.port", 9443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SignIn::handle);
        server.start();
        System.out.println("sign-in stand-in on https://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        System.out.println("sign-in stand-in: " + exchange.getRequestMethod() + " " + path + " " + params.keySet());
        if (path.endsWith("/oauth2/v2.0/authorize")) {
            authorize(exchange, path, params);
        } else if (path.endsWith("/oauth2/v2.0/token")) {
            token(exchange, path, params);
        } else if (path.endsWith("/oauth2/v2.0/logout")) {
            // Logout here redirects at once to post_logout_redirect_uri without checking it or
            // ending any sign-in session, whereas Entra signs the user out first.
            redirect(exchange, params.get("post_logout_redirect_uri"));
        } else if (path.equals("/v1.0/me")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Access tokens here never expire, though the token reply says 3600 seconds; Graph
            // rejects expired tokens with 401.
            Map<String, String> user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (user == null) {
                send(exchange, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
                return;
            }
            JsonObject me = new JsonObject();
            me.put("id", user.get("oid"));
            me.put("userPrincipalName", user.get("user"));
            me.put("displayName", user.get("user"));
            // givenName is cut from the user name before the first @, dot or space, not read from
            // the directory as Graph does.
            me.put("givenName", user.get("user").split("[@. ]")[0]);
            me.put("mobilePhone", user.get("phone"));
            me.put("city", user.get("city"));
            send(exchange, 200, "application/json", me.toJson());
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** Asks for a user name; with one, hands a code and the state back to redirect_uri as response_mode says. */
    private static void authorize(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String user = params.get("user");
        if (user == null || user.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"get\" action=\"" + path + "\">");
            params.forEach((k, v) -> page.append("<input type=\"hidden\" name=\"").append(attr(k)).append("\" value=\"").append(attr(v)).append("\">"));
            page.append("User <input name=\"user\"> City <input name=\"city\"> Phone <input name=\"phone\"> <input type=\"submit\"></form></body></html>");
            send(exchange, 200, "text/html", page.toString());
            return;
        }
        String code = UUID.randomUUID().toString();
        params.put("oid", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        params.put("tid", UUID.nameUUIDFromBytes(path.split("/")[1].getBytes(StandardCharsets.UTF_8)).toString());
        codes.put(code, params);
        if ("form_post".equals(params.get("response_mode"))) {
            send(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + attr(params.get("redirect_uri")) + "\"><input type=\"hidden\" name=\"code\" value=\"" + code
                    + "\"><input type=\"hidden\" name=\"state\" value=\"" + attr(params.get("state")) + "\"></form></body></html>");
            return;
        }
        // Entra refuses a redirect_uri that is not registered for the client_id; this stub checks
        // neither and redirects wherever it is asked.
        redirect(exchange, params.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8));
    }

    /** Redeems a code (once) for an ID token and an access token. */
    private static void token(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        // Entra also checks that redirect_uri matches the authorize request and, for confidential
        // clients, the client's credentials; this stub redeems any known code given only
        // grant_type authorization_code.
        Map<String, String> user = "authorization_code".equals(params.get("grant_type")) ? codes.remove(String.valueOf(params.get("code"))) : null;
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"unknown code\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        // The issuer here names localhost and this port, unlike Entra's, which names its own
        // sign-in host.
        claims.put("iss", "https://localhost:" + exchange.getLocalAddress().getPort() + "/" + user.get("tid") + "/v2.0");
        claims.put("aud", params.get("client_id"));
        claims.put("iat", now);
        claims.put("nbf", now);
        claims.put("exp", now + 3600);
        claims.put("ver", "2.0");
        claims.put("sub", user.get("oid"));
        claims.put("oid", user.get("oid"));
        claims.put("tid", user.get("tid"));
        claims.put("name", user.get("user"));
        claims.put("preferred_username", user.get("user"));
        claims.put("nonce", user.get("nonce"));
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, user);
        JsonObject reply = new JsonObject();
        reply.put("token_type", "Bearer");
        reply.put("scope", params.get("scope"));
        reply.put("expires_in", 3600);
        reply.put("ext_expires_in", 3600);
        reply.put("access_token", accessToken);
        reply.put("id_token", base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toJson()) + ".none");
        reply.put("client_info", base64("{\"uid\":\"" + user.get("oid") + "\",\"utid\":\"" + user.get("tid") + "\"}"));
        send(exchange, 200, "application/json", reply.toJson());
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String attr(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static Map<String, String> form(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
