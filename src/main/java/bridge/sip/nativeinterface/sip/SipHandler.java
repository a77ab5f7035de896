/*
 * A singleton that configures the SIP library and starts registration for the JS layer. configure
 * fills SipConfiguration with the app context, feature flags and raw resource ids, and startSip
 * later reads the context and auth info back from it. startSip checks, in order, for a stored user
 * id, microphone access, stored switch data and the current registration state. At the first check
 * that stops it, the optional promise is settled with a code string. When all checks pass, it
 * builds SipAuthInfo from the stored user, token and device id, re-registers a SipHandlerReceiver
 * for the status broadcast, and initialises the SIP library.
 */
package bridge.sip.nativeinterface.sip;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.brivovik.sipmno.R;
import com.brivovik.sipmno.SipConfigPreference;
import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipController;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.model.SipAuthInfo;
import com.vimolive.vimo.MainApplication;

import javax.annotation.Nullable;

/**
 * Each static variable in that interface will be global to any class that implements the interface
 */
public class SipHandler implements SipVariables {

    private static SipHandler instance = new SipHandler();
    /**
     * The receiver most recently registered by startSip, which removeBroadcast unregisters. It is
     * null until the first registration.
     */
    private SipHandlerReceiver sipHandlerReceiver;

    private SipHandler() {
        SipLog.method(this, "Sip handler constructor");
    }

    public static SipHandler getInstance() {
        return instance;
    }

    /**
     * Only stores settings in the SipConfiguration singleton and starts nothing. Debug mode, video
     * calls and the incoming-call sound are switched on, and ringtone, ringback and config-file
     * resources are passed by id.
     */
    public void configure(Context context) {
        SipConfiguration sipConfig = SipConfiguration.getInstance();
        sipConfig.setAppContext(context);
        sipConfig.setDebugMode(true);
        sipConfig.setVideoCall(true);
        sipConfig.setEnabledIncomingCallNotificationSound(true);

        sipConfig.setAppName("vimo");
        sipConfig.setChannelName("vimo");

        sipConfig.setLogoResourceId(R.drawable.vimo_logo);
        sipConfig.setRingtone(R.raw.ringing);
        sipConfig.setRingback(R.raw.ring_back);
        sipConfig.setLinphonerc_default(R.raw.linphonerc_default);
        sipConfig.setLinphonerc_factory(R.raw.linphonerc_factory);
        sipConfig.setLpconfig(R.raw.lpconfig);
        sipConfig.setRootca(R.raw.rootca);
        sipConfig.setVcard_grammar(R.raw.vcard_grammar);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. That
     * exception, like any other here, is caught and logged, so repeated calls only produce log
     * lines.
     */
    public void removeBroadcast() {
        SipLog.method(this, "removeBroadcast");

        try {
            MainApplication.getAppContext().unregisterReceiver(sipHandlerReceiver);
        } catch (Exception e) {
            SipLog.message("SipHandler receiver :: error :: " + e.getMessage());
        }

    }

    /**
     * promise is null when called from native code such as SipHandlerReceiver, and then each
     * outcome is only logged. The codes are 501 for no user, 502 for no microphone, 506 for no
     * switch data, 503 when the network was re-enabled after a failure, 504 when registration is
     * already under way or done, 200 on start and 507 when init throws.
     */
    public void startSip(@Nullable Promise promise) {
        Context context = MainApplication.getAppContext().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("sipPref", Context.MODE_PRIVATE);
        // The user id comes from the private "sipPref" preferences. Without it no registration is
        // attempted.
        String userId = preferences.getString("userId", null);
        if (userId == null) {
            SipLog.error("SipHandler :: User Id not found. Can not do sip registration");
            if (promise != null) {
                promise.reject("501", "SipHandler :: User Id not found. Can not do sip registration");
            }
            return;
        }
        if (!SipManager.hasMicrophoneAccess()) {
            SipLog.error("SipHandler :: Can not do sip registration. Because the app doesn't have microphone access");
            if (promise != null) {
                promise.reject("502", "SipHandler :: Can not do sip registration. Because the app doesn't have microphone access");
            }
            return;
        }
        SipConfigPreference configPreference = SipConfigPreference.getPreference();
        // Any one of the four switch values counts as switch data.
        boolean hasSwitchData = configPreference.getString("vimoSwitchIp") != null
                || configPreference.getString("vimoSwitchTempIp") != null
                || configPreference.getString("vimoSwitchPassword") != null
                || configPreference.getString("vimoSwitchIoErrorPass") != null;
        // Without switch data the promise gets 506. The method then returns unless
        // vimoSwitchIoErrorIp is stored, in which case it continues to the state checks with the
        // promise already settled.
        if (!hasSwitchData) {
            SipLog.message("SipHandler :: No pref data hence making javascript call to start sip by getting switch details");
            if (promise != null) {
                promise.reject("506", "SipHandler :: No pref data hence need to make call to start sip configuration by getting switch details");
            }
            if (configPreference.getString("vimoSwitchIoErrorIp") == null) {
                return;
            }
        }
        // A non-null core means the library is already running. After a failed registration with a
        // network available, the core is only told the network is reachable and 503 is returned.
        // With no network it falls through to a fresh start. Any status other than none or failed
        // returns 504.
        if (SipManager.getLinphoneCore() != null) {
            if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_FAILED) {
                SipLog.message("SipHandler :: start sip config :: Sip registration was failed. Need to try to enable network");
                if (SipController.isNetworkAvailable(SipConfiguration.getInstance().getAppContext())) {
                    SipLog.message("SipHandler :: start sip config :: Sip was not destroyed. Trying to enable network");
                    SipManager.getLinphoneCore().setNetworkReachable(true);
                    if (promise != null) {
                        promise.reject("503", "Sip Manager registration failed");
                    }
                    return;
                }
            } else if (SipManager.getManager().getCurrentStatus() != SipManager.REGISTRATION_NONE) {
                SipLog.message("SipHandler :: start sip config :: Sip registration is in progress or succeess :: " + SipManager.getManager().getCurrentStatus());
                if (promise != null) {
                    promise.reject("504", "SipHandler :: start sip config :: Sip registration is in progress or succeess :" + SipManager.getManager().getCurrentStatus());
                }
                return;
            }
        }

        String authToken = preferences.getString("authToken", null);
        String deviceId = preferences.getString("deviceId", null);

        // Existing auth info is reused, so earlier settings such as TLS carry over. Username,
        // agent and headers are applied again on every run.
        SipAuthInfo sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();
        if (sipAuthInfo == null) {
            sipAuthInfo = new SipAuthInfo();
        }
        sipAuthInfo.setUsername(userId);
        sipAuthInfo.setAgent("ViMo");

        // TLS is decided only while it is off, from the first switch source present in the order
        // temp, main, IO-error. For example, with only vimoSwitchPassword stored,
        // vimoSwitchTlsEnabled decides. Once TLS is true it stays true on later runs.
        if (!sipAuthInfo.isTls()) {
            if (configPreference.getString("vimoSwitchTempIp") != null) {
                sipAuthInfo.setTls(configPreference.getBoolean("vimoSwitchTempTlsEnabled"));
            } else if (configPreference.getString("vimoSwitchPassword") != null) {
                sipAuthInfo.setTls(configPreference.getBoolean("vimoSwitchTlsEnabled"));
            } else if (configPreference.getString("vimoSwitchIoErrorPass") != null) {
                sipAuthInfo.setTls(configPreference.getBoolean("vimoSwitchIoTlsEnabled"));
            } else {
                sipAuthInfo.setTls(false);
            }
        }
        // The auth token and device id are sent as custom SIP headers. A missing preference gives
        // a null header value.
        sipAuthInfo.setxHeaderMandatory(true);
        sipAuthInfo.addXheader("X-VAuth-Token", authToken);
        sipAuthInfo.addXheader("X-DeviceId", deviceId);
        SipConfiguration.getInstance().setSipAuthInfo(sipAuthInfo);

        // A new receiver is registered on every run, after the earlier one is unregistered.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (sipHandlerReceiver != null) {
            removeBroadcast();
        }
        sipHandlerReceiver = new SipHandlerReceiver();
        ContextCompat.registerReceiver(MainApplication.getAppContext(), sipHandlerReceiver,
                new IntentFilter("com.brivovik.mno.sipStatusUpdate"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The promise resolves with "200" as soon as initSipLibrary returns. The registration
        // status arrives later through the broadcasts SipHandlerReceiver handles.
        try {
            SipManager.getManager().initSipLibrary();

            if (promise != null) {
                promise.resolve("200");
            }
        } catch (Exception e) {
            SipLog.error("SipHandler :: startSipWithConfiguration :: failed :: " + e);
            if (promise != null) {
                promise.reject("507", "SipHandler :: startSipWithConfiguration :: failed");
            }
        }
    }
}
