/*
 * Checks that the portal lookup keeps a result only after a call with a token whose result has
 * flag "true". It also checks that the portal logger's level is FINE once a portal is kept, and
 * that reset clears the kept portal.
 */
package com.rensaza.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class VlxPortalTest {

    static final String PORTAL = "http://localhost:8090/gate/portal";

    @Test
    void keepsAnAcceptedPortalAndTakesItsLogLevel() throws Exception {
        TestApp.start();
        // Clears any portal that earlier tests left in this shared static state.
        VlxPortal.resetPortal();
        assertEquals("false", VlxPortal.getPortal(PORTAL, "").get("flag"));
        assertNull(VlxPortal.getPortal());
        assertEquals("true", VlxPortal.getPortal(PORTAL, "token").get("flag"));
        assertEquals("true", VlxPortal.getPortal().get("flag"));
        assertEquals(Level.FINE, VlxPortal.getLogger().getLevel());
        VlxPortal.resetPortal();
        assertNull(VlxPortal.getPortal());
    }
}
