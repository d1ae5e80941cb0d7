// Stand-in for the desktop server's API (a host program, not served by any registry).
package com.sco.tta.server.config;

/**
 * The host's settings; the log directory comes from the system property sco.logdir (default "log").
 */
public class ServerPolicy {

    private static final ServerPolicy POLICY = new ServerPolicy();

    public static ServerPolicy getServerPolicy() {
        return POLICY;
    }

    public String getLogDirectory() {
        return System.getProperty("sco.logdir", "log");
    }
}
