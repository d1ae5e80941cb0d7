// Stand-in for the desktop server's API (a host program, not served by any registry).
package com.sco.cid.event;

/**
 * An adaptor that the host attaches to its log listeners.
 */
public interface EventAdaptor {
}
