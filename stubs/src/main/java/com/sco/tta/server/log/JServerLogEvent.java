// Stand-in for the desktop server's API (a host program, not served by any registry).
package com.sco.tta.server.log;

import com.sco.cid.log.LogEvent;

/**
 * A server log event, whose message is a JServerLogMessage.
 */
public class JServerLogEvent extends LogEvent {

    public JServerLogEvent(JServerLogMessage message) {
        super(message);
    }
}
