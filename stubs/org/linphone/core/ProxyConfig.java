/* Stand-in for the Linphone engine (no registry serves it): one account at the switch, registered by the core. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProxyConfig {
    final Map<String, String> customHeaders = new LinkedHashMap<>();
    Address identityAddress;
    String serverAddr;
    int expires;
    boolean registerEnabled;
    /** A REGISTER is due on the core's next iterate. */
    boolean registerPending = true;
    RegistrationState state = RegistrationState.None;

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    /** The outbound proxy; the stand-in sends everything to the server address. */
    public void setRoute(String route) {
    }

    public void setCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    public String getDomain() {
        return identityAddress == null ? null : identityAddress.getDomain();
    }

    /**
     * Empty; Linphone requires edit before changes, committed at done.
     */
    public void edit() {
    }

    /** Ends an edit: the changed account registers again. */
    public void done() {
        registerPending = true;
    }
}
