/*
 * Checks the admin guard in two ways. Over HTTP, a fresh client asking for an admin page is
 * redirected to vlx.check.html, which refers to vlx.guard.jsp, and that page's reply sets
 * RENSAZA_FILTER; the same client then gets 404 rather than the redirect. Directly, it plants an
 * entry in the private scache map by reflection and expects get to reject that old id while
 * accepting one just added.
 */
package com.rensaza.portal.admin;

import static com.rensaza.portal.TestApp.client;
import static com.rensaza.portal.TestApp.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensaza.portal.TestApp;

import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VlxAdminGuardTest {

    @Test
    void letsInOnlyBrowsersWithAGuardPageCookie() throws Exception {
        TestApp.start();
        HttpClient client = client();
        assertEquals("https://localhost:8443/rensaza/vlx.check.html", get(client, "/admin/users").headers().firstValue("Location").get());
        assertTrue(get(client, "/vlx.check.html").body().contains("vlx.guard.jsp"));
        assertTrue(get(client, "/vlx.guard.jsp").headers().firstValue("Set-Cookie").get().startsWith("RENSAZA_FILTER="));
        // The client is the one that received RENSAZA_FILTER above, so this 404 instead of the
        // redirect is what shows the guard let it through.
        assertEquals(404, get(client, "/admin/users").statusCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    void forgetsIdsAfterADay() throws Exception {
        VlxAdminGuard guard = new VlxAdminGuard();
        Field scache = VlxAdminGuard.class.getDeclaredField("scache");
        scache.setAccessible(true);
        ((Map<Object, Object>) scache.get(guard)).put("old", new Date(System.currentTimeMillis() - 86400000L - 1000L));
        guard.add("new");
        assertFalse(guard.get("old"));
        assertTrue(guard.get("new"));
    }
}
