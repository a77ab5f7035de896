/* Stand-in for the Linphone engine (no registry serves it): the record of an ended call. */
package org.linphone.core;

/**
 * Offers only toStr; Linphone's CallLog has getters too.
 */
public class CallLog {
    private final boolean incoming;
    private final String remote;
    private final Call.State endState;

    CallLog(boolean incoming, String remote, Call.State endState) {
        this.incoming = incoming;
        this.remote = remote;
        this.endState = endState;
    }

    public String toStr() {
        return (incoming ? "Incoming call from " : "Outgoing call to ") + remote + ", ended in " + endState;
    }
}
