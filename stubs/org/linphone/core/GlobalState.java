/* Stand-in for the Linphone engine (no registry serves it): the core's life state. */
package org.linphone.core;

public enum GlobalState {
    /**
     * Linphone adds Startup, Shutdown, Configuring.
     */
    On, Off
}
