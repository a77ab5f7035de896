/*
 * Turns SIP status broadcasts into calls on a SipStatusListener. Only broadcasts that have an
 * action and whose status-update extra is 0 or absent are handled, as registration updates. The
 * registration state then picks failure, success, keep-alive or other handling.
 */
package bridge.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;

public class SipStatusReceiver extends BroadcastReceiver implements SipVariables {
    /**
     * Must be set through setListener before a registration broadcast arrives, because onReceive
     * calls it without a null check.
     */
    private SipStatusListener listener;

    public void setListener(SipStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        SipLog.method(this, "onReceive :: Sip");

        if (intent.getAction() != null) {

            // 0: registration action
            if (intent.getIntExtra("com.brivovik.mno.sipStatusUpdate", 0) == 0) {

                // A missing state extra reads as -1 and takes the final branch unless a SipManager
                // constant equals -1.
                int state = intent.getIntExtra("sipRegistrationStatus", -1);
                SipLog.message("Received broadcast :: into SIP_REGISTER_ACTION :: " + state);

                if (state == SipManager.REGISTRATION_FAILED) {
                    listener.onRegistrationFailed(intent.getBooleanExtra("reloadSwitchInfo", false), intent.getBooleanExtra("token", false));
                } else if (state == SipManager.REGISTRATION_SUCCESS) {
                    listener.onRegistrationSuccess();
                } else if (state == SipManager.KEEP_ALIVE_PROCESS) {
                    SipLog.error("It comes from Keep alive receiver... Going to start the sip service");
                    listener.startSipService();
                } else {

                    SipLog.message("SipHandler receiver :: I don't do anything now. just want to sleep for sometime... :)");

                    // Other states stop the service only when the broadcast carries stopSipService
                    // set to true.
                    if (intent.getBooleanExtra("stopSipService", false)) {
                        listener.stopSipService();
                    }
                }
            }


        }
    }
}
