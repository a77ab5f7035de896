/* Stand-in for the Linphone engine (no registry serves it): a SIP address, sip:user@host:port. */
package org.linphone.core;

public class Address {
    /**
     * These three cannot change here, though Linphone's Address has setters for them.
     */
    private final String displayName;
    private final String username;
    private final String host;
    private int port;
    private TransportType transport;

    Address(String displayName, String username, String host, int port) {
        this.displayName = displayName;
        this.username = username;
        this.host = host;
        this.port = port;
    }

    /** Parses sip:user@host[:port][;transport=x]; the user part is optional. */
    static Address parse(String uri) {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int params = rest.indexOf(';');
        if (params >= 0) {
            rest = rest.substring(0, params);
        }
        int at = rest.lastIndexOf('@');
        String username = at >= 0 ? rest.substring(0, at) : null;
        String hostPort = rest.substring(at + 1);
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return new Address(null, username, hostPort, 0);
        }
        return new Address(null, username, hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        return "sip:" + (username == null ? "" : username + "@") + host + (port > 0 ? ":" + port : "")
                + (transport == null ? "" : ";transport=" + transport.name().toLowerCase());
    }
}
