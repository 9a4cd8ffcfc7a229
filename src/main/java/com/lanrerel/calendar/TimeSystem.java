package com.lanrerel.calendar;

/**
 * interface defining the interface for clocks/lookups needed by the
 * {@link TimeProtocolServer}. This interface is mainly defined to allow
 * {@link TimeProtocolServer} instances to use different sources for their
 * offering time: not only the local system calendar but also other sources of
 * time can be used.
 */
public interface TimeSystem {

    /**
     * this is the default system's clock. It simply delegates to
     * {@link System#currentTimeMillis()}.
     */
    TimeSystem SYSTEM_TIME
            = new TimeSystem() {
                // The clock TimeProtocolServer uses by default, and the one setTimeSystem(null)
                // falls back to.
                public long currentTimeMillis() {
                    return System.currentTimeMillis();
                }
            };

    /**
     * gets the current unix time in milliseconds since 1970.
     *
     * @return
     */
    long currentTimeMillis();
}
