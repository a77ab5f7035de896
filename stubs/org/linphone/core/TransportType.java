/* Stand-in for the Linphone engine (no registry serves it): the SIP transport of an address. */
package org.linphone.core;

public enum TransportType {
    /**
     * Linphone also has Dtls.
     */
    Udp, Tcp, Tls
}
