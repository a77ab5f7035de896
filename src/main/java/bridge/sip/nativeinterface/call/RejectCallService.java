/*
 * Starts the headless JS task "AndroidRejectCallOnNotificationBar" with a snapshot of the SIP
 * manager's current call, which the JS side receives as a map. The start intent's extras are never
 * read. The call data comes only from the current call session at the moment the config is built.
 */
package bridge.sip.nativeinterface.call;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;

import javax.annotation.Nullable;

public class RejectCallService extends HeadlessJsTaskService {
    @Override
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // Session and call are used without null checks, so a current session holding a current
        // call must exist when this service starts.
        VCallSession vCallSession = SipManager.getManager().getCurrentCallSession();
        Bundle bundle = new Bundle();
        VCall vCall = vCallSession.getCurrentCall();
        bundle.putString("callId", vCall.getCallId());
        bundle.putString("remoteNumber", vCall.getRemoteNumber());
        bundle.putString("callerId", vCall.getCallerId());
        bundle.putBoolean("isAppCall", vCall.isAppCall());
        bundle.putBoolean("isIncomingCall", vCall.isIncomingCall());
        bundle.putBoolean("isCallAnswered", vCall.isCallAnswered());
        bundle.putBoolean("isVideoCall", vCall.isVideoCall());
        bundle.putBoolean("isValidCall", vCall.isValidCall());
        // Timestamp, call type and start time are stored as doubles, which is how the JS map
        // carries numbers.
        bundle.putDouble("timeStamp", vCall.getTimestamp());
        bundle.putDouble("callType", vCall.getCallType());
        bundle.putDouble("callStartAt", vCall.callStartAt());

        return new HeadlessJsTaskConfig(
                "AndroidRejectCallOnNotificationBar",
                Arguments.fromBundle(bundle),
                5000, // timeout for the task
                true // whether the task is allowed in foreground
        );
    }
}
