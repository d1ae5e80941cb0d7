/*
 * Runs the portal's Entra sign-in against SignIn and Backend. signIn follows the portal's redirect
 * to SignIn's authorize endpoint with a user and city added, then follows the redirects back to
 * where the portal sends the signed-in user. The tests check the following: that endpoint forwards
 * the sign-in call with vlxremoteuser set to that user; sign-out goes to the provider's logout; a
 * forged state ends on the error page with escaped details; and the status, claims and Graph pages
 * open only while Config.DEVEL is "true".
 */
package com.rensaza.portal.webapi.entra;

import static com.rensaza.portal.TestApp.client;
import static com.rensaza.portal.TestApp.get;
import static com.rensaza.portal.TestApp.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.rensaza.portal.TestApp;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Backend;

class VlxEntraServletTest {

    static final String ENTRA = "https://localhost:8443/rensaza/entra";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    static String location(HttpClient client, String path) throws Exception {
        return get(client, path).headers().firstValue("Location").get();
    }

    /** Signs in at the sign-in stand-in and returns where the app sends the user then. */
    static String signIn(HttpClient client, String user) throws Exception {
        String authority = location(client, "/entra/auth/sign_in");
        assertTrue(authority.startsWith("https://localhost:9443/rensaza/oauth2/v2.0/authorize?"));
        // With user given, SignIn skips its form and redirects with a code to the portal's
        // redirect endpoint. That endpoint's Location is where the portal sends the user
        // afterwards; city=Oslo is kept with the code for the Graph test.
        return location(client, location(client, authority + "&user=" + user + "&city=Oslo"));
    }

    @Test
    void signsInAndForwardsTheSignInEndpointAsThatUser() throws Exception {
        HttpClient client = client();
        String endpoint = signIn(client, "erin");
        assertEquals(ENTRA + "/v1/portal/session/authenticate", endpoint);
        Backend.received.clear();
        assertTrue(get(client, endpoint).headers().firstValue("Set-Cookie").get().startsWith("vlxportalsessioncookie="));
        JsonObject sent = received("/session/authenticate");
        assertEquals("erin", sent.get("vlxremoteuser"));
        assertEquals("/rensaza/entra/v1/portal/session/authenticate", sent.get("vlxauthpath"));
        assertTrue(location(client, "/entra/auth/sign_out").startsWith("https://localhost:9443/rensaza/oauth2/v2.0/logout?"));
        // After sign-out the API path is expected to send the user to the UI login instead of
        // serving the call.
        assertEquals("https://localhost:8443/ui4/login", location(client, "/entra/v1/portal/index"));
    }

    @Test
    void endsABadAnswerOnTheErrorPage() throws Exception {
        HttpClient client = client();
        location(client, "/entra/auth/sign_in");
        // "forged" is not the state the portal issued on sign_in, so the answer ends on the error
        // page with details=AuthException.
        assertEquals(ENTRA + "/auth/auth_error_details?details=AuthException", location(client, "/entra/auth/redirect?code=x&state=forged"));
        // The details value decodes to x<b>, which must come back HTML-escaped inside the page.
        assertTrue(get(client, "/entra/auth/auth_error_details?details=x%3Cb%3E").body().contains("<p>x&lt;b&gt;</p>"));
    }

    @Test
    void showsStatusClaimsAndGraphUserInDevelOnly() throws Exception {
        HttpClient client = client();
        signIn(client, "frank");
        // With DEVEL off, the claims page redirects to the UI login even for a signed-in user.
        assertEquals("https://localhost:8443/ui4/login", location(client, "/entra/auth/token_details"));
        // Config.DEVEL is a static field read by the running portal, so finally resets it for
        // other tests.
        Config.DEVEL = "true";
        try {
            assertTrue(get(client, "/entra/auth/").body().contains("Signed in as frank"));
            assertTrue(get(client, "/entra/auth/token_details").body().contains("<tr><th>preferred_username</th><td>frank</td></tr>"));
            String graph = get(client, "/entra/auth/call_graph").body();
            assertTrue(graph.contains("<tr><th>Display Name</th><td>frank</td></tr>"), graph);
            // Oslo is the city given at authorize; SignIn stores it with the code and returns it
            // from /v1.0/me.
            assertTrue(graph.contains("<tr><th>City</th><td>Oslo</td></tr>"));
        } finally {
            Config.DEVEL = "false";
        }
    }
}
