package com.brivovik.sipmno;

import org.linphone.core.Call;

/**
 * Interface for notification events
 * Public interface for onCall
 */

public interface VCallListener {
    /**
     * Call events from Linphone. VCallSession treats state 7 as connected and forwards every
     * event.
     */
    void onCall(Call linphoneCall, int state, String message);
}
