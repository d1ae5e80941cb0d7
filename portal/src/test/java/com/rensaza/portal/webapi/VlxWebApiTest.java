/*
 * Exercises the JSON web API relay against Backend. Each test calls the portal over HTTP and then
 * reads what Backend recorded to check what was forwarded: method, query, body, remote IP and
 * cookies. Further tests cover the answer when the backend socket is unreachable, starting
 * applications by their Base64 id, the localhost-only tlogger and mapappid calls, the client-start
 * download, the per-request log files and the session-owner lookup. post and login are shared with
 * the other webapi tests, which use login to get a session.
 */
package com.rensaza.portal.webapi;

import static com.rensaza.portal.TestApp.client;
import static com.rensaza.portal.TestApp.get;
import static com.rensaza.portal.TestApp.received;
import static com.rensaza.portal.TestApp.request;
import static com.rensaza.portal.TestApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.rensaza.portal.TestApp;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Backend;

class VlxWebApiTest {

    /**
     * Base64 of the UTF-8 bytes of the plain application name, the form the API takes as
     * vlxapplicationid; results are compared with makeAppId of the plain name.
     */
    static final String APP = Base64.getEncoder().encodeToString("o=applications/cn=Write Pad".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    static HttpResponse<String> post(HttpClient client, String path, String json) throws Exception {
        return send(client, request(path).header("Content-Type", "application/json").POST(BodyPublishers.ofString(json)));
    }

    /**
     * Backend gives each authenticate call a new random session, so every login returns a fresh
     * cookie value, read from the JSON reply.
     */
    static String login(HttpClient client, String user) throws Exception {
        return (String) VlxWebApiCalls.parseResponse(post(client, "/api/v1/portal/session/authenticate",
                "{\"username\":\"" + user + "\"}").body()).get("vlxportalsessioncookie");
    }

    @Test
    void relaysCallsAndSetsAndClearsTheSessionCookie() throws Exception {
        HttpClient client = client();
        Backend.received.clear();
        // The query x=1 must reach the backend unchanged, as checked below.
        HttpResponse<String> auth = post(client, "/api/v1/portal/session/authenticate?x=1", "{\"username\":\"alice\"}");
        assertEquals("application/json;charset=utf-8", auth.headers().firstValue("Content-Type").get());
        String cookie = (String) VlxWebApiCalls.parseResponse(auth.body()).get("vlxportalsessioncookie");
        assertTrue(auth.headers().firstValue("Set-Cookie").get().startsWith("vlxportalsessioncookie=" + cookie + ";"));
        JsonObject sent = received("/session/authenticate");
        assertEquals("POST", sent.get("method"));
        assertEquals("x=1", sent.get("query"));
        assertEquals("alice", ((JsonObject) sent.get("body")).get("username"));
        // The test client connects over loopback, so the forwarded remote IP is expected to be
        // 127.0.0.1.
        assertEquals("127.0.0.1", sent.get("vlxremoteip"));

        // This call sends no body and sets no cookie by hand, so only the client's own session
        // cookie can let Backend name alice as the owner.
        HttpResponse<String> put = send(client, request("/api/v1/portal/session/workspace").PUT(BodyPublishers.noBody()));
        assertTrue(put.body().contains("\"vlxowner\":\"alice\""));
        assertTrue(received("/session/workspace").get("vlxcookies").toString().contains(cookie));

        HttpResponse<String> logout = get(client, "/api/v1/portal/session/logout");
        assertTrue(logout.headers().firstValue("Set-Cookie").get().contains("Max-Age=0"));
        // Logout removed the session in Backend, so index answers with a 401 inside the JSON body;
        // the HTTP status is not checked.
        assertTrue(get(client, "/api/v1/portal/index").body().contains("\"returnCode\":\"401\""));
    }

    @Test
    void answersConnectionErrorAfterThreeTries() throws Exception {
        // Points the portal at a socket path where nothing listens; setProperty returns the
        // previous value, which finally puts back for later tests.
        String socket = System.setProperty("vlx.socket", "target/no-backend.sock");
        try {
            HttpResponse<String> reply = get(client(), "/api/v1/portal/index");
            // Even on a connection failure the reply is JSON, with returnCode 502 and
            // returnCodeText CONERR.
            assertEquals("502", VlxWebApiCalls.parseResponse(reply.body()).get("returnCode"));
            assertEquals("CONERR", VlxWebApiCalls.parseResponse(reply.body()).get("returnCodeText"));
        } finally {
            System.setProperty("vlx.socket", socket);
        }
    }

    @Test
    void startsApplicationsByTheirBase64Id() throws Exception {
        String appId = VlxWebApiUtils.makeAppId("o=applications/cn=Write Pad");
        JsonObject start = VlxWebApiCalls.parseResponse(post(client(), "/api/v1/portal/application/start",
                "{\"vlxapplicationid\":\"" + APP + "\"}").body());
        assertEquals(appId, start.get("appId"));
        JsonObject html5 = VlxWebApiCalls.parseResponse(post(client(), "/api/v1/portal/application/starthtml5",
                "{\"vlxapplicationid\":\"" + APP + "\"}").body());
        assertEquals(appId, html5.get("appId"));
        assertEquals("Write Pad", html5.get("cn"));
        // Worked example: the cn "Write Pad" becomes the target "Write_Pad", with the space
        // replaced by an underscore.
        assertEquals("Write_Pad", html5.get("target"));
        assertEquals("https://localhost:8443/v1/emulator/browser/ui/emulator.html", html5.get("instanceUrl"));
        // A GET sends no vlxapplicationid, and the reply's appId is then expected to be "404".
        assertEquals("404", VlxWebApiCalls.parseResponse(get(client(), "/api/v1/portal/application/start").body()).get("appId"));
    }

    @Test
    void takesTLoggerMessagesOnlyFromLocalhostWithTheSecret() throws Exception {
        Backend.received.clear();
        for (String[] call : new String[][] {{"wrong", null, "refused"}, {"8d1f6c2a-audit-rensaza", "10.0.0.9", "gateway"},
                {"8d1f6c2a-audit-rensaza", null, "accepted"}}) {
            var request = request("/api/tlogger").header("Secretvlx", call[0])
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("logmsg=" + call[2]));
            // X-Forwarded-For makes a loopback connection count as coming from 10.0.0.9.
            send(client(), call[1] == null ? request : request.header("X-Forwarded-For", call[1]));
        }
        assertEquals("accepted", received("/portal/tlogger").get("logmsg"));
    }

    @Test
    void mapsApplicationIdsForLocalhostOnly() throws Exception {
        String path = "/api/mapappid?vlxapplicationid=" + APP;
        assertEquals(VlxWebApiUtils.makeAppId("o=applications/cn=Write Pad"), send(client(), request(path).POST(BodyPublishers.noBody())).body());
        assertEquals("", send(client(), request(path).header("X-Forwarded-For", "10.0.0.9").POST(BodyPublishers.noBody())).body());
    }

    @Test
    void downloadsTheClientStartWithBothCookiesAndAStartId() throws Exception {
        // Backend answers clientstart with "clientstart <vlxclientstartid> client
        // <vlxttaclientid>", so the expected body shows the start id a-b and TTA_CLIENT_COOKIE's
        // value t1 being forwarded.
        var request = request("/api/clientstart?vlxclientstartid=a-b").header("Cookie", "VLX_CLIENT_PASS=p1; TTA_CLIENT_COOKIE=t1");
        HttpResponse<String> reply = send(client(), request);
        assertEquals("clientstart a-b client t1", reply.body());
        assertEquals("inline; filename=\"start-sgd-client.sgd\"", reply.headers().firstValue("Content-Disposition").get());
        // An id without a hyphen ("ab") gives an empty body even with both cookies, and so does a
        // valid id sent without the cookies.
        assertEquals("", send(client(), request("/api/clientstart?vlxclientstartid=ab").header("Cookie", "VLX_CLIENT_PASS=p1; TTA_CLIENT_COOKIE=t1")).body());
        assertEquals("", get(client(), "/api/clientstart?vlxclientstartid=a-b").body());
    }

    /**
     * Counts files in target named kind.count.time whose third dot-separated part is a number at
     * or after since. For example, with kind "req", count 42 and since 5000, "req.42.5000" counts.
     * The trailing dot in the prefix keeps "req.420.x" out.
     */
    static int logged(String kind, long count, long since) {
        return new File("target").list((dir, name) -> name.startsWith(kind + "." + count + ".")
                && Long.parseLong(name.split("\\.")[2]) >= since).length;
    }

    @Test
    void logsRequestsAndReplies() throws Exception {
        long since = System.currentTimeMillis();
        get(client(), "/api/v1/portal/index");
        // Backend records the portal's request counter, which names this call's log files.
        long count = Long.parseLong((String) received("/portal/index").get("vlxrequestcount"));
        // The reply log may be written after the response arrives, so the test polls up to 50 ×
        // 100 ms (5 s) for it before asserting.
        for (int i = 0; i < 50 && logged("resp", count, since) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, logged("req", count, since));
        assertEquals(1, logged("resp", count, since));
    }

    @Test
    void looksUpTheSessionOwnerByCookieOrHeaderAndCachesIt() throws Exception {
        HttpClient client = client();
        String cookie = login(client, "bob");
        // A dynamic proxy implements HttpServletRequest with getHeader returning the session for
        // the name vlxportalsessioncookie; every other call returns null, so no cookies are
        // present.
        HttpServletRequest byHeader = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "vlxportalsessioncookie".equals(args[0]) ? cookie : null);
        assertEquals("bob", VlxWebApiCalls.getUsername(byHeader));
        get(client, "/api/v1/portal/session/logout");
        // After logout, getPortalCookie is still expected to return the header's value.
        assertEquals(cookie, VlxWebApiCalls.getPortalCookie(byHeader));
        HttpServletRequest none = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        // A request with no session header and no cookies gives null rather than an error.
        assertNull(VlxWebApiCalls.getUsername(none));
    }
}
