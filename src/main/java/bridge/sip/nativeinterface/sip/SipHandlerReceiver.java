/*
 * Reacts to the SIP status-update broadcasts. Registration results are passed to the manager's
 * listener. A failed registration restarts SIP through SipHandler when the app is in the
 * foreground, and unregisters this receiver when it is not. An incoming call either opens
 * CallActivity directly or is handed to JS through SIPModule callbacks, and a second incoming call
 * becomes a missed-call notification. When the last call ends, both call notifications are
 * cleared, and in the background SIP is stopped a second later.
 */
package bridge.sip.nativeinterface.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import bridge.sip.SIPModule;
import bridge.sip.nativeinterface.call.CallActivity;
import bridge.sip.nativeinterface.call.IncomingCallOnNotificationBarService;
import bridge.sip.nativeinterface.utils.VimoAppHelper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;
import com.vimolive.vimo.MainApplication;

/**
 * Handles "com.brivovik.mno.sipStatusUpdate" broadcasts. The int extra of the same name selects the
 * branch: 0 registration, 1 call state, 2 hang-up from the ongoing-call notification.
 */
public class SipHandlerReceiver extends BroadcastReceiver implements SipVariables {
    /**
     * Copies the current call into a JS map and passes it to the callback SIPModule holds for
     * notification-bar incoming calls. The session must have a current call, and that callback
     * must already be set.
     */
    public void showCallOnNotificationBar(VCallSession vCallSession) {
        SipLog.message("showCallOnNotificationBar");
        Intent startServiceIntent = new Intent(MainApplication.getAppContext(), IncomingCallOnNotificationBarService.class);
        WritableMap callInfo = Arguments.createMap();
        VCall vCall = vCallSession.getCurrentCall();
        callInfo.putString("callId", vCall.getCallId());
        callInfo.putString("remoteNumber", vCall.getRemoteNumber());
        callInfo.putString("callerId", vCall.getCallerId());
        callInfo.putBoolean("isAppCall", vCall.isAppCall());
        callInfo.putBoolean("isIncomingCall", vCall.isIncomingCall());
        callInfo.putBoolean("isCallAnswered", vCall.isCallAnswered());
        callInfo.putBoolean("isVideoCall", vCall.isVideoCall());
        callInfo.putBoolean("isValidCall", vCall.isValidCall());
        callInfo.putDouble("timeStamp", vCall.getTimestamp());
        callInfo.putDouble("callType", vCall.getCallType());
        callInfo.putDouble("callStartAt", vCall.callStartAt());
        SIPModule.showNotificationBarIncomingCallCallback.invoke(callInfo);
    }

    /**
     * Rebuilds the call map from the secondCall bundle. A key missing from the bundle becomes
     * null, false or 0.0, which is what the Bundle getters return.
     */
    public void showMissedCallNotification(Bundle b) {
        WritableMap callInfo = Arguments.createMap();
        callInfo.putString("callId", b.getString("callId"));
        callInfo.putString("remoteNumber", b.getString("remoteNumber"));
        callInfo.putString("callerId", b.getString("callerId"));
        callInfo.putBoolean("isAppCall", b.getBoolean("isAppCall"));
        callInfo.putBoolean("isIncomingCall", b.getBoolean("isIncomingCall"));
        callInfo.putBoolean("isCallAnswered", b.getBoolean("isCallAnswered"));
        callInfo.putBoolean("isVideoCall", b.getBoolean("isVideoCall"));
        callInfo.putBoolean("isValidCall", b.getBoolean("isValidCall"));
        callInfo.putDouble("timeStamp", b.getDouble("timeStamp"));
        callInfo.putDouble("callType", b.getDouble("callType"));
        callInfo.putDouble("callStartAt", b.getDouble("callStartAt"));
        SIPModule.showMissedCallNotificationCallback.invoke(callInfo);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, so an intent without it is handled as a registration update.
        SipLog.message("Received broadcast SipHandlerReceiver " + intent.getIntExtra("com.brivovik.mno.sipStatusUpdate", 0));
        // An intent with no action is ignored entirely.
        if (intent.getAction() != null) {
            switch (intent.getIntExtra("com.brivovik.mno.sipStatusUpdate", 0)) {
                case 0: // registration action
                    // A missing registration status reads as -1.
                    int status = intent.getIntExtra("sipRegistrationStatus", -1);
                    SipLog.message("Received broadcast :: into SIP_REGISTER_ACTION :: " + status);
                    switch (status) {
                        case SipManager.REGISTRATION_SUCCESS:
                            if (SipManager.getManager().getSipListener() != null) {
                                SipManager.getManager().getSipListener().sipRegistrationState(status, "");
                            }
                            break;
                        case SipManager.REGISTRATION_FAILED:
                            if (SipManager.getManager().getSipListener() != null) {
                                SipManager.getManager().getSipListener().sipRegistrationState(status, "");
                            }
                            // In the foreground a failure calls startSip without a promise. Its
                            // failed-registration check then re-enables the network if one is
                            // available.
                            if (VimoAppHelper.isAppInForeground()) {
                                SipHandler.getInstance().startSip(null);
                            } else {
                                SipLog.message("Receiver  SipHandler :: app is in background. Not going to start the sip service");
                                // In the background this receiver is unregistered, so later status
                                // broadcasts go unhandled until startSip registers a new one.
                                SipHandler.getInstance().removeBroadcast();
                            }
                            break;
                        // A keep-alive status restarts SIP. startSip returns early if registration
                        // is already under way or done.
                        case SipManager.KEEP_ALIVE_PROCESS:
                            SipLog.message("It comes from Keep alive receiver... Going to start the sip service");
                            SipHandler.getInstance().startSip(null);
                            break;
                        default:
                            SipLog.message("SipHandler receiver :: I don't do anything now. just want to sleep for sometime... :)");
                            // Other statuses do nothing unless stopSipService is set, in which
                            // case the receiver is unregistered.
                            if (intent.getBooleanExtra("stopSipService", false)) {
                                SipHandler.getInstance().removeBroadcast();
                            }
                    }
                    break;
                case 1: // call action
                    // The session is read before the state switch. It may be null, which the
                    // received-call branch checks for.
                    VCallSession vCallSession = SipManager.getManager().getCurrentCallSession();
                    int sipCurrentCallState = intent.getIntExtra("sipCurrentCallStatus", 0);
                    SipLog.message("Received broadcast :: into SIP_CALL_ACTION :: State :: " + sipCurrentCallState);
                    switch (sipCurrentCallState) {
                        case SipManager.SipCallReceived:
                            if (vCallSession != null) {
                                SipLog.message("vcall session :: " + vCallSession.getCurrentCall());
                                // A secondCall bundle means another call arrived during an
                                // existing one. That call is shown only as missed, and the method
                                // returns without opening the call screen.
                                Bundle b = intent.getBundleExtra("secondCall");
                                if (b != null) {
                                    SipLog.message("2nd call");
                                    SipLog.message(" showMissedCallNotificaiton being called");
                                    showMissedCallNotification(b);
                                    return;
                                }

                                SipLog.message("Receieved broadcast :: Calling OnGoingCallActivity :: SIP_CALL_ACTION");
                                // The call screen opens directly below Android Q (except on one
                                // manufacturer), when the app is in the foreground, or below
                                // Lollipop. Otherwise, for example on Android Q with the app in
                                // the background, the JS callback shows the call in the
                                // notification bar.
                                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                        && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
                                        || VimoAppHelper.isAppInForeground()
                                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    SipLog.message("Notifcation for Intent");
                                    Intent activity = new Intent();
                                    activity.setClass(MainApplication.getAppContext(), CallActivity.class);
                                    activity.setAction(CallActivity.class.getName());
                                    // NEW_TASK is required because the activity is started from
                                    // the application context rather than from an activity.
                                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MainApplication.getAppContext().startActivity(activity);
                                } else {
                                    SipLog.message("Receieved broadcast :: Opening notification Intent SDK_INT:" + Build.VERSION.SDK_INT + " isruningforeground: " + VimoAppHelper.isAppInForeground() + " manu: " + Build.MANUFACTURER);
                                    showCallOnNotificationBar(vCallSession);
                                }
                            }
                            break;
                        // Cleanup runs only once no call remains active.
                        case SipManager.SipCallError:
                        case SipManager.SipCallEnd:
                        case SipManager.SipCallReleased:
                            // Both notifications are cleared together. With two calls, ending one
                            // leaves them in place.
                            if (!SipManager.getManager().anyActiveCall()) {
                                SipLog.message("Receieved broadcast :: SIP_CALL_ACTION :: Cancel OnCall Notification");
                                NotificationManager.getInstance().cancelOnCallNotification();
                                NotificationManager.getInstance().cancelIncomingCallNotification();
                                // In the foreground SIP stays up after the call, and only in the
                                // background is it stopped.
                                if (!VimoAppHelper.isAppInForeground()) {
                                    SipLog.message("Receiver  SipHandler :: app is in background. SipCallEnd / SipCallError / SipCallReleased");
                                    SipLog.message("Receiver  SipHandler :: Need to stop sip after a second if it is running.");
                                    // After one second on the main looper the status is checked
                                    // again. Sip is stopped only if registration still stands at
                                    // that point.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any other status, such as a registration still in
                                            // progress, leaves SIP running.
                                            if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_SUCCESS) {
                                                SipManager.stopSipService();
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    // from on call notification
                    if (SipManager.getManager().getCurrentCallSession() != null) {
                        SipManager.getManager().getCurrentCallSession().terminateAllCalls();
                    }
                    break;
            }
        }
    }
}
