/* Stand-in for the Linphone engine (no registry serves it): the direction of a media stream. */
package org.linphone.core;

public enum MediaDirection {
    /**
     * Linphone also has Invalid.
     */
    SendRecv, SendOnly, RecvOnly, Inactive
}
