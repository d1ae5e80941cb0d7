/*
 * Drives the client-certificate challenge at /ccc against Backend. Backend's
 * session/authenticatecc makes a challenge on the first call for a session and compares
 * OSGD_CHALLENGE_COOKIE with it on the next. The first test expects the portal to redirect back to
 * /ccc while setting that cookie, then redirect to ?from=ccc and clear the cookie with Max-Age=0.
 * The second expects error redirects named by the failing step, and no further redirect once the
 * error is in the query.
 */
package com.rensaza.portal.webapi;

import static com.rensaza.portal.TestApp.client;
import static com.rensaza.portal.TestApp.get;
import static com.rensaza.portal.TestApp.request;
import static com.rensaza.portal.TestApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensaza.portal.TestApp;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VlxClientCertChallengeTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    @Test
    void answersTheBackendsChallengeThroughItsCookie() throws Exception {
        HttpClient client = client();
        // login gives this client a session for carol, without which the challenge step fails (see
        // the next test).
        VlxWebApiTest.login(client, "carol");
        HttpResponse<String> first = get(client, "/ccc");
        assertEquals("https://localhost:8443/rensaza/ccc", location(first));
        assertTrue(first.headers().firstValue("Set-Cookie").get().startsWith("OSGD_CHALLENGE_COOKIE="));
        HttpResponse<String> answered = get(client, "/ccc");
        assertEquals("https://localhost:8443/rensaza/ccc?from=ccc", location(answered));
        assertTrue(answered.headers().firstValue("Set-Cookie").get().contains("Max-Age=0"));
        assertEquals(200, get(client, "/ccc?from=ccc").statusCode());
    }

    @Test
    void redirectsBackendErrorsByStep() throws Exception {
        // A new client has no session, so the first backend call fails and the redirect names the
        // step "firstcall".
        assertEquals("https://localhost:8443/rensaza/ccc?error=firstcall", location(get(client(), "/ccc")));
        HttpClient client = client();
        String session = VlxWebApiTest.login(client, "dave");
        get(client, "/ccc");
        // The previous get left a challenge pending for dave's session. A fresh client sends the
        // session by hand with a wrong answer, so Backend's comparison fails and it replies 403.
        HttpResponse<String> wrong = send(client(), request("/ccc").header("Cookie",
                "vlxportalsessioncookie=" + session + "; OSGD_CHALLENGE_COOKIE=guess"));
        assertEquals("https://localhost:8443/rensaza/ccc?error=challenge", location(wrong));
        // With error=challenge already in the query, the portal is expected to answer without
        // another Location header.
        assertEquals(null, location(get(client(), "/ccc?error=challenge")));
    }
}
