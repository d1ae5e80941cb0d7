// Stand-in for the desktop server's API (a host program, not served by any registry).
package com.sco.cid.log;

import com.sco.cid.event.EventAdaptor;

/**
 * A listener that the host creates and hands every log event.
 */
public interface LogListener {

    void attachAdaptor(EventAdaptor adaptor);

    void detachAdaptor(EventAdaptor adaptor);

    void detachAllAdaptors();

    void flushLogs();

    void log(LogEvent event);
}
