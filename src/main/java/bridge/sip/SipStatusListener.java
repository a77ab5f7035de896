/*
 * Callbacks for SIP registration outcomes and SIP service start or stop requests.
 */
package bridge.sip;

public interface SipStatusListener {
    void onRegistrationFailed(boolean reloadSwitchInfo, boolean token);
    void onRegistrationSuccess();

    void stopSipService();
    void startSipService();
}
