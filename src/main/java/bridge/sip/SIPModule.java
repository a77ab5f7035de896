/*
 * Bridges a React Native JavaScript layer to a native SIP stack: JS calls the @ReactMethod entry
 * points to store switch and auth settings, start or stop SIP registration, place, accept, reject
 * and control calls, and manage call notifications. Native results come back two ways: promises
 * resolved inside each method, and events emitted through ActivityHelper for logs, registration
 * status and call state. The module keeps one VCallSession in callSession, set by establishCall or
 * setIncomingVCallListener, and most call controls do nothing or resolve false until one of those
 * has run. Switch settings live in SipConfigPreference, with temporary override keys, IO-error
 * keys and primary keys read in a fixed order of precedence.
 */
package bridge.sip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import bridge.sip.helper.ActivityHelper;
import bridge.sip.nativeinterface.call.CallActivity;
import bridge.sip.service.NotificationHelper;
import bridge.sip.service.SipHandler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.brivovik.sipmno.SipConfigPreference;
import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipLogListener;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipManagerListener;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallListener;
import com.brivovik.sipmno.VCallSession;
import com.vimolive.vimo.MainApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.linphone.core.Call;

/**
 * Implements VCallListener so call-state changes reach onCall, and SipManagerListener so
 * registration changes reach sipRegistrationState.
 */
public class SIPModule extends ReactContextBaseJavaModule implements VCallListener, SipManagerListener, SipVariables {
    /**
     * Static, so the callback JS registers last is shared by every instance and by code outside
     * this module that reads it.
     */
    public static Callback showNotificationBarIncomingCallCallback;
    public static Callback showMissedCallNotificationCallback;
    /**
     * Session that the call controls below act on; null means no call is tracked, and the controls
     * then log, resolve false, or do nothing.
     */
    private VCallSession callSession;
    private ReactApplicationContext applicationContext = null;
    private ReadableMap payloadMapData;
    /**
     * Promise held by setPayloadMapData and resolved by the first terminal registration state in
     * sipRegistrationState.
     */
    private Promise sipStatusPromise;
    /**
     * Preference key under which setConfigPreference stores the epoch milliseconds of its last
     * write, checked later for the 24 hour expiry.
     */
    private String VIMO_SWITCH_SET_TIME = "VIMO_SWITCH_SET_TIME";

    public SIPModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        applicationContext = getReactApplicationContext();
        // Stored statically so ActivityHelper can emit events and look up app state without being
        // handed a context.
        ActivityHelper.reactContext = reactContext;
        // Every SipLog call, whatever its form, is sent to JS as a SIP_LOG_WRITE_EVENT with a tag
        // and a log string, so the JS side can record native logs.
        SipLog.setListener(new SipLogListener() {
            @Override
            public void message(String message) {
                WritableMap params = Arguments.createMap();
                params.putString("tag", "");
                params.putString("log", message);
                ActivityHelper.emitEvent(applicationContext, "SIP_LOG_WRITE_EVENT", params);
            }

            @Override
            public void sipTrace(String tag, String message) {
                WritableMap params = Arguments.createMap();
                params.putString("tag", tag);
                params.putString("log", message);
                ActivityHelper.emitEvent(applicationContext, "SIP_LOG_WRITE_EVENT", params);
            }

            @Override
            public void method(Object c, String methodName) {
                WritableMap params = Arguments.createMap();
                // The tag is the caller's simple class name, so SipLog.method(this, "x") from
                // SIPModule arrives as tag SIPModule and log x.
                params.putString("tag", c.getClass().getSimpleName());
                params.putString("log", methodName);
                ActivityHelper.emitEvent(applicationContext, "SIP_LOG_WRITE_EVENT", params);
            }

            @Override
            public void error(Object c) {
                WritableMap params = Arguments.createMap();
                params.putString("tag", "");
                params.putString("log", c.toString());
                ActivityHelper.emitEvent(applicationContext, "SIP_LOG_WRITE_EVENT", params);
            }

            @Override
            public void error(String message) {
                WritableMap params = Arguments.createMap();
                params.putString("tag", "");
                params.putString("log", message);
                ActivityHelper.emitEvent(applicationContext, "SIP_LOG_WRITE_EVENT", params);
            }

            @Override
            public void data(Object data) {
                WritableMap params = Arguments.createMap();
                params.putString("tag", "");
                params.putString("log", data.toString());
                ActivityHelper.emitEvent(applicationContext, "SIP_LOG_WRITE_EVENT", params);
            }
        });
        // Turns registration broadcasts into SIP_REGISTRATION_STATUS events whose status is
        // success, failure or keep_alive.
        SipStatusReceiver statusReceiver = new SipStatusReceiver();
        statusReceiver.setListener(new SipStatusListener() {
            @Override
            public void onRegistrationSuccess() {
                SipLog.method(this, "sipRegistration_Success");
                WritableMap params = Arguments.createMap();
                params.putString("status", "success");
                ActivityHelper.emitEvent(applicationContext, "SIP_REGISTRATION_STATUS", params);
            }

            @Override
            public void onRegistrationFailed(boolean isReloadSIPInfo, boolean isReloadAuthToken) {
                SipLog.sipTrace("SIPModule", "sipRegistration_Failed");
                WritableMap params = Arguments.createMap();
                params.putString("status", "failure");
                // The two reload flags tell JS whether to fetch fresh switch info or a new auth
                // token before trying to register again.
                params.putBoolean("reloadSipInfo", isReloadSIPInfo);
                params.putBoolean("reloadAuthToken", isReloadAuthToken);
                ActivityHelper.emitEvent(applicationContext, "SIP_REGISTRATION_STATUS", params);
            }

            @Override
            public void startSipService() {
                SipLog.method(this, "sipRegistration_KeepAlive");
                WritableMap params = Arguments.createMap();
                params.putString("status", "keep_alive");
                ActivityHelper.emitEvent(applicationContext, "SIP_REGISTRATION_STATUS", params);
            }

            @Override
            public void stopSipService() {
                // Only logged; no event is emitted when the service stops.
                SipLog.method(this, "sipRegistration_StopSipService");
            }
        });
        IntentFilter statusFilter = new IntentFilter("com.brivovik.mno.sipStatusUpdate");
        // From API 33 a runtime receiver has to state whether it is exported, and NOT_EXPORTED
        // accepts broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // On older APIs the receiver instead requires the sender to hold this package's
            // SIP_STATUS permission.
            applicationContext.registerReceiver(statusReceiver, statusFilter, applicationContext.getPackageName() + ".permission.SIP_STATUS", null);
        }
    }

    @ReactMethod
    private void setCallBackToShowNotificationBarIncomingCall(final Callback showNotificationBarIncomingCallCallback) {
        this.showNotificationBarIncomingCallCallback = showNotificationBarIncomingCallCallback;
    }

    @ReactMethod
    private void setCallBackToShowMissedCallNotification(final Callback showMissedCallNotificationCallback) {
        this.showMissedCallNotificationCallback = showMissedCallNotificationCallback;
    }

    private void setCallSession(VCallSession callSession) {
        this.callSession = callSession;
    }

    @Override
    public String getName() {
        return "SIPModule";
    }

    @ReactMethod
    public void setPayloadMapData(ReadableMap payloadMapData, Promise statusPromise) {
        SipManager.getManager().setSipListener(this);
        this.payloadMapData = payloadMapData;
        this.sipStatusPromise = statusPromise;
    }

    @Override
    public void sipRegistrationState(int currentState, String info) {
        SipLog.method(this, "sipRegistrationState");
        SipLog.message("sipStatusPromise :: " + sipStatusPromise + "    currentState :: " + currentState);
        // Waits for success or failure and ignores other states; on either it resolves "200",
        // drops the promise and detaches, so a later registration change resolves nothing until
        // setPayloadMapData runs again.
        if (sipStatusPromise != null && (currentState == SipManager.REGISTRATION_SUCCESS || currentState == SipManager.REGISTRATION_FAILED)) {
            sipStatusPromise.resolve("200");
            sipStatusPromise = null;
            SipManager.getManager().setSipListener(null);
        }
    }

    @ReactMethod
    public void getSipManager(Callback fn) {
        // String.valueOf yields the text "null" when no manager exists, so the callback always
        // receives a string.
        fn.invoke(String.valueOf(SipManager.getManager()));
    }

    @Override
    public void onCall(Call call, int reason, String message) {
        SipLog.message("VCALLSESSION emmiting event" + reason + " reason:" + message);
        WritableMap params = Arguments.createMap();
        params.putString("callState", String.valueOf(reason));
        params.putString("reason", message);
        VCall currentCall = callSession.getCurrentCall();
        SipLog.message("VCALLSESSION emmiting event isIncomingCall" + currentCall.isIncomingCall());
        params.putString("callId", currentCall.getCallId());
        params.putString("remoteNumber", currentCall.getRemoteNumber());
        params.putString("callerId", currentCall.getCallerId());
        params.putBoolean("isAppCall", currentCall.isAppCall());
        params.putBoolean("isIncomingCall", currentCall.isIncomingCall());
        params.putBoolean("isCallAnswered", currentCall.isCallAnswered());
        params.putBoolean("isVideoCall", currentCall.isVideoCall());
        params.putBoolean("isValidCall", currentCall.isValidCall());
        params.putDouble("timeStamp", currentCall.getTimestamp());
        params.putDouble("callType", currentCall.getCallType());
        params.putDouble("callStartAt", currentCall.callStartAt());
        ActivityHelper.emitEvent(getReactApplicationContext(), "VCALL_SESSION", params);
    }


    @ReactMethod
    public void clearSIP() {
        SipConfigPreference config = SipConfigPreference.getPreference();
        config.removePreference("vimoSwitchTempDomain");
        config.removePreference("vimoSwitchTempIp");
        config.removePreference("vimoSwitchTempPort");
        config.removePreference("vimoSwitchTempTlsEnabled");
        config.removePreference("vimoSwitchIoErrorIp");
        config.removePreference("vimoSwitchIoErrorDomain");
        config.removePreference("vimoSwitchIoErrorPort");
        config.removePreference("vimoSwitchIoErrorPass");
        config.removePreference("vimoSwitchIoTlsEnabled");
        config.removePreference("vimoSwitchIp");
        config.removePreference("vimoSwitchDomain");
        config.removePreference("vimoSwitchPort");
        config.removePreference("vimoSwitchPassword");
        config.removePreference("vimoSwitchTlsEnabled");
        Log.d("SIPMODULE: ", "cleared SIP");
    }

    @ReactMethod
    public void clearSIPConfigPreference() {
        SharedPreferences spf = MainApplication.getAppContext().getApplicationContext().getSharedPreferences("sipPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.remove("authToken");
        editor.remove("userId");
        editor.remove("deviceId");
        editor.apply();
        SipConfigPreference config = SipConfigPreference.getPreference();
        config.removePreference("vimoSwitchPassword");
        config.removePreference("vimoSwitchDomain");
        config.removePreference("vimoSwitchIp");
        config.removePreference("vimoSwitchPort");
        config.removePreference("vimoSwitchTlsEnabled");
        SipLog.message("SipHandler :: clearSIPConfigPreference ");
    }
    @ReactMethod
    public void setConfigPreference(ReadableMap readableMap, Promise promise) {
        SharedPreferences spf = MainApplication.getAppContext().getApplicationContext().getSharedPreferences("sipPref", Context.MODE_PRIVATE);
        if(readableMap != null) {
            String authToken =readableMap.getString("authToken");
            String userId = readableMap.getString("userId");
            String deviceId = readableMap.getString("deviceId");
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("authToken",authToken);
            editor.putString("userId", userId);
            editor.putString("deviceId", deviceId);
            editor.apply();
            SipConfigPreference configPreference = SipConfigPreference.getPreference();
            String password = readableMap.getString("switchPass");
            String domain = readableMap.getString("switchDomain");
            String ip = readableMap.getString("switchIp");
            Boolean isTls = readableMap.getBoolean("switchTls");
            int tcpPort = readableMap.getInt("sipPort");
            int tlsPort = readableMap.getInt("tlsPort");
            SipLog.message("SipHandler params:: " + domain+" "+ ip +" "+ tcpPort+" " + tlsPort);
            SipLog.message("SipHandler :: preferences: " + configPreference);
            configPreference.addPreference("vimoSwitchPassword", password);
            configPreference.addPreference("vimoSwitchDomain", domain);
            configPreference.addPreference("vimoSwitchIp", ip);
            SipLog.message("SipHandler :: tls port : "+tlsPort);
            // TLS is stored only when switchTls is true and tlsPort is positive; for example
            // switchTls true, tlsPort 0 and sipPort 5060 stores port 5060 with TLS off.
            if(isTls && tlsPort >0) {
                configPreference.addPreference("vimoSwitchPort", tlsPort);
                configPreference.addPreference("vimoSwitchTlsEnabled", true);
            }else {
                configPreference.addPreference("vimoSwitchPort", tcpPort);
                configPreference.addPreference("vimoSwitchTlsEnabled", false);
            }

            Date date = new Date();
            // Read by getSipConfigPreferences to decide when 24 hours have passed and the switch
            // data should be cleared.
            configPreference.addPreference(VIMO_SWITCH_SET_TIME, date.getTime());
        }
        promise.resolve("200");
    }

    @ReactMethod
    public void removeCallSession() {
        if (callSession != null) {
            SipManager.getManager().removeCallSession(callSession);
            callSession = null;
        }
    }

    @ReactMethod
    public void acceptCurrentCall(Promise promise) {
        if (callSession == null) {
            Log.d("SIPMODULE: ", "Cannot accept call vCallSession is null ");
            // With no session there is nothing to accept, so the incoming-call notification is
            // cancelled and JS receives false.
            NotificationHelper.getInstance().cancelIncomingCall();
            promise.resolve(false);
            return;
        }
        promise.resolve(callSession.acceptCall());
    }

    @ReactMethod
    public void startSipWithConfigurationPayload(ReadableMap payloadData, Boolean isfunctionCalledForAppStateChange, Promise sipStatusPromise) {
        if (payloadData != null) {
            ReadableMap payloadMapData = payloadData.getMap("data");
            if (payloadMapData != null) {
                String callId = payloadMapData.getString("callId");
                String ip = payloadMapData.getString("privateIp");
                String port = payloadMapData.getString("callManagerPort");
                String xCallInfo = callId + ";" + ip + ";" + port;
                SipConfiguration.getInstance().addTempXHeader("X-Call-Info", xCallInfo);
            } else {
                SipLog.error("payloadMapData isfunctionCalledForAppStateChange :: invalid payload data");
            }
        }
        if (isfunctionCalledForAppStateChange) {
            // On an app-state change SIP starts only when the app is in the foreground and not yet
            // registered; otherwise the promise resolves null so JS is not left waiting.
            if (ActivityHelper.isAppInForeground() && SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_NONE) {
                SipLog.message("Starting SIP Service isfunctionCalledForAppStateChange");
                SipHandler.getInstance().startSip(sipStatusPromise);
            } else {
                sipStatusPromise.resolve(null);
            }
        } else {
            SipLog.message("Starting SIP Service");
            // A direct call always starts SIP, whatever the app state or current registration.
            SipHandler.getInstance().startSip(sipStatusPromise);
        }
    }

    @ReactMethod
    public void startSipWithConfiguration(Boolean isfunctionCalledForAppStateChange, Promise statusPromise) {
        startSipWithConfigurationPayload(null, isfunctionCalledForAppStateChange, statusPromise);
    }

    @ReactMethod
    public void stopSipService(Boolean isfunctionCalledForAppStateChange, Boolean isBackgroundEvent) {
        if (isfunctionCalledForAppStateChange) {
            // For an app-state change it stops only when there is no active call and either the
            // app is in the background or the event is not marked as a background event.
            if (!ActivityHelper.isAppInForeground() || !isBackgroundEvent) {
                if (!SipManager.getManager().anyActiveCall()) {
                    SipLog.message("Stopping SIP Service isfunctionCalledForAppStateChange");
                    callSession = null;
                    SipManager.stopSipService();
                }
            }
        } else {
            SipLog.message("Stopping SIP Service");
            callSession = null;
            SipManager.stopSipService();
        }
    }

    @ReactMethod
    public void disconnectCurrentCall(Promise promise) {
        if (callSession == null) {
            Log.d("SIPMODULE: ", "callSession is null ");
        } else {
            Log.d("SIPMODULE: ", "disconnecting using callSession");
            callSession.terminateAllCalls();
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void getCurrentCallDetails(Promise promise) {
        if (callSession == null) {
            Log.d("SIPMODULE: ", "Cannot get call details as callsession is null ");
            promise.resolve(null);
        } else {
            Log.d("SIPMODULE: ", "fetching getCurrentCallDetails: ");
            VCall currentCall = callSession.getCurrentCall();
            WritableMap params = Arguments.createMap();
            params.putString("callId", currentCall.getCallId());
            params.putString("remoteNumber", currentCall.getRemoteNumber());
            params.putString("callerId", currentCall.getCallerId());
            params.putBoolean("isAppCall", currentCall.isAppCall());
            params.putBoolean("isIncomingCall", currentCall.isIncomingCall());
            params.putBoolean("isCallAnswered", currentCall.isCallAnswered());
            params.putBoolean("isVideoCall", currentCall.isVideoCall());
            params.putBoolean("isValidCall", currentCall.isValidCall());
            params.putDouble("timeStamp", currentCall.getTimestamp());
            params.putDouble("callType", currentCall.getCallType());
            params.putDouble("callStartAt", currentCall.callStartAt());
            promise.resolve(params);
        }
    }

    @ReactMethod
    public void showIncomingCallOnNotificationBar(String callerId, String remoteNumber) {
        NotificationHelper.getInstance().showIncomingCallNotification(callerId, remoteNumber);
    }

    @ReactMethod
    public void clearCurrentCallNotification() {
        NotificationHelper.getInstance().cancelIncomingCall();
    }

    @ReactMethod
    public void rejectCurrentCall(Promise promise) {
        VCallSession vCallSession = SipManager.getManager().getCurrentCallSession();
        if (vCallSession == null) {
            Log.d("SIPMODULE: ", "Cannot reject call vCallSession is null ");
            promise.resolve(false);
        } else {
            promise.resolve(vCallSession.rejectCall());
        }
        // Runs whether or not a call was rejected, so the incoming-call notification is always
        // cleared.
        NotificationHelper.getInstance().cancelIncomingCall();
    }

    @ReactMethod
    public void setSpeaker(Boolean isSpeakerON) {
        if (SipManager.getLinphoneCore() != null) {
            if (callSession != null && callSession.getCurrentCall() != null && callSession.getCurrentCall().isValidCall()) {
                SipManager.getManager().enableSpeaker(isSpeakerON);
            } else {
                Log.d("SIPMODULE: ", "Speaker :: Can not enable speaker for invalid call");
            }
        }
    }

    @ReactMethod
    public void setMute(Boolean isMuteON) {
        if (callSession != null) {
            Log.d("SIPMODULE: ", "muting the call: "+ isMuteON);
            callSession.muteCall(isMuteON);
        } else {
            Log.d("SIPMODULE: ", "cannot mute/unmute as callSession is null ");
        }
    }

    @ReactMethod
    public void setIncomingVCallListener() {
        callSession = SipManager.getManager().getCurrentCallSession();
        if (callSession != null)
            callSession.setListener(this);
    }

    @ReactMethod
    public void onDTMFNumberClicked(String key) {
        Log.d("SIPMODULE: ", "onDTMFNumberClicked: " + key);
        if (callSession != null) {
            VCall currentCall = callSession.getCurrentCall();
            // Only the first character of key is sent as a DTMF tone, so "12" sends 1.
            currentCall.sendDtmf(key.charAt(0));
        }
    }

    @ReactMethod
    public void establishCall(ReadableMap payloadData, Promise statusPromise) {
        SipLog.message("establishCall entered:: ");
        String carrierName = payloadData.getString("carrierName");
        String connectedNetwork = payloadData.getString("connectedNetwork");
        String phoneNumber = payloadData.getString("phoneNumber");
        Boolean isAppCall = payloadData.getBoolean("isAppCall");
        SipLog.message("establishCall params:: " + carrierName + " " + connectedNetwork + " " + phoneNumber + " " + isAppCall);

        Map<String, String> customHeaders = new HashMap<String, String>();
        customHeaders.put("X-Carrier", carrierName);
        customHeaders.put("X-Network", connectedNetwork);
        VCall currentCall = SipManager.getManager().makeCall(phoneNumber, false, isAppCall, customHeaders);
        if (currentCall != null) {
            VCallSession vCallSession = SipManager.getManager().newCallSession(currentCall);
            vCallSession.setListener(this);
            SipManager.getManager().addCallSession(vCallSession);
            setCallSession(vCallSession);
            statusPromise.resolve(true);
        } else {
            SipLog.message("Current call is failed");
            statusPromise.resolve(false);
        }
    }
    @ReactMethod
    public void getCurrentSIPStatus(Promise statusPromise) {
        // Resolves the manager's numeric registration status, for comparison with the SipManager
        // REGISTRATION_ constants.
        statusPromise.resolve(SipManager.getManager().getCurrentStatus());
    }
    @ReactMethod
    public void getSipConfigPreference(String defaultIp, Promise statusPromise) {
        SipConfigPreference spc = SipConfigPreference.getPreference();
        WritableMap params = Arguments.createMap();
        params.putString("vimoSwitchPassword", spc.getString("vimoSwitchPassword"));
        params.putString("vimoSwitchDomain", spc.getString("vimoSwitchDomain"));
        // IP precedence: the temporary override IP, then the IO-error IP when an IO-error domain
        // is stored, then the primary IP when a primary domain is stored, otherwise defaultIp.
        if (spc.getString("vimoSwitchTempIp") != null) {
            params.putString("vimoSwitchIp", spc.getString("vimoSwitchTempIp"));
        } else if (spc.getString("vimoSwitchIoErrorDomain") != null) {
            params.putString("vimoSwitchIp", spc.getString("vimoSwitchIoErrorIp"));
        } else if (spc.getString("vimoSwitchDomain") != null) {
            params.putString("vimoSwitchIp", spc.getString("vimoSwitchIp"));
        } else {
            params.putString("vimoSwitchIp", defaultIp);
        }
        params.putInt("vimoSwitchPort", spc.getInteger("vimoSwitchPort"));
        params.putBoolean("vimoSwitchTlsEnabled", spc.getBoolean("vimoSwitchTlsEnabled"));
        statusPromise.resolve(params);
    }
    @ReactMethod
    public void getSipConfigPreferences(Promise statusPromise) {

        SipConfigPreference spc = SipConfigPreference.getPreference();
        long setFirstTime = spc.getLong(VIMO_SWITCH_SET_TIME);

        // A stored time of 0 means no time was recorded, so the expiry check is skipped.
        if(setFirstTime != 0) {
            try {
                Date oldDate = new Date (setFirstTime);
                Date currentDate = new Date();
                // Whole hours since the stored time, truncated by integer division: 23 hours 59
                // minutes gives 23 and keeps the data, while 25 hours gives 25 and clears it.
                int hours = (int) (((currentDate.getTime() - oldDate.getTime()) / 1000) / 3600);

                if(hours >= 24) {
                    SipLog.message("SIPMODULE: clearing sip data as 24 hours have passed");
                    // clearSIP keeps the set-time key, so every later call repeats the clear until
                    // setConfigPreference writes a new time.
                    clearSIP();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String switchIp =spc.getString("vimoSwitchIp");
        String errorSwitchIp = spc.getString("vimoSwitchIoErrorIp");
        String switchPass = spc.getString("vimoSwitchPassword");

        SharedPreferences spf = MainApplication.getAppContext().getApplicationContext().getSharedPreferences("sipPref", Context.MODE_PRIVATE);
        WritableMap params = Arguments.createMap();
        params.putString("userId", spf.getString("userId", null));
        params.putString("switchPass", switchPass);
        params.putString("switchIp", switchIp);
        params.putString("errorSwitchIp", errorSwitchIp);
        statusPromise.resolve(params);
    }
    @ReactMethod
    public void closeCallActivity() {
        Activity activity = getCurrentActivity();
        if(activity != null) {
            String simpleName = activity.getClass().getSimpleName();
            // Matching on the simple class name, ignoring case, means only an activity named
            // CallActivity is finished.
            if (simpleName.equalsIgnoreCase("CallActivity")) {
                Log.d("SIPMODULE: ", "Closing Call Activity ");
                activity.finish();
            }
        }
    }
  @ReactMethod
  public void checkForActiveCallToShow() {
    Activity activity = getCurrentActivity();
    // Acts only for a tracked incoming call while an activity is showing, and does not start
    // CallActivity a second time if it is already in front.
    if(callSession != null && callSession.isIncomingCall() && activity != null) {
        String simpleName = activity.getClass().getSimpleName();
        Log.d("SIPMODULE: ", "checkForActiveCallToShow :: callSession not null: " + simpleName);
        if (!simpleName.equalsIgnoreCase("CallActivity")) {
          Intent callActivityIntent = new Intent();
          callActivityIntent.setClass(MainApplication.getAppContext(), CallActivity.class);
          callActivityIntent.setAction(CallActivity.class.getName());
          // NEW_TASK is needed because the activity is started from the application context, not
          // from an activity.
          callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          MainApplication.getAppContext().startActivity(callActivityIntent);
        }
    } else {
        Log.d("SIPMODULE: ", "checkForActiveCallToShow :: callSession is null");
    }
  }
  @ReactMethod
  public void sendOnCallNotification(ReadableMap call) {
        Log.d("SIPMODULE: ", "sendOnCallNotification ");
        NotificationHelper.getInstance().sendOnCallNotification(call);
  }
    @ReactMethod
    public void cancelOnCallNotification() {
        Log.d("SIPMODULE: ", "cancelOnCallNotification ");
        NotificationHelper.getInstance().cancelOnCall();
    }
    @ReactMethod
    public void getRegisteredDomain(Promise resolve) {
        resolve.resolve(SipManager.getManager().getRegisteredDomain());
    }
    @ReactMethod
    public void killApp() {
        // Kills this app's own process immediately; no cleanup in this module runs first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @ReactMethod
    public void setTLS(Boolean value, String domain, String ip, Integer port) {
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempDomain");
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempIp");
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempPort");
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempTlsEnabled");
        if (value) {
            Log.d("SIPMODULE: ", "TLS enabled :: ");
            Log.d("SIPMODULE: ", "User is trying to add test TLS switch info");
            SipConfigPreference.getPreference().addPreference("vimoSwitchTempDomain", domain);
            SipConfigPreference.getPreference().addPreference("vimoSwitchTempIp", ip);
            SipConfigPreference.getPreference().addPreference("vimoSwitchTempPort", port.intValue());
            SipConfigPreference.getPreference().addPreference("vimoSwitchTempTlsEnabled", true);
            Log.d("SIPMODULE: ", "Test switch info added for TLS. Please kill the app and start again");

        } else {
            Log.d("SIPMODULE: ", "TLS disabled :: ");
            Log.d("SIPMODULE: ", "User is trying to remove test TLS switch info");
            Log.d("SIPMODULE: ", "TLS test switch info is removed. Please kill the app and start again");
        }
        SipManager.stopSipService();
    }
    @ReactMethod
    public void setTCP(Boolean value, String ip, Integer port) {
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempDomain");
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempIp");
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempPort");
        SipConfigPreference.getPreference().removePreference("vimoSwitchTempTlsEnabled");
        if (value) {
            SipConfigPreference.getPreference().addPreference("vimoSwitchTempIp", ip);
            SipConfigPreference.getPreference().addPreference("vimoSwitchTempPort", port.intValue());
            Log.d("SIPMODULE: ", "Test switch info added for TCP. Please kill the app and start again");
        } else {
            SipConfigPreference.getPreference().removePreference("vimoSwitchTempIp");
            SipConfigPreference.getPreference().removePreference("vimoSwitchTempPort");
            Log.d("SIPMODULE: ", "TCP test switch info is removed. Please kill the app and start again");
        }
        SipManager.stopSipService();
    }
}
