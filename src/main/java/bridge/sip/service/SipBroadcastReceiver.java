/*
 * Reacts to the SIP status broadcasts that SipHandler registers it for, with the status-update
 * extra choosing the path: 1 for call events, 0 for registration events and 2 for the disconnect
 * action of the ongoing-call notification. Call events open the call screen, hand call details to
 * JavaScript through SIPModule callbacks, or clear notifications and stop SIP once the last call
 * ends in the background. Registration events notify the SipManager listener, and stop, restart or
 * unregister through SipHandler.
 */
package bridge.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import bridge.sip.SIPModule;
import bridge.sip.helper.ActivityHelper;
import bridge.sip.nativeinterface.call.CallActivity;
import bridge.sip.nativeinterface.call.CallHeadlessTaskService;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;
import com.vimolive.vimo.MainApplication;

public class SipBroadcastReceiver extends BroadcastReceiver implements SipVariables {
    /**
     * Copies the current call's fields into a map and passes it to JavaScript through SIPModule's
     * static callback, which must be set before this runs. Numbers travel as doubles because
     * WritableMap has no long type.
     */
    public void showCallNotificationBar(VCallSession vcallSession) {
        SipLog.message("showCallOnNotificationBar");
        Context applicationContext = MainApplication.getAppContext();
        Intent myIntent = new Intent(applicationContext, CallHeadlessTaskService.class);

        WritableMap currentCallInfo = Arguments.createMap();
        // Assumes the session holds a current call; its fields are read without a null check.
        VCall currentCall = vcallSession.getCurrentCall();
        currentCallInfo.putString("callId", currentCall.getCallId());
        currentCallInfo.putString("remoteNumber", currentCall.getRemoteNumber());
        currentCallInfo.putString("callerId", currentCall.getCallerId());
        currentCallInfo.putBoolean("isAppCall", currentCall.isAppCall());
        currentCallInfo.putBoolean("isIncomingCall", currentCall.isIncomingCall());
        currentCallInfo.putBoolean("isCallAnswered", currentCall.isCallAnswered());
        currentCallInfo.putBoolean("isVideoCall", currentCall.isVideoCall());
        currentCallInfo.putBoolean("isValidCall", currentCall.isValidCall());
        currentCallInfo.putDouble("timeStamp", currentCall.getTimestamp());
        currentCallInfo.putDouble("callType", currentCall.getCallType());
        currentCallInfo.putDouble("callStartAt", currentCall.callStartAt());
        SIPModule.showNotificationBarIncomingCallCallback.invoke(currentCallInfo);
    }

    /**
     * Builds the same map shape as showCallNotificationBar, but from the second-call bundle.
     * Absent keys give null strings, false and 0.0 by Bundle's defaults, and the result goes to
     * SIPModule's missed-call callback.
     */
    public void showMissedCallNotification(Bundle bundle) {
        WritableMap currentCallInfo = Arguments.createMap();
        currentCallInfo.putString("callId", bundle.getString("callId"));
        currentCallInfo.putString("remoteNumber", bundle.getString("remoteNumber"));
        currentCallInfo.putString("callerId", bundle.getString("callerId"));
        currentCallInfo.putBoolean("isAppCall", bundle.getBoolean("isAppCall"));
        currentCallInfo.putBoolean("isIncomingCall", bundle.getBoolean("isIncomingCall"));
        currentCallInfo.putBoolean("isCallAnswered", bundle.getBoolean("isCallAnswered"));
        currentCallInfo.putBoolean("isVideoCall", bundle.getBoolean("isVideoCall"));
        currentCallInfo.putBoolean("isValidCall", bundle.getBoolean("isValidCall"));
        currentCallInfo.putDouble("timeStamp", bundle.getDouble("timeStamp"));
        currentCallInfo.putDouble("callType", bundle.getDouble("callType"));
        currentCallInfo.putDouble("callStartAt", bundle.getDouble("callStartAt"));
        SIPModule.showMissedCallNotificationCallback.invoke(currentCallInfo);
    }
    /**
     * Handling Sip broadcast receiver. Mainly signal received and improper network senario
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        SipLog.message("Received broadcast SipHandlerReceiver " + intent.getIntExtra("com.brivovik.mno.sipStatusUpdate", 0));

        if (intent.getAction() != null) {

            // A missing extra reads as 0, so a broadcast with an action but no status is handled
            // as a registration event.
            int sipStatus = intent.getIntExtra("com.brivovik.mno.sipStatusUpdate", 0);
            switch (sipStatus) {
                case 1: // call action


                    VCallSession vcallSession = SipManager.getManager().getCurrentCallSession();
                    int state = intent.getIntExtra("sipCurrentCallStatus", 0);
                    SipLog.message("Received broadcast :: into SIP_CALL_ACTION :: State :: " + state);
                    if (state == SipManager.SipCallReceived) {
                        // With no current session the received call is ignored.
                        if (vcallSession != null) {

                            SipLog.message("vcall session :: " + vcallSession.getCurrentCall());
                            // A secondCall bundle is reported as a missed call instead of opening
                            // the call screen.
                            Bundle bundle = intent.getBundleExtra("secondCall");
                            if (bundle != null) {
                                SipLog.message("2nd call");
                                SipLog.message(" showMissedCallNotificaiton being called");

                                showMissedCallNotification(bundle);
                            } else {
                                SipLog.message("Receieved broadcast :: Calling OnGoingCallActivity :: SIP_CALL_ACTION");

                                int sdkVersion = Build.VERSION.SDK_INT;
                                // CallActivity is started directly in three cases: below Android Q
                                // on any manufacturer except the one named in the check, below
                                // Lollipop on any device, or whenever the app is in the
                                // foreground. Otherwise the call goes to the notification-bar
                                // callback. For example, a device from that manufacturer on API 28
                                // takes the notification path in the background but opens
                                // CallActivity in the foreground.
                                if ((sdkVersion < Build.VERSION_CODES.Q && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) || ActivityHelper.isAppInForeground() || sdkVersion < Build.VERSION_CODES.LOLLIPOP) {

                                    SipLog.message("Notifcation for Intent");

                                    Intent callActivityIntent = new Intent();
                                    callActivityIntent.setClass(MainApplication.getAppContext(), CallActivity.class);
                                    callActivityIntent.setAction(CallActivity.class.getName());
                                    // NEW_TASK is required because the activity is started from
                                    // the application context rather than from an activity.
                                    callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    MainApplication.getAppContext().startActivity(callActivityIntent);
                                } else {

                                    SipLog.message("Receieved broadcast :: Opening notification Intent SDK_INT:" + sdkVersion + " isruningforeground: " + ActivityHelper.isAppInForeground() + " manu: " + Build.MANUFACTURER);
                                    showCallNotificationBar(vcallSession);
                                }
                            }


                        }
                    } else if (state == SipManager.SipCallEnd || state == SipManager.SipCallError || state == SipManager.SipCallReleased) {
                        // While another call is still active, the notifications are kept.
                        if (SipManager.getManager().anyActiveCall()) { // 2 calls
                            // do nothing
                        } else {
                            SipLog.message("Receieved broadcast :: SIP_CALL_ACTION :: Cancel OnCall Notification");
                            NotificationHelper.getInstance().cancelOnCall();
                            NotificationHelper.getInstance().cancelIncomingCall();
                            // In the foreground SIP keeps running after the last call; only a
                            // background app schedules the stop.
                            if (!ActivityHelper.isAppInForeground()) {
                                SipLog.message("Receiver  SipHandler :: app is in background. SipCallEnd / SipCallError / SipCallReleased");
                                SipLog.message("Receiver  SipHandler :: Need to stop sip after a second if it is running.");
                                // Runs on the main looper after 1000 ms. SIP is stopped only if
                                // registration still stands at that moment.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked when the delay ends, so SIP is stopped only
                                        // while still registered and not if registration has
                                        // meanwhile failed or been reset.
                                        if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_SUCCESS) {
                                            SipManager.stopSipService();
                                        }
                                    }

                                }, 1000);              // 1000 milliseconds
                            }
                        }
                    }

                    break;
                case 0: // registration action
                    int registrationState = intent.getIntExtra("sipRegistrationStatus", -1);
                    SipLog.message("Received broadcast :: into SIP_REGISTER_ACTION :: " + registrationState);

                    // Failure: the listener is told first. In the background, this receiver is
                    // unregistered and SIP is not restarted. In the foreground, SIP is stopped and
                    // restarted after one second.
                    if (registrationState == SipManager.REGISTRATION_FAILED) {
                        // The listener is optional; the state is sent with an empty message.
                        if (SipManager.getManager().getSipListener() != null) {
                            SipManager.getManager().getSipListener().sipRegistrationState(registrationState, "");
                        }
                        if (!ActivityHelper.isAppInForeground()) {
                            SipLog.message("Receiver  SipHandler :: app is in background. Not going to start the sip service");
                            // After unregistering, this receiver gets no further SIP broadcasts
                            // until SipHandler.startSip registers a new one.
                            SipHandler.getInstance().removeBroadcast();
                        } else {

                            SipManager.stopSipService();
                            // The restart runs on its own thread after one second so this callback
                            // returns at once; startSip then runs on that thread.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        SipLog.sipTrace("SipHandlerReceiver", " SipHandler Receiver :: onReceive :: Thread :: Error :: " + e.getMessage());
                                    } finally {
                                        // Placed in finally, so an interrupted sleep still leads
                                        // to the restart; a null promise means no result is
                                        // reported.
                                        SipHandler.getInstance().startSip(null);
                                    }
                                }
                            };
                            thread.start();
                        }

                    } else if (registrationState == SipManager.REGISTRATION_SUCCESS) {
                        if (SipManager.getManager().getSipListener() != null) {
                            SipManager.getManager().getSipListener().sipRegistrationState(registrationState, "");
                        }
                    } else if (registrationState == SipManager.KEEP_ALIVE_PROCESS) {
                        SipLog.message("It comes from Keep alive receiver... Going to start the sip service");
                        // startSip itself declines when a SIP core exists and registration is
                        // neither none nor failed.
                        SipHandler.getInstance().startSip(null);
                    } else {

                        SipLog.message("SipHandler receiver :: I don't do anything now. just want to sleep for sometime... :)");

                        // Unknown states only unregister the receiver, and only when
                        // stopSipService is true.
                        if (intent.getBooleanExtra("stopSipService", false)) {
                            SipHandler.getInstance().removeBroadcast();
                        }
                    }

                    break;
                case 2: // disconnect from the on-call notification
                    // Ends every call of the session when the disconnect action that
                    // NotificationHelper builds is used.
                    if (SipManager.getManager().getCurrentCallSession() != null) {
                        SipManager.getManager().getCurrentCallSession().terminateAllCalls();
                    }
                    break;
            }

        }
    }
}
