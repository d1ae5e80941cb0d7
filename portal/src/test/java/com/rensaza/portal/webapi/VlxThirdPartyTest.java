/*
 * Checks the Basic-authenticated third-party route. A partner's sign-in call is forwarded to the
 * backend with vlxremoteuser set to the Basic user name and vlxauthpath set to the full request
 * path, and the reply sets the session cookie. Any other path with the same credentials is
 * redirected to the UI login with from=basic, and a call without credentials gets 401.
 */
package com.rensaza.portal.webapi;

import static com.rensaza.portal.TestApp.client;
import static com.rensaza.portal.TestApp.get;
import static com.rensaza.portal.TestApp.received;
import static com.rensaza.portal.TestApp.request;
import static com.rensaza.portal.TestApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.rensaza.portal.TestApp;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Backend;

class VlxThirdPartyTest {

    /**
     * Base64 of "user:password", as the Basic scheme requires; the tests expect the portal to
     * accept this pair.
     */
    static final String PARTNER = "Basic " + Base64.getEncoder().encodeToString("partner:partner-secret".getBytes());

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void forwardsAllowedPathsAsTheRealmUser() throws Exception {
        // Backend.received collects every call from every test, so clearing it first leaves only
        // this test's records to look up.
        Backend.received.clear();
        HttpResponse<String> reply = send(client(), request("/thirdparty/v1/portal/session/authenticate").header("Authorization", PARTNER));
        assertTrue(reply.headers().firstValue("Set-Cookie").get().startsWith("vlxportalsessioncookie="));
        JsonObject sent = received("/session/authenticate");
        // Backend takes vlxremoteuser before any username in the body, so the new session belongs
        // to "partner".
        assertEquals("partner", sent.get("vlxremoteuser"));
        assertEquals("/rensaza/thirdparty/v1/portal/session/authenticate", sent.get("vlxauthpath"));
    }

    @Test
    void redirectsOtherPathsAndRefusesStrangers() throws Exception {
        HttpResponse<String> other = send(client(), request("/thirdparty/v1/portal/session/logout").header("Authorization", PARTNER));
        // Every part of the query after from=basic is empty.
        assertEquals("https://localhost:8443/ui4/login?from=basic&to=&detach=", other.headers().firstValue("Location").get());
        assertEquals(401, get(client(), "/thirdparty/v1/portal/index").statusCode());
    }
}
