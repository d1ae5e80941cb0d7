// Stand-in for the desktop server's start (a host program, not rebuilt): it does the host's part
// for a log-listener plug-in and no more.
package com.sco.tta.server;

import com.sco.cid.log.LogListener;
import com.sco.tta.server.log.JServerLogEvent;
import com.sco.tta.server.log.JServerLogMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class JServer {

    /**
     * Creates the log listener named by the first argument, hands it one event per line of standard
     * input, then gives it host.linger milliseconds (default 3000) to do its work and exits.
     */
    public static void main(String[] args) throws Exception {
        LogListener listener = (LogListener) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            listener.log(new JServerLogEvent(new JServerLogMessage(line)));
        }
        listener.flushLogs();
        Thread.sleep(Long.getLong("host.linger", 3000L));
        System.exit(0);
    }
}
