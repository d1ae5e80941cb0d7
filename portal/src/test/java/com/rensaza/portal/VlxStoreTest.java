/*
 * Runs each upload store's finish step against the running app and checks what the backend
 * receives. The webapi store posts to the transit upload path, sending the upload's session cookie
 * or a fixed default in the header. The upload store reports to the gate. The finish helper clears
 * the backend queue first, so only that upload's report is matched.
 */
package com.rensaza.portal;

import static com.rensaza.portal.TestApp.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.cliftonlabs.json_simple.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tus.servlet.upload.FileInfo;
import org.tus.servlet.upload.Store;

import stubs.Backend;

class VlxStoreTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    static JsonObject finish(Store store, String id, String session) throws Exception {
        FileInfo fi = new FileInfo();
        fi.id = id;
        // Fixed values that assertFields checks; entityLength arrives as the string "42".
        fi.entityLength = 42;
        fi.suggestedFilename = "report.pdf";
        fi.username = "alice";
        fi.decodedMetadata.put("filetype", "application/pdf");
        if (session != null) {
            // Set only when a session is given; the second case of the first test covers the
            // missing one.
            fi.decodedMetadata.put("vlxportalsessioncookie", session);
        }
        // Drops requests left from earlier calls, so received matches this upload's report.
        Backend.received.clear();
        store.create(fi);
        store.finish(id);
        // finish must also drop the stored info of the upload.
        assertNull(store.getFileInfo(id));
        // The upload store reports to /gate/tusloaded, and the webapi store to
        // /transit/upload/done.
        return received(store instanceof com.rensaza.portal.upload.VlxStore ? "/gate/tusloaded" : "/transit/upload/done");
    }

    static void assertFields(JsonObject sent, String id) {
        assertEquals(id, sent.get("id"));
        assertEquals("42", sent.get("entityLength"));
        assertEquals("report.pdf", sent.get("suggestedFilename"));
        assertEquals("alice", sent.get("username"));
        assertEquals("application/pdf", ((JsonObject) sent.get("metadata")).get("filetype"));
    }

    @Test
    void reportsFinishedUploadsToTheBackendAsTheSession() throws Exception {
        JsonObject sent = finish(new com.rensaza.portal.webapi.VlxStore(), "up1", "s-1");
        assertEquals("POST", sent.get("method"));
        assertEquals("s-1", ((JsonObject) sent.get("header")).get("vlxportalsessioncookie"));
        assertFields((JsonObject) sent.get("body"), "up1");
        sent = finish(new com.rensaza.portal.webapi.VlxStore(), "up2", null);
        // With no session in the metadata, the header carries a fixed value instead.
        assertEquals("vlxwebapifront", ((JsonObject) sent.get("header")).get("vlxportalsessioncookie"));
    }

    @Test
    void reportsFinishedUploadsToVlxService() throws Exception {
        assertFields(finish(new com.rensaza.portal.upload.VlxStore(), "up3", null), "up3");
    }
}
