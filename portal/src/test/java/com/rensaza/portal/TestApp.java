/*
 * Starts, at most once per JVM, the backend and sign-in servers and a Jetty server. Jetty runs the
 * web app from src/main/webapp at /rensaza, using the HTTPS settings of jetty/jetty-https.xml. The
 * other methods build and send requests to it and wait for what the backend received. start is
 * synchronized and checks server first, so tests may call it in any order; nothing here stops the
 * servers.
 */
package com.rensaza.portal;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

import stubs.Backend;
import stubs.SignIn;

/**
 * The web app as jetty:run serves it (jetty/jetty-https.xml and src/main/webapp), beside the
 * backend and sign-in stand-ins; started once for all tests.
 */
public class TestApp {

    public static final String URL = "https://localhost:8443/rensaza";
    private static Server server = null;

    public static synchronized void start() throws Exception {
        if (server == null) {
            Backend.start();
            // Set before SignIn.start, so that it is in place when the sign-in server starts.
            System.setProperty("signin.keystore", "target/keystore.p12");
            SignIn.start();
            server = new Server();
            new XmlConfiguration(Resource.newResource("jetty/jetty-https.xml")).configure(server);
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/rensaza");
            // With parent-first loading, classes on the test class path are used by the web app as
            // well, so static state the tests touch is shared with it.
            webapp.setParentLoaderPriority(true);
            // Enables JSP support in the web app.
            webapp.addServletContainerInitializer(new JettyJasperInitializer());
            server.setHandler(webapp);
            server.start();
        }
    }

    /** A client that keeps its cookies and follows no redirect. */
    public static HttpClient client() {
        // Each call makes a new cookie store, so separate clients act as separate users.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    public static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(path.startsWith("https:") ? path : URL + path));
    }

    public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return send(client, request(path));
    }

    /** The next request the backend receives whose uri ends so; fails after five seconds without. */
    public static JsonObject received(String uriEnd) throws InterruptedException {
        while (true) {
            // Requests with other uris are taken off the queue and dropped. Each wait is up to
            // five seconds, so the total can run longer while other requests keep arriving.
            JsonObject request = Backend.received.poll(5, TimeUnit.SECONDS);
            assertNotNull(request, "backend received no " + uriEnd);
            if (((String) request.get("uri")).endsWith(uriEnd)) {
                return request;
            }
        }
    }
}
