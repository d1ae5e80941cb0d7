// Stand-in for the desktop server's API (a host program, not served by any registry).
package com.sco.tta.server.log;

import java.io.PrintWriter;

/**
 * The text of a server log event.
 */
public class JServerLogMessage {

    private final String text;

    public JServerLogMessage(String text) {
        this.text = text;
    }

    /**
     * Writes the event's text to the writer; x is not used.
     */
    public void writeLogMessage(JServerLogEvent event, Object x, PrintWriter writer) {
        writer.print(text);
        writer.flush();
    }
}
