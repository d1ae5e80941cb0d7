// Stand-in for the desktop server's API (a host program, not served by any registry).
package com.sco.cid.log;

/**
 * An event that the host hands to its log listeners.
 */
public class LogEvent {

    private final Object message;

    public LogEvent(Object message) {
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
