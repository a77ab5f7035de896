/*
 * Configures the SIP library, starts SIP registration and owns the one registered
 * SipBroadcastReceiver that handles SIP status broadcasts. configure sets up the shared
 * SipConfiguration. startSip checks the stored user, microphone access, switch data and current
 * registration state, fills the auth info, re-registers the receiver and initialises the library,
 * reporting the outcome through an optional promise. SipBroadcastReceiver calls back into startSip
 * and removeBroadcast to restart or detach after registration events.
 */
package bridge.sip.service;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.brivovik.sipmno.SipConfigPreference;
import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipController;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.model.SipAuthInfo;
import com.vimolive.vimo.MainApplication;
import com.vimolive.vimo.R;

// This class handle the adding, removing of the SipReceiver dynamically.
public class SipHandler implements SipVariables {

    private static SipHandler instance = new SipHandler();
    /**
     * The receiver currently registered; it is replaced on each start that gets past the checks.
     */
    private SipBroadcastReceiver receiver;

    public static SipHandler getInstance() {
        return instance;
    }

    private boolean started = false;
    private boolean configured = false;

    private SipHandler() {
        SipLog.method(this, "Sip handler constructor");
    }

    /**
     * Sets fixed app settings and raw resources on the shared SipConfiguration, with debug mode
     * on.
     */
    public void configure(Context context) {
        SipConfiguration config = SipConfiguration.getInstance();
        config.setAppContext(context);

        config.setDebugMode(true);

        // Transport choice: a true temp TLS flag enables TLS; otherwise a stored temp IP selects
        // TCP; with neither, TLS is enabled. For example, a temp IP with the temp TLS flag false
        // gives TCP.
        if (SipConfigPreference.getPreference().getBoolean("vimoSwitchTempTlsEnabled")) {
            SipLog.message("SipHandler :: Config :: Enabling TLS to verify test servers");
            config.setTlsSupportEnabled(true);
        } else if (SipConfigPreference.getPreference().getString("vimoSwitchTempIp") != null) {
            SipLog.message("SipHandler :: Config :: Enabling TCP to verify test servers");
            config.setTlsSupportEnabled(false);
        } else {
            config.setTlsSupportEnabled(true);
            SipLog.message("SipHandler :: Config :: " + (config.isTlsSupportEnabled() ? "Enabled" : "Disabled") + " TLS in app to connect live servers");
        }
        config.setVideoCall(true);
        config.setEnabledIncomingCallNotificationSound(true);
        config.setAppName("talkly");
        config.setChannelName("talkly");

        config.setLogoResourceId(R.drawable.ic_launcher_background);
        config.setRingtone(R.raw.ringtone);
        config.setRingback(R.raw.ringback);
        config.setLinphonerc_default(R.raw.linphonerc_default);
        config.setLinphonerc_factory(R.raw.linphonerc_factory);
        config.setLpconfig(R.raw.lpconfig);
        config.setRootca(R.raw.rootca);
        config.setVcard_grammar(R.raw.vcard_grammar);
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, null included; the catch
     * turns that into a log line, so repeat calls only log.
     */
    public void removeBroadcast() {
        SipLog.method(this, "removeBroadcast");
        try {
            MainApplication.getAppContext().unregisterReceiver(receiver);
        }catch (Exception ex) {
            SipLog.message("SipHandler receiver :: error :: " + ex.getMessage());
        }
    }
    /**
     * Rejection codes are 501 for no stored user ID, 502 for no microphone access, 506 for no
     * switch data, 503 for a failed registration retried by re-enabling the network, 504 for
     * registration in progress or done, and 507 if the library start threw. "200" resolves after
     * the library starts, and a null promise skips all reporting.
     */
    public void startSip(Promise promise) {
        Context context = MainApplication.getAppContext();
        // User ID, auth token and device ID come from the private sipPref preferences.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("sipPref", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", null);

        if (userId == null) {
            SipLog.error("SipHandler :: User Id not found. Can not do sip registration");
            if (promise != null) promise.reject("501", "SipHandler :: User Id not found. Can not do sip registration");
            return;
        }

        boolean isMicAccessible = SipManager.hasMicrophoneAccess();
        if(!isMicAccessible)
        {
            SipLog.error("SipHandler :: Can not do sip registration. Because the app doesn't have microphone access");
            if (promise != null) promise.reject("502", "SipHandler :: Can not do sip registration. Because the app doesn't have microphone access");
            return;
        }

        SipConfigPreference preference = SipConfigPreference.getPreference();
        // With no switch IP, temp IP, switch password or IO-error password, the promise gets 506.
        // The start still goes on when an IO-error IP is stored and stops otherwise.
        if (preference.getString("vimoSwitchIp") == null && preference.getString("vimoSwitchTempIp") == null) {
            if (preference.getString("vimoSwitchPassword") == null && preference.getString("vimoSwitchIoErrorPass") == null) {

                SipLog.message("SipHandler :: No pref data hence making javascript call to start sip by getting switch details");
                if (promise != null) promise.reject("506", "SipHandler :: No pref data hence need to make call to start sip configuration by getting switch details");

                if (preference.getString("vimoSwitchIoErrorIp") == null) {
                    return;
                }

            }
        }

        // Checked only when the SIP core already exists. A failed registration with network
        // re-enables the network and stops with 503. Without network it falls through to a full
        // start. Any status other than none stops with 504.
        if (SipManager.getLinphoneCore() != null) {
            if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_FAILED) {
                SipLog.message("SipHandler :: start sip config :: Sip registration was failed. Need to try to enable network");
                if (SipController.isNetworkAvailable(SipConfiguration.getInstance().getAppContext())) {
                    SipLog.message("SipHandler :: start sip config :: Sip was not destroyed. Trying to enable network");
                    SipManager.getLinphoneCore().setNetworkReachable(true);

                    if (promise != null) promise.reject("503", "Sip Manager registration failed");

                    return;
                }
            } else if (SipManager.getManager().getCurrentStatus() != SipManager.REGISTRATION_NONE) {
                SipLog.message("SipHandler :: start sip config :: Sip registration is in progress or succeess :: " + SipManager.getManager().getCurrentStatus());
                if (promise != null) promise.reject("504", "SipHandler :: start sip config :: Sip registration is in progress or succeess :" + SipManager.getManager().getCurrentStatus());
                return;
            }
        }

        // Either value may be null when not stored; it is still given to addXheader.
        String authToken = sharedPreferences.getString("authToken", null);
        String deviceId = sharedPreferences.getString("deviceId", null);

        SipAuthInfo sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();

        // An auth info already on the configuration is reused and updated, so its TLS setting
        // carries over.
        if (sipAuthInfo == null) {
            sipAuthInfo = new SipAuthInfo();
        }
        sipAuthInfo.setUsername(userId);
        sipAuthInfo.setAgent("Talkly");

        // TLS is chosen here only when not already on, and the first stored source wins: temp IP,
        // then switch password, then IO-error password, else off. For example, a stored temp IP
        // with its TLS flag false leaves TLS off even if vimoSwitchTlsEnabled is true.
        if (!sipAuthInfo.isTls()) {
            if (preference.getString("vimoSwitchTempIp") != null) {
                sipAuthInfo.setTls(preference.getBoolean("vimoSwitchTempTlsEnabled"));
            } else if (preference.getString("vimoSwitchPassword") != null) {
                sipAuthInfo.setTls(preference.getBoolean("vimoSwitchTlsEnabled"));
            } else if (preference.getString("vimoSwitchIoErrorPass") != null) {
                sipAuthInfo.setTls(preference.getBoolean("vimoSwitchIoTlsEnabled"));
            } else {
                sipAuthInfo.setTls(false);
            }

        }

        sipAuthInfo.setxHeaderMandatory(true);
        sipAuthInfo.addXheader("X-VAuth-Token", authToken);
        sipAuthInfo.addXheader("X-DeviceId", deviceId);


        // Stored on the shared configuration before initSipLibrary is called.
        SipConfiguration.getInstance().setSipAuthInfo(sipAuthInfo);

        // The earlier receiver, if any, is unregistered before a new one is registered, so one
        // receiver handles each broadcast. RECEIVER_NOT_EXPORTED limits it to this app's own
        // broadcasts.
        if (receiver != null) removeBroadcast();
        receiver = new SipBroadcastReceiver(); // handle the sip broadcast messages
        ContextCompat.registerReceiver(MainApplication.getAppContext(), receiver, new IntentFilter("com.brivovik.mno.sipStatusUpdate"), ContextCompat.RECEIVER_NOT_EXPORTED);

        try {
            SipManager.getManager().initSipLibrary();

            // Resolution only reports that initSipLibrary returned without throwing; it does not
            // report registration success.
            if (promise != null) promise.resolve("200");

        } catch (Exception e) {
            SipLog.error("SipHandler :: startSipWithConfiguration :: failed :: " + e);
            if (promise != null) promise.reject("507","SipHandler :: startSipWithConfiguration :: failed");
        }
    }
}
