/*
 * Tests the logger's posting and its log files against a local HTTPS endpoint, and checks the
 * settings it falls back to. The endpoint queues each post's secret header and form body. It must
 * be running before the logger is built, so that the startup post is caught. The log directory
 * property is set first so that the files land under target/log. The defaults test loads the
 * logger class through a loader that hides the properties resource. Its toString must then show
 * the built-in url and the MD5 of the built-in secret.
 */
package com.miravo.osgd.audit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sco.cid.log.LogEvent;
import com.sco.tta.server.log.JServerLogEvent;
import com.sco.tta.server.log.JServerLogMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class TLoggerTest {

    /** An HTTPS endpoint at the test's tlogger url that keeps each post's secret and body. */
    static BlockingQueue<String[]> receivePosts() throws Exception {
        // The keystore file must exist under target before the test runs, or opening it throws;
        // one password opens both the store and its key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("target/keystore.p12"), "changeit".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the endpoint presents its certificate and asks for none
        // from the client. Null trust managers and a null random source take the platform
        // defaults.
        ssl.init(factory.getKeyManagers(), null, null);
        // Host, port and context path must match the url the logger is configured with, which the
        // check on HttpLogger.log below confirms; a backlog of 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 18443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        server.createContext("/rensaza/api/tlogger", exchange -> {
            // Each post becomes a pair: the first Secretvlx header value, or null without one,
            // then the body decoded in the platform charset.
            posts.add(new String[] {exchange.getRequestHeaders().getFirst("Secretvlx"), new String(exchange.getRequestBody().readAllBytes())});
            // Status 200 with length -1 means the reply has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // No stop call follows, so the endpoint stays up after the test returns.
        server.start();
        return posts;
    }

    @Test
    void writesAndPostsEachEventWithoutShowingTheSecret() throws Exception {
        BlockingQueue<String[]> posts = receivePosts();
        Files.createDirectories(Path.of("target/log"));
        // Set before the logger is built, because the files read below are expected under
        // target/log.
        System.setProperty("sco.logdir", "target/log");
        TLogger logger = new TLogger();
        // The next two polls expect the startup post and then the server message, so this plain
        // event must not be posted between them.
        logger.log(new LogEvent("an event of another kind"));
        logger.log(new JServerLogEvent(new JServerLogMessage("alice signed in")));
        // The body is form-encoded, so spaces arrive as '+'. Each poll waits up to five seconds
        // because the posts arrive on another thread.
        assertArrayEquals(new String[] {"test-secret", "logmsg=LogConsumer+started"}, posts.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {"test-secret", "logmsg=alice+signed+in"}, posts.poll(5, TimeUnit.SECONDS));
        String httpLog = Files.readString(Path.of("target/log/HttpLogger.log"));
        // The url is logged as a map entry on its own line; the secret's plain value may appear in
        // neither file, and only its MD5 appears in TLogger.log.
        assertTrue(httpLog.contains("{url=https://localhost:18443/rensaza/api/tlogger}\n"));
        assertTrue(httpLog.endsWith("alice signed in\n"));
        String tLog = Files.readString(Path.of("target/log/TLogger.log"));
        assertTrue(tLog.contains("logSecret=" + md5("test-secret")));
        assertFalse((httpLog + tLog).contains("test-secret"));
    }

    @Test
    void keepsTheDefaultsWithoutProperties() throws Exception {
        // The code locations of the logger and of the server log classes. With a null parent,
        // these classes are defined again by this loader, so their static settings are read
        // afresh.
        URL[] classes = {HttpLogger.class.getProtectionDomain().getCodeSource().getLocation(),
                JServerLogEvent.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader withoutProperties = new URLClassLoader(classes, null) {
            @Override
            public URL getResource(String name) {
                // Only the properties resource is hidden, so the logger must fall back to its
                // built-in url and secret.
                return "tlogger.properties".equals(name) ? null : super.getResource(name);
            }
        }) {
            String logger = withoutProperties.loadClass(HttpLogger.class.getName()).getConstructor().newInstance().toString();
            assertTrue(logger.contains("logUrl=https://localhost/rensaza/tlogger, logSecret=" + md5("1234") + ","), logger);
        }
    }

    /**
     * Lower-case hex MD5 of the text's bytes in the platform charset. Signum 1 makes BigInteger
     * read the digest as positive, and %032x restores the leading zeros that BigInteger drops.
     */
    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    @Test
    void fallsBackToTheTempDirectory() {
        System.setProperty("sco.logdir", "target/no/such/dir");
        // A log directory that does not exist makes BaseLogger place its file directly in
        // java.io.tmpdir.
        assertEquals(System.getProperty("java.io.tmpdir"), new BaseLogger("FallbackTest").logFile.getParent());
    }
}
