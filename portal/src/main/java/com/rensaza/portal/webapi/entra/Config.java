/*
 * Reads authentication.properties once, when the class initializes, into public static settings.
 * Each setting is taken from props during that same initialization.
 */
package com.rensaza.portal.webapi.entra;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Sign-in settings, read from authentication.properties on the class path.
 */
public class Config {

    static final Logger logger = Logger.getLogger(Config.class.getName());
    /**
     * Declared above the settings because static fields initialize in order; placed below them,
     * props would still be null when they read it.
     */
    private static final Properties props = load();

    /** The sign-in service's authority, ending in "/". */
    public static String AUTHORITY = props.getProperty("aad.authority");
    public static String CLIENT_ID = props.getProperty("aad.clientId");
    public static String SECRET = props.getProperty("aad.secret");
    /** Space-separated scopes asked for at sign-in. */
    public static String SCOPES = props.getProperty("aad.scopes", "User.Read");
    public static String REDIRECT_URI = props.getProperty("aad.redirectURI");
    public static String POST_LOGOUT_REDIRECT_URI = props.getProperty("aad.postLogoutRedirectURI");
    public static String GRAPH_ROOT = props.getProperty("graph.root");
    public static String DEVEL = props.getProperty("app.devel");
    public static String HOME_PAGE = props.getProperty("app.homePage");
    public static String SIGN_IN_ENDPOINT = props.getProperty("app.signInEndpoint");

    private static Properties load() {
        Properties properties = new Properties();
        // A missing resource gives a null stream, and load then throws NullPointerException.
        // Either failure is only logged, so a missing file leaves every setting null except
        // SCOPES, which keeps its default.
        try (InputStream in = Config.class.getClassLoader().getResourceAsStream("authentication.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            logger.severe("load authentication properties failed: " + e);
        }
        return properties;
    }
}
