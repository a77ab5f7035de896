/*
 * Owns one Linphone Core for one SIP account as a lazily created singleton. The constructor copies
 * config and sound files into app storage. initSipLibrary builds and starts the Core, and a 20 ms
 * timer posts iterate() onto the main thread. When the Core reports GlobalState.On, the core is
 * configured and registered with a switch chosen from stored preferences. As CoreListener it turns
 * registration and call-state callbacks into sipStatusUpdate broadcasts, passes call states to
 * VCallSession objects in callSessionList, and picks audio output devices. destroySipLibrary tears
 * everything down, deletes the config files and swaps in a fresh singleton.
 */
package com.brivovik.sipmno;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.brivovik.sipmno.call.SipCallManager;
import com.brivovik.sipmno.model.SipAuthInfo;
import com.brivovik.sipmno.receivers.KeepAliveReceiver;
import com.brivovik.sipmno.receivers.NativeCallReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceInfo;
import org.linphone.core.Config;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.PayloadType;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.TransportType;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Implements CoreListener so Core callbacks land here; it also implements SensorEventListener so
 * proximity readings can blank the screen during audio calls.
 */
public class SipManager implements
        CoreListener,
        SensorEventListener,
        SipVariables {

    /**
     * Registration status codes kept in currentStatus and broadcast as sipRegistrationStatus;
     * onRegistrationStateChanged maps None, Progress and Ok to the first three and any other state
     * to REGISTRATION_FAILED.
     */
    public static final int REGISTRATION_NONE = 0;
    public static final int REGISTRATION_PROGRESS = 1;
    public static final int REGISTRATION_SUCCESS = 2;
    public static final int REGISTRATION_FAILED = 3;
    public static final int KEEP_ALIVE_PROCESS = 4;

    /**
     * Call-state codes numbered 0 to 21 in declaration order, exposed as public constants for
     * other classes.
     */
    public static final int SipCallIdle             = 0;
    public static final int SipCallReceived         = 1;
    public static final int SipPushCallReceived     = 2;
    public static final int SipCallInitialized      = 3;
    public static final int SipCallProgress         = 4;
    public static final int SipCallRinging          = 5;
    public static final int SipCallEarlyMedia       = 6;
    public static final int SipCallConnected        = 7;
    public static final int SipCallStreamsRunning   = 8;
    public static final int SipCallPausing          = 9;
    public static final int SipCallpaused           = 10;
    public static final int SipCallResuming         = 11;
    public static final int SipCallRefered          = 12;
    public static final int SipCallError            = 13;
    public static final int SipCallEnd              = 14;
    public static final int SipCallPausedByRemote   = 15;
    public static final int SipCallUpdatedByRemote  = 16;
    public static final int SipCallIncomingEarlyMedia   = 17;
    public static final int SipCallUpdating             = 18;
    public static final int SipCallReleased             = 19;
    public static final int SipCallEarlyUpdatedByRemote = 20;
    public static final int SipCallEarlyUpdating        = 21;

    private static final String TAG = "SipManager";

    /**
     * Built by getManager on first use and replaced by resetManager after teardown, so a reference
     * kept to an older instance no longer reflects the live core.
     */
    private static SipManager ourInstance;
    /**
     * Account credentials and switch settings; re-read from SipConfiguration in startSipLibrary,
     * then overwritten field by field by callRegistration before each registration.
     */
    private SipAuthInfo sipAuthInfo = null;
    /**
     * Static because the static resetManager needs it to find the files directory; each
     * constructor call refreshes it from SipConfiguration.
     */
    private static Context appContext;

    /**
     * Custom SIP header names from build config. makeCall adds the free-call and video-call names
     * to outgoing INVITEs, and isAppCall and isVideoCall look for them on remote params.
     * onCallStateChanged reads the cause header.
     */
    private final String HEADER_FREE_CALL_KEY  = BuildConfig.freeCall;
    private final String HEADER_VIDEO_CALL_KEY = BuildConfig.videoCall;
    private final String HEADER_CAUSE = BuildConfig.vimoCause;

    /**
     * Absolute paths under the app files directory, set in the constructor and handed to the Core
     * at creation and in startSipLibrary.
     */
    private String linphoneConfigFile;
    private String linphoneFactoryConfigFile;
    private String ringToneFile;
    private String ringBackFile;
    private String userCertificatePath;

    /**
     * Main-looper handler shared across instances; the timer thread posts each iterate() through
     * it, so this class pumps the Core from the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently posted iterate runnable, kept so destroySipLibrary can drop a pending one
     * from the handler queue.
     */
    private Runnable sipIterator = null;
    /**
     * Registered in startSipLibrary and unregistered in destroySipLibrary's finally block.
     */
    private BroadcastReceiver keepAliveReceiver = new KeepAliveReceiver();
    private BroadcastReceiver nativeCallReceiver = new NativeCallReceiver();

    /**
     * Null until initSipLibrary creates it and again after destroySipLibrary. Several methods
     * dereference it without a check, so they need an initialised core.
     */
    private Core linphoneCore = null;
    private String basePath;
    private MediaPlayer mRingerPlayer;
    private Vibrator mVibrator;
    private PowerManager.WakeLock mProximityWakelock;
    private SensorManager mSensorManager;
    private Sensor mProximity;

    /**
     * Sessions in insertion order. getCurrentCallSession returns the first active one, and
     * getCallSession finds the session that holds a given Core call.
     */
    private ArrayList<VCallSession> callSessionList = new ArrayList<>();
    /**
     * Holds one of the REGISTRATION_* codes; initSipLibrary builds a core only while it is
     * REGISTRATION_NONE.
     */
    private int currentStatus = REGISTRATION_NONE;
    /**
     * Camera ids filled in by startSipLibrary for video setups; -1 means no camera of that facing
     * was seen.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;

    /**
     * True only while destroySipLibrary runs its teardown, exposed through isDestroyingSipStack.
     */
    private boolean destroyingSipStack = false;
    /**
     * Set after codecs are filtered on the first successful registration and cleared on teardown,
     * so each new core is filtered once.
     */
    private boolean isCodecsConfigured = false;
    /**
     * Stops the sensor listener from being registered twice or unregistered when it is not
     * registered.
     */
    private boolean mProximitySensingEnabled = false;

    private boolean mAudioFocused = false;

    private SipManagerListener sipListener;

    /**
     * Created in initSipLibrary with the task below and cancelled in destroySipLibrary.
     */
    private Timer scheduledTimer;
    /**
     * Runs on the Timer's background thread every 20 ms. Each tick wraps core.iterate() in a new
     * Runnable and posts it to the main handler, so the Core is pumped about 50 times a second on
     * the main thread.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            sipIterator = new Runnable() {
                @Override
                public void run() {
                    // The core can be nulled by destroySipLibrary between posting and running, so
                    // the check sits inside the runnable rather than at post time.
                    if (linphoneCore != null) {
                        try {
                            // iterate() processes pending Core work and fires the CoreListener
                            // callbacks below; an exception is only logged, and the next tick
                            // tries again.
                            linphoneCore.iterate();
                        } catch (Exception e) {
                            SipLog.error("Exception happened when something went wrong with network");
                        }
                    }
                }
            };

            mHandler.post(sipIterator);
        }
    };

    /**
     * Private, so instances come only from getManager or resetManager. It resolves every asset
     * path under the files directory and copies bundled raw resources there when they are missing.
     * It also makes sure the belr grammar folder exists and looks up the vibrator, the proximity
     * wakelock and the proximity sensor.
     */
    private SipManager() {
        appContext = SipConfiguration.getInstance().getAppContext();
        sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();
        basePath = appContext.getFilesDir().getAbsolutePath();

        SipLog.data("basePath :: " + basePath);

        String linphoneConfigXsd = basePath + "/lpconfig.xsd";
        linphoneConfigFile = basePath + "/.linphonerc";
        linphoneFactoryConfigFile = basePath + "/linphonerc";

        String linphoneRootCaFile = basePath + "/rootca.pem";
        ringToneFile = basePath + "/ringtone.wav";
        ringBackFile = basePath + "/ringback.wav";
        userCertificatePath = basePath;

        // copyIfNotExist keeps files already on disk. After resetManager deletes the two config
        // files and rootca.pem, only those are copied again; the ringtones and the xsd stay as
        // they were.
        copyIfNotExist(R.raw.ringtone, ringToneFile);
        copyIfNotExist(R.raw.ringback, ringBackFile);
        copyIfNotExist(R.raw.linphonerc_default, linphoneConfigFile);
        copyIfNotExist(R.raw.linphonerc_factory, linphoneFactoryConfigFile);
        copyIfNotExist(R.raw.lpconfig, linphoneConfigXsd);
        copyIfNotExist(R.raw.rootca, linphoneRootCaFile);

        // Only the parent folder share/belr/grammars is created; no grammar file is written here.
        String sdpFile = basePath + "/share/belr/grammars/sdp_grammar";
        File sdpGrammarFile = new File(sdpFile);
        File sdpGrammarFolder = sdpGrammarFile.getParentFile();
        if (!sdpGrammarFolder.exists()) {
            boolean created = sdpGrammarFolder.mkdirs();
            SipLog.sipTrace(TAG, "Folder " + 0 + " :: " + created);
        }

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        mVibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // While held, a PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off; onSensorChanged
        // acquires and releases it as readings change.
        mProximityWakelock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "manager_proximity_sensor");

        mSensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices that have no proximity sensor.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Sets the Core user agent to the agent name from auth info plus the app version, using
     * versionCode when versionName is null; a missing package is only logged.
     */
    private void addUserAgent() {
        try {
            String appVersion = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0).versionName;

            if (appVersion == null) {
                appVersion = String.valueOf(appContext.getPackageManager().getPackageInfo(
                        appContext.getPackageName(), 0).versionCode);
            }

            linphoneCore.setUserAgent(sipAuthInfo.getAgent(), appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            SipLog.sipTrace(TAG, "Add user agent :: start sip library ::: " + e.toString());
        }
    }

    /**
     * Called when a call ends or fails. Without READ_PHONE_STATE it returns at once. Otherwise it
     * routes audio back to the receiver only when the native phone call state is idle, so an
     * ongoing cellular call keeps its routing.
     */
    private void callEnded() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            SipLog.error("SipManager :: callEnd :: Phone State permission is not avaialble");
            return;
        }

        TelephonyManager manager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // getSystemService may return null, hence the check before reading the call state.
        if (manager != null && manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            SipLog.sipTrace(TAG, "---AudioManager: back to MODE_NORMAL");
            SipLog.sipTrace(TAG, "All call terminated, routing back to earpiece");
            routeAudioToReceiver();
        }
    }

    /**
     * Fills sipAuthInfo from SipConfigPreference and then registers. A stored vimoSwitchTempIp
     * selects the dev keys. Failing that, a stored vimoSwitchIoErrorPass selects the saved
     * old-switch keys, and otherwise the live vimoSwitch keys are used. For example, no temp IP
     * and no IoErrorPass means the live keys.
     */
    private void callRegistration() {
        if (linphoneCore != null) {
            if (sipAuthInfo == null) {
                SipLog.error("callRegistration :: no reference for auth info");
                return;
            }

            SipConfigPreference preferences = SipConfigPreference.getPreference();

            // With TLS support disabled, the live TLS flag is forced false before it is read
            // below; doSipRegistration also clears the flag on auth info.
            if (!SipConfiguration.getInstance().isTlsSupportEnabled()) {
                preferences.addPreference("vimoSwitchTlsEnabled", false);
            }

            if (preferences.getString("vimoSwitchTempIp") == null) {
                if (preferences.getString("vimoSwitchIoErrorPass") == null) {
                    SipLog.message("Trying with live new switch info");
                    sipAuthInfo.setPassword(preferences.getString("vimoSwitchPassword"));
                    sipAuthInfo.setSwitchDomain(preferences.getString("vimoSwitchDomain"));
                    sipAuthInfo.setSwitchIp(preferences.getString("vimoSwitchIp"));
                    sipAuthInfo.setSwitchPort(preferences.getInteger("vimoSwitchPort"));
                    sipAuthInfo.setTls(preferences.getBoolean("vimoSwitchTlsEnabled"));
                    doSipRegistration();
                } else {
                    SipLog.message("Trying with live old switch info");
                    sipAuthInfo.setPassword(preferences.getString("vimoSwitchIoErrorPass"));
                    sipAuthInfo.setSwitchDomain(preferences.getString("vimoSwitchIoErrorDomain"));
                    sipAuthInfo.setSwitchIp(preferences.getString("vimoSwitchIoErrorIp"));
                    sipAuthInfo.setSwitchPort(preferences.getInteger("vimoSwitchIoErrorPort"));
                    sipAuthInfo.setTls(preferences.getBoolean("vimoSwitchIoTlsEnabled"));
                    doSipRegistration();
                }
            } else {
                SipLog.message("Trying with dev switch info");
                // The dev branch keeps the live password and takes only domain, IP, port and TLS
                // from the temp keys.
                sipAuthInfo.setPassword(preferences.getString("vimoSwitchPassword"));
                sipAuthInfo.setSwitchDomain(preferences.getString("vimoSwitchTempDomain"));
                sipAuthInfo.setSwitchIp(preferences.getString("vimoSwitchTempIp"));
                sipAuthInfo.setSwitchPort(preferences.getInteger("vimoSwitchTempPort"));
                sipAuthInfo.setTls(preferences.getBoolean("vimoSwitchTempTlsEnabled"));
                doSipRegistration();
            }
        } else {
            // With no core there is nothing to register; stopSipService does nothing in that case
            // because it checks the core itself.
            SipLog.sipTrace(TAG, "SIP core is null. Need to stop the service");
            stopSipService();
        }
    }

    /**
     * Removes the old-switch keys saved by cleanupPreference, so the next callRegistration falls
     * back to the live keys.
     */
    private void cleanupErrorPreference() {
        SipLog.method(this, "cleanupErrorPreference");
        SipConfigPreference preferences = SipConfigPreference.getPreference();
        preferences.removePreference("vimoSwitchIoErrorIp");
        preferences.removePreference("vimoSwitchIoErrorDomain");
        preferences.removePreference("vimoSwitchIoErrorPort");
        preferences.removePreference("vimoSwitchIoErrorPass");
        preferences.removePreference("vimoSwitchIoTlsEnabled");
    }

    /**
     * Copies the live switch settings into the IoError keys, then removes the live keys. On the
     * next callRegistration vimoSwitchIoErrorPass is set, so registration uses these saved
     * settings.
     */
    private void cleanupPreference() {
        SipLog.method(this, "cleanupPreference");
        SipConfigPreference preferences = SipConfigPreference.getPreference();
        preferences.addPreference("vimoSwitchIoErrorIp", preferences.getString("vimoSwitchIp"));
        preferences.addPreference("vimoSwitchIoErrorDomain", preferences.getString("vimoSwitchDomain"));
        preferences.addPreference("vimoSwitchIoErrorPort", preferences.getInteger("vimoSwitchPort"));
        preferences.addPreference("vimoSwitchIoErrorPass", preferences.getString("vimoSwitchPassword"));
        preferences.addPreference("vimoSwitchIoTlsEnabled", preferences.getBoolean("vimoSwitchTlsEnabled"));

        preferences.removePreference("vimoSwitchIp");
        preferences.removePreference("vimoSwitchDomain");
        preferences.removePreference("vimoSwitchPort");
        preferences.removePreference("vimoSwitchPassword");
        preferences.removePreference("vimoSwitchTlsEnabled");
    }

    /**
     * Removes all stored credentials and proxy configs from the Core, so registration starts from
     * only what doSipRegistration adds.
     */
    private void clearUserInfo() {
        SipLog.sipTrace(TAG, "clearUserInfo");
        linphoneCore.clearAllAuthInfo();
        linphoneCore.clearProxyConfig();
    }

    /**
     * Enables only payloads whose MIME type equals G729 for audio or VP8 for video, ignoring case,
     * and disables every other payload in the Core's lists. If the Core offers neither, no payload
     * of that kind stays enabled.
     */
    private void configureCodecs() {
        SipLog.method(this, "configureCodecs");

        if (isCodecsConfigured) {
            SipLog.message("Codecs already configured.");
            return;
        }

        final String PAYLOAD_G729 = "G729";

        for (final PayloadType pt : linphoneCore.getAudioPayloadTypes()) {

            if (pt.getMimeType().equalsIgnoreCase(PAYLOAD_G729)) {
                SipLog.sipTrace(TAG, "existingPayloadTypes :: mime :: " + pt.getMimeType() + "    description :: " + pt.getDescription());
                pt.enable(true);
            } else {
                pt.enable(false);
            }
        }

        final String PAYLOAD_VP8 = "VP8";

        for (final PayloadType pt : linphoneCore.getVideoPayloadTypes()) {
            SipLog.sipTrace(TAG, "existingPayloadTypes :: mime :: " + pt.getMimeType() + "    description :: " + pt.getDescription());
            if (pt.getMimeType().equalsIgnoreCase(PAYLOAD_VP8)) {
                SipLog.sipTrace(TAG, "existingPayloadTypes :: mime :: " + pt.getMimeType() + "    description :: " + pt.getDescription());
                pt.enable(true);
            } else {
                pt.enable(false);
            }
        }

        // Set only after both loops finish, so an exception part-way lets a later registration
        // retry the filtering.
        isCodecsConfigured = true;
    }

    /**
     * Streams a raw resource into the private files directory in chunks of 8048 bytes. target must
     * be a bare file name, because openFileOutput rejects path separators. Any exception is
     * printed and swallowed, so the caller gets no signal.
     */
    private void copyFromPackage(int ressourceId, String target) {

        try {
            FileOutputStream lOutputStream = appContext.openFileOutput(target, Context.MODE_PRIVATE);
            InputStream lInputStream = appContext.getResources().openRawResource(ressourceId);
            int readByte;
            byte[] buff = new byte[8048];
            // read returns -1 at end of stream, and each write copies only the readByte bytes
            // actually filled in the buffer.
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
            lOutputStream.close();
            lInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the full path but copies under the bare file name. This works because every path
     * built in the constructor sits directly in the files directory that openFileOutput writes to.
     */
    private void copyIfNotExist(int ressourceId, String target) {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(ressourceId, lFileToCopy.getName());
        } else {
            SipLog.sipTrace(TAG, "File " + target + " already exist");
        }
    }

    /**
     * Builds a proxy config and auth info from sipAuthInfo and enables registration. The address
     * is sip:user@host:port, where host is the switch domain under TLS and the switch IP
     * otherwise. For example, user 100 on port 5060 without TLS gives sip:100@<switch ip>:5060
     * over TCP. Any exception removes the saved old-switch keys and stops the service.
     */
    private void doSipRegistration() {
        SipLog.sipTrace(TAG, "doSipRegistration");

        if (sipAuthInfo == null) {
            SipLog.sipTrace(TAG, "Sip auth information is not available");
            stopSipService();
            return;
        }

        if (!SipConfiguration.getInstance().isTlsSupportEnabled()) {
            SipLog.sipTrace(TAG, "SIP REG :: TLS support is disabled");
            sipAuthInfo.setTls(false);
        }

        // If custom headers are mandatory but none are set, the library is torn down instead of
        // registering.
        if (!isValidCustomHeaders()) {
            destroySipLibrary();
            return ;
        }

        String sipAddress;
        if (sipAuthInfo.isTls()) {
            sipAddress = sipAuthInfo.getSwitchDomain();
        } else {
            sipAddress = sipAuthInfo.getSwitchIp();
        }

        sipAddress = "sip:" + sipAuthInfo.getUsername() + "@"
                + sipAddress + ":" + sipAuthInfo.getSwitchPort();

        try {
            // The same string is parsed twice. One address gets the transport and serves as server
            // address and route; the other stays untouched and becomes the identity.
            final Address linphoneAddress = Factory.instance().createAddress(sipAddress);
            Address sipAddressObj = Factory.instance().createAddress(sipAddress);

            if (sipAuthInfo.isTls()) {
                linphoneAddress.setTransport(TransportType.Tls);
            } else {
                linphoneAddress.setTransport(TransportType.Tcp);
                // Only the TCP path sets the port again; the TLS path keeps the port parsed from
                // the string.
                linphoneAddress.setPort(sipAuthInfo.getSwitchPort());
            }

            final ProxyConfig proxyConfig = linphoneCore.createProxyConfig();
            // Registration expiry in seconds.
            proxyConfig.setExpires(600);
            proxyConfig.setIdentityAddress(sipAddressObj);
            proxyConfig.setServerAddr(linphoneAddress.asStringUriOnly());
            SipLog.data("linphoneAddress.asStringUriOnly() ::  " + linphoneAddress.asStringUriOnly());
            proxyConfig.setRoute(linphoneAddress.asStringUriOnly());//set outbound proxy

            // Permanent headers from auth info are applied first, then the one-shot temp headers,
            // which are cleared once copied so they reach only this registration.
            if (sipAuthInfo.getxHeaders().size() > 0) {
                for (String key : sipAuthInfo.getxHeaders().keySet()) {
                    proxyConfig.setCustomHeader(key, sipAuthInfo.getxHeaders().get(key));
                }
            }

            if (SipConfiguration.getInstance().getTempXHeaders().size() > 0) {
                for (String key : SipConfiguration.getInstance().getTempXHeaders().keySet()) {
                    proxyConfig.setCustomHeader(key, SipConfiguration.getInstance().getTempXHeaders().get(key));
                }
                SipConfiguration.getInstance().getTempXHeaders().clear();
                SipLog.message("SipManager :: Cleared Temp x headers ::  done");
            }


            proxyConfig.setRegisterEnabled(true);
            linphoneCore.addProxyConfig(proxyConfig);

            // The username comes from the parsed address and the realm argument is the proxy
            // domain.
            final AuthInfo authInfo = Factory.instance().createAuthInfo(linphoneAddress.getUsername(), null, sipAuthInfo.getPassword(), null, null, proxyConfig.getDomain());
            linphoneCore.addAuthInfo(authInfo);
            linphoneCore.setDefaultProxyConfig(proxyConfig);
            linphoneCore.setNetworkReachable(true);
        } catch (final RuntimeException e) {
            SipLog.error("Unable to do sip registration");
            cleanupErrorPreference();
            stopSipService();
        } catch (Exception e) {
            SipLog.sipTrace(TAG, "startSipLibrary ::: " + e.toString());
            cleanupErrorPreference();
            stopSipService();
        }
    }

    /**
     * Registers or unregisters this object as the proximity listener, guarded by
     * mProximitySensingEnabled. Disabling also releases a held wakelock, so the screen is not left
     * off after the call.
     */
    private void enableProximitySensing(boolean enable) {
        if (enable) {
            if (!mProximitySensingEnabled) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                mProximitySensingEnabled = true;
            }
        } else {
            if (mProximitySensingEnabled) {
                mSensorManager.unregisterListener(this);
                mProximitySensingEnabled = false;

                if (mProximityWakelock.isHeld()) {
                    mProximityWakelock.release();
                }
            }
        }
    }

    /**
     * Wraps a Core call in a VCall carrying its direction, its free-call flag and its video flag.
     */
    private VCall getCall(Call incomingCall, boolean isIncoming, boolean isFree, boolean isVideoCall) {
        VCall vCall = new VCall(isIncoming);
        vCall.setAppCall(isFree);
        vCall.setLinphoneCall(incomingCall, isVideoCall);
        return vCall;
    }

    /**
     * Searches every call of every session in a linear scan, comparing Core calls with equals;
     * returns null when no session holds the call.
     */
    private VCallSession getCallSession(Call call) {
        SipLog.method(this, "getCallSession");

        for (VCallSession session : callSessionList) {
            for (VCall vCall : session.getCalls()) {
                if (vCall.getLinphoneCall().equals(call)) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Wall-clock milliseconds, widened to a double.
     */
    public static double getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Goes through getManager, so the first use creates the singleton; returns null before
     * initSipLibrary or after teardown.
     */
    public static Core getLinphoneCore() {
        return getManager().linphoneCore;
    }

    /**
     * The first call runs the constructor, which copies assets to storage.
     */
    public static SipManager getManager() {
        if (ourInstance == null) {
            ourInstance = new SipManager();
        }

        return ourInstance;
    }

    /**
     * Before Android M (API 23) permissions are granted at install, so RECORD_AUDIO counts as
     * held; from M on the runtime grant is checked.
     */
    public static boolean hasMicrophoneAccess() {
        Context context = SipConfiguration.getInstance().getAppContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * A reading counts as near when it is below 4.001 cm, or below the sensor's maximum range when
     * that range is smaller. With a max range of 5, a reading of 0 is near and 5 is far. With a
     * binary sensor of max range 1, the threshold drops to 1, so 0 is near and 1 is far.
     */
    private static Boolean isProximitySensorNearby(final SensorEvent event) {
        float threshold = 4.001f;
        final float distanceInCm = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();
        SipLog.sipTrace(TAG, "Proximity sensor report [" + distanceInCm + "] , for max range [" + maxDistance + "]");
        if (maxDistance <= threshold) {
            threshold = maxDistance;
        }
        return distanceInCm < threshold;
    }

    /**
     * False only when headers are mandatory and the header map is empty; when headers are not
     * mandatory, any map passes.
     */
    private boolean isValidCustomHeaders() {
        return !(sipAuthInfo.isxHeaderMandatory() && sipAuthInfo.getxHeaders().size() == 0);
    }

    /**
     * Runs on the main thread for each call state and always ends with one sipStatusUpdate
     * broadcast carrying the state code. Depending on the state, the broadcast also carries caller
     * details, a secondCall bundle or a missed-call flag. Incoming calls create a session or are
     * rejected; other states go to the session that owns the call.
     */
    private void onCall(Core core, Call call, Call.State state, String cause) {
        SipLog.sipTrace(TAG, "onCall :: callState :: " + state);

        boolean isVideoCall = false;
        boolean isAppCall = false;

        boolean isIncoming = false;

        Intent intent = new Intent("com.brivovik.mno.sipStatusUpdate");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("com.brivovik.mno.sipStatusUpdate", 1);
        intent.putExtra("sipCurrentCallStatus", state.toInt());

        // The output device is chosen again as soon as an outgoing call starts ringing.
        if (state == Call.State.OutgoingRinging) {
            setDefaultOutputAudioDevice();
        }

        // Incoming calls are classified from the remote custom headers before the VCall is built.
        if (state == Call.State.IncomingReceived) {
            isAppCall = isAppCall(call);
            isVideoCall = isVideoCall(call);
            isIncoming = true;
            VCall incomingCall = getCall(call, isIncoming, isAppCall, isVideoCall);
            SipLog.message("Received an incoming call");
            SipLog.message("Incoming Call From :: " + incomingCall.getRemoteNumber());

            intent.putExtra("sipDialedNumber", incomingCall.getRemoteNumber());

            // sipCallType 5 marks a free call and uses the fixed caller id free; 4 marks a normal
            // call and uses the remote display name.
            if (isAppCall) {
                intent.putExtra("sipCallType", 5);
                intent.putExtra("sipCallerId", "free");
            } else {
                intent.putExtra("sipCallType", 4);
                intent.putExtra("sipCallerId", call.getRemoteAddress().getDisplayName());
            }

            // Only one active session is allowed. A second incoming call is answered busy, gets no
            // session, and its details travel in the secondCall bundle.
            if (getCurrentCallSession() != null) {
                Bundle bundleAlreadyAttachedCall = new Bundle();
                bundleAlreadyAttachedCall.putString("callId", incomingCall.getCallId());
                bundleAlreadyAttachedCall.putString("remoteNumber", incomingCall.getRemoteNumber());
                bundleAlreadyAttachedCall.putString("callerId", incomingCall.getCallerId());
                bundleAlreadyAttachedCall.putBoolean("isAppCall", incomingCall.isAppCall());
                bundleAlreadyAttachedCall.putBoolean("isIncomingCall", incomingCall.isIncomingCall());
                bundleAlreadyAttachedCall.putBoolean("isCallAnswered", incomingCall.isCallAnswered());
                bundleAlreadyAttachedCall.putBoolean("isVideoCall", incomingCall.isVideoCall());
                bundleAlreadyAttachedCall.putBoolean("isValidCall", incomingCall.isValidCall());
                bundleAlreadyAttachedCall.putDouble("timeStamp", incomingCall.getTimestamp());
                bundleAlreadyAttachedCall.putDouble("callType", incomingCall.getCallType());
                bundleAlreadyAttachedCall.putDouble("callStartAt", incomingCall.callStartAt());
                intent.putExtra("secondCall", bundleAlreadyAttachedCall);
                SipLog.sipTrace(TAG, "Already user is in another call. Sending busy tone...");
                incomingCall.busy();
            } else {
                setDefaultOutputAudioDevice();
                VCallSession callSession = newCallSession(incomingCall);
                addCallSession(callSession);
            }
        } else {
            // For every other state the owning session is looked up. It is null for calls never
            // added, such as a call from makeCall until someone adds it with addCallSession.
            VCallSession callSession = getCallSession(call);

            if (callSession != null && callSession.getCurrentCall() != null) {
                SipLog.sipTrace(TAG, "onCallState :: Current call session :: remote number :: " +
                        callSession.getCurrentCall().getRemoteNumber());
            }

            if (state != Call.State.OutgoingInit) {
                if (state == Call.State.Connected) {
                    // Proximity sensing is turned on only when the remote params lack the video
                    // header.
                    enableProximitySensing(!isVideoCall(call));
                    stopRingtone();

                    // For incoming calls, the output device is chosen again once the call
                    // connects.
                    if (callSession != null && callSession.isIncomingCall()) {
                        setDefaultOutputAudioDevice();
                    }

                    if (Hacks.needSoftvolume()) {
                        SipLog.sipTrace(TAG, "Using soft volume audio hack");
                    }

                } else if (state == Call.State.StreamsRunning) {
                    setDefaultOutputAudioDevice();
                } else if (state == Call.State.Error) {
                    enableProximitySensing(false);
                    callEnded();
                }
            }

            // On End, a session with no listener is removed here; a session with a listener
            // receives the End state instead. A missed-call notification is requested when the
            // call was incoming, never answered and not rejected by the user.
            if (state == Call.State.End) {
                enableProximitySensing(false);
                callEnded();
                enableSpeaker(false);
                stopRingtone();

                if (callSession == null) {
                    SipLog.sipTrace(TAG, "No call session found :: " + state);
                } else if (callSession.getListener() == null) {
                    SipLog.sipTrace(TAG, "No call listener found :: " + state);
                    if (!callSession.isCallAnswered() && callSession.isIncomingCall() && !callSession.isRejectedByUser()) {
                        intent.putExtra("needMissedCallNotification", true);
                    }

                    removeCallSession(callSession);
                } else {
                    if (!callSession.isCallAnswered() && callSession.isIncomingCall() && !callSession.isRejectedByUser()) {
                        intent.putExtra("needMissedCallNotification", true);
                    }
                    callSession.onCall(call, state.toInt(), cause);
                }
            } else {
                // Intermediate states go to the session together with the cause taken from the
                // custom cause header.
                if (callSession != null) {
                    callSession.onCall(call, state.toInt(), cause);
                } else {
                    SipLog.sipTrace(TAG, "No call session found :: " + state);
                }
            }
        }

        // setPackage limits the broadcast to this app's own package.
        appContext.sendBroadcast(intent);
    }

    /**
     * Deletes the two linphonerc files and rootca.pem, then replaces the singleton with a new
     * instance whose constructor copies them again from raw resources. The new instance starts
     * with no core, REGISTRATION_NONE, no listener and an empty session list.
     */
    private static void resetManager() {
        String lFilePath = appContext.getFilesDir().getAbsolutePath();
        String linphoneConfigFile = lFilePath + "/.linphonerc";
        File delFile = new File(linphoneConfigFile);
        if (delFile.exists()) {
            boolean status = delFile.delete();
            SipLog.message("Config file 1 delete status " + status);
        }

        String linphoneFactoryConfigFile = lFilePath + "/linphonerc";
        delFile = new File(linphoneFactoryConfigFile);
        if (delFile.exists()) {
            boolean status = delFile.delete();
            SipLog.message("Config file 2 delete status " + status);
        }

        String linphoneRootCaFile = lFilePath + "/rootca.pem";
        delFile = new File(linphoneRootCaFile);
        if (delFile.exists()) {
            boolean status = delFile.delete();
            SipLog.message("Config file 3 delete status " + status);
        }

        ourInstance = new SipManager();
    }

    /**
     * Calls enableSpeaker only when Hacks.needGalaxySAudioHack() is true; otherwise it just logs.
     */
    private void routeAudioToSpeakerHelper(boolean speakerOn) {
        SipLog.sipTrace(TAG, "Routing audio to " + (speakerOn ? "speaker" : "earpiece") + ", disabling bluetooth audio route");
        if (Hacks.needGalaxySAudioHack()) {
            enableSpeaker(speakerOn);
        }
    }

    /**
     * Scans the Core's audio devices in list order and takes the first Bluetooth, Bluetooth A2DP,
     * headphones or headset device that can play. That device becomes the default and the output
     * of the current call, or of the core when no call exists. If none qualifies, the last
     * earpiece seen is used. List order decides, so a headset listed before a Bluetooth device
     * wins.
     */
    private void setDefaultOutputAudioDevice() {
        SipLog.method(this, "SIP :: setDefaultOutputAudioDevice ::");

        AudioDevice chosenEarpiece = null;
        AudioDevice chosenDevice = null;

        for (AudioDevice ad : linphoneCore.getAudioDevices()) {
            SipLog.sipTrace(TAG, "SIP :: setDefaultOutputAudioDevice :: Name: " + ad.getDriverName()
                    + " Type: "  + ad.getType()+ " Cap: " + ad.getCapabilities());

            if (((ad.getType() == AudioDevice.Type.Bluetooth)
                    || (ad.getType() == AudioDevice.Type.BluetoothA2DP))
                    && (ad.getCapabilities() == AudioDevice.Capabilities.CapabilityAll
                    || ad.getCapabilities() == AudioDevice.Capabilities.CapabilityPlay)) {
                SipLog.sipTrace(TAG, "SIP :: setDefaultOutputAudioDevice :: Enabling Bluetooth inside default method");
                chosenDevice = ad;
                linphoneCore.setDefaultOutputAudioDevice(ad);
                if (linphoneCore.getCurrentCall() != null) {
                    linphoneCore.getCurrentCall().setOutputAudioDevice(ad);
                } else {
                    linphoneCore.setOutputAudioDevice(ad);
                }
                break;
            }

            if ((ad.getType() == AudioDevice.Type.Headphones)
                    && (ad.getCapabilities() == AudioDevice.Capabilities.CapabilityAll
                    || ad.getCapabilities() == AudioDevice.Capabilities.CapabilityPlay)) {
                chosenDevice = ad;
                linphoneCore.setDefaultOutputAudioDevice(ad);
                if (linphoneCore.getCurrentCall() != null) {
                    linphoneCore.getCurrentCall().setOutputAudioDevice(ad);
                } else {
                    linphoneCore.setOutputAudioDevice(ad);
                }
                break;
            }

            if ((ad.getType() == AudioDevice.Type.Headset)
                    && (ad.getCapabilities() == AudioDevice.Capabilities.CapabilityAll
                    || ad.getCapabilities() == AudioDevice.Capabilities.CapabilityPlay)) {
                chosenDevice = ad;
                linphoneCore.setDefaultOutputAudioDevice(ad);
                if (linphoneCore.getCurrentCall() != null) {
                    linphoneCore.getCurrentCall().setOutputAudioDevice(ad);
                } else {
                    linphoneCore.setOutputAudioDevice(ad);
                }
                break;
            }

            if (ad.getType() == AudioDevice.Type.Earpiece) {
                SipLog.sipTrace(TAG, "SIP :: setDefaultOutputAudioDevice :: Chosen earpiece inside default method");
                chosenEarpiece = ad;
            }
        }

        // The earpiece fallback applies only when no playing accessory was chosen above.
        if (linphoneCore != null && chosenDevice == null && chosenEarpiece != null) {
            linphoneCore.setDefaultOutputAudioDevice(chosenEarpiece);
            SipLog.sipTrace(TAG, "SIP :: setDefaultOutputAudioDevice :: Enabling earpiece inside default method");
            if (linphoneCore.getCurrentCall() != null) {
                linphoneCore.getCurrentCall().setOutputAudioDevice(chosenEarpiece);
            } else {
                linphoneCore.setOutputAudioDevice(chosenEarpiece);
            }
        }
    }

    /**
     * Sets reachability again only while registration is still in progress and the device reports
     * a network.
     */
    private void setNetworkTrue() {
        if (SipController.isNetworkAvailable(appContext)) {
            if (linphoneCore != null && currentStatus == SipManager.REGISTRATION_PROGRESS) {
                SipLog.sipTrace(TAG, "onNetworkReachable :: Updating network reachable status in sip");
                linphoneCore.setNetworkReachable(true);
            }
        }
    }

    /**
     * Prepares a started core for registration: user agent, ring and ringback files, certificates,
     * echo cancellation and gains, video, and camera ids. It then registers the screen and
     * phone-state receivers. onGlobalStateChanged calls it when the core turns On, and
     * callRegistration runs right after.
     */
    private void startSipLibrary() {
        SipLog.sipTrace(TAG, "startSipLibrary");

        // Auth info is read again here, so changes made in SipConfiguration since construction
        // take effect.
        sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();
        if (sipAuthInfo == null) {
            SipLog.sipTrace(TAG, "SipManager :: startSipLibrary :: Sip auth information is not available. Stopping sip service...");
            stopSipService();
            return;
        }

        linphoneCore.setZrtpSecretsFile(basePath + "/zrtp_secrets");
        addUserAgent();

        // With native ringing enabled, the Core's own ring file is cleared.
        if (SipConfiguration.getInstance().isEnableNativeRinging()) {
            linphoneCore.setNativeRingingEnabled(true);
            linphoneCore.setRing(null);
        } else {
            linphoneCore.setRing(ringToneFile);
        }

        linphoneCore.setRingback(ringBackFile);
        linphoneCore.setPlayFile(ringBackFile);
        linphoneCore.setUserCertificatesPath(userCertificatePath);

        // With a hardware echo canceller the software one is turned off and mic gain set to 2.5
        // dB. Otherwise software cancellation is on with 3 dB mic gain. Playback gain is 3 dB
        // either way.
        if (Hacks.hasBuiltInEchoCanceller()) {
            SipLog.message("SipManager :: start sip :: has buildin echo canceller");
            linphoneCore.setEchoCancellationEnabled(false);
            linphoneCore.setMicGainDb(2.5f);
            linphoneCore.setPlaybackGainDb(3f);
        } else {
            SipLog.message("SipManager :: start sip :: doesn't have buildin echo canceller");
            linphoneCore.setEchoCancellationEnabled(true);
            linphoneCore.setMicGainDb(3f);
            linphoneCore.setPlaybackGainDb(3f);
        }

        linphoneCore.setVideoCaptureEnabled(SipConfiguration.getInstance().isVideoCall());
        linphoneCore.setVideoPreviewEnabled(SipConfiguration.getInstance().isVideoCall());

        // This config key keeps calls running when another app takes audio focus.
        linphoneCore.getConfig().setBool("audio", "android_pause_calls_when_audio_focus_lost", false);

        if (SipConfiguration.getInstance().isVideoCall()) {
            AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
            SipLog.sipTrace(TAG, "start SIP lib :: cameras :: " + cameras);

            // A later camera with the same facing overwrites an earlier id, and the loop stops
            // once both a front and a back id are known.
            for (final AndroidCameraConfiguration.AndroidCamera androidCamera : cameras) {
                SipLog.sipTrace(TAG, "start SIP lib :: cameras info :: " + androidCamera.id);
                if (androidCamera.frontFacing) {
                    frontCameraId = androidCamera.id;
                } else {
                    backCameraId = androidCamera.id;
                }

                if (frontCameraId > -1 && backCameraId > -1) {
                    break;
                }
            }
        }

        // These receivers are unregistered in destroySipLibrary's finally block, even when the
        // teardown throws.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        appContext.registerReceiver(keepAliveReceiver, filter);

        IntentFilter filter1 = new IntentFilter("android.intent.action.PHONE_STATE");
        appContext.registerReceiver(nativeCallReceiver, filter1);
    }

    /**
     * Stops and releases the ring player only if one exists, and always cancels any vibration.
     */
    private void stopRingtone() {
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    /**
     * Does nothing when there is no core; otherwise runs the full teardown, which itself stops
     * early when the app is in the foreground and offline.
     */
    public static void stopSipService() {
        SipLog.method(getManager(), "stopSipService");
        if (getLinphoneCore() != null) {
            getManager().destroySipLibrary();
        }
    }

    /**
     * Appended sessions rank after earlier ones in getCurrentCallSession.
     */
    public void addCallSession(VCallSession callSession) {
        callSessionList.add(callSession);
    }

    /**
     * True when the Core reports at least one call, whatever its state.
     */
    public boolean anyActiveCall() {
        return linphoneCore != null && linphoneCore.getCalls().length > 0;
    }

    /**
     * Tears the core down. In the foreground with no network or with airplane mode on, it only
     * marks the network unreachable and keeps everything. Otherwise it clears credentials and
     * stops the timer and any pending runnable. It then stops the core, drops this listener and
     * unregisters the receivers. Finally it nulls the core, resets status, replaces the singleton
     * via resetManager and broadcasts a stop.
     */
    public void destroySipLibrary() {
        SipLog.sipTrace(TAG, "destroySipLibrary");

        if (SipController.isRunningInForeground()) {
            if (!SipController.isNetworkAvailable(appContext) ||
                    SipController.isAirplaneModeOn(appContext)) {
                SipLog.message("SipManager :: destroy sip :: Looks like there is no internet in this phone.");
                linphoneCore.setNetworkReachable(false);
                return;
            }
        }

        destroyingSipStack = true;
        isCodecsConfigured = false;

        try {
            clearUserInfo();
            // Both the timer task and the queued handler runnable are stopped, so no further
            // iterate() reaches the stopping core.
            if (timerTask != null) {
                timerTask.cancel();
            }

            if (mHandler != null && sipIterator != null) {
                mHandler.removeCallbacks(sipIterator);
            }

            SipLog.message("canceling scheduled timer");
            scheduledTimer.cancel();

            linphoneCore.setNetworkReachable(false);
            SipLog.message("Destroying sip engine");
            linphoneCore.stop();
            SipLog.message("Removing core listener");
            linphoneCore.removeListener(this);
            SipLog.message("Destroyed sip engine");
        } catch (final RuntimeException e) {
            SipLog.sipTrace(TAG, "Runtime Exception :: Unable to destroy sip library");
        } catch (Exception e) {
            SipLog.sipTrace(TAG, "Exception :: destroySipLibrary ::: " + e.toString());
        } finally {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // teardown runs before startSipLibrary. Each receiver is caught separately so one
            // failure does not skip the other.
            try {
                if (keepAliveReceiver != null) {
                    appContext.unregisterReceiver(keepAliveReceiver);
                }
            } catch (Exception e) {
                SipLog.sipTrace(TAG, "Unable to remove keep alive receiver :: " + e.toString());
            }

            try {
                if (nativeCallReceiver != null) {
                    appContext.unregisterReceiver(nativeCallReceiver);
                }
            } catch (Exception e) {
                SipLog.sipTrace(TAG, "Unable to remove native call receiver :: " + e.toString());
            }

            // Done in finally, so the core reference and the status reset happen even if stopping
            // threw.
            linphoneCore = null;
            currentStatus = REGISTRATION_NONE;
        }

        destroyingSipStack = false;
        // From here getManager returns the new instance; this object is used only to send the
        // broadcast below.
        resetManager();

        Intent intent = new Intent("com.brivovik.mno.sipStatusUpdate");
        intent.putExtra("com.brivovik.mno.sipStatusUpdate", 0);
        intent.putExtra("stopSipService", true);
        intent.putExtra("sipRegistrationStatus", REGISTRATION_NONE);
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * Copies pending temp headers into the default proxy config between edit and done, clears
     * them, then refreshes registrations. Nothing happens without a default proxy or without temp
     * headers.
     */
    public void doReregistration() {
        SipLog.sipTrace(TAG, "doReregistration");

        ProxyConfig proxyConfig = linphoneCore.getDefaultProxyConfig();

        if (proxyConfig != null && SipConfiguration.getInstance().getTempXHeaders().size() > 0) {
            proxyConfig.edit();

            Set<String> uris = SipConfiguration.getInstance().getTempXHeaders().keySet();
            SipLog.message("getTempXHeaders ::  done");
            for (String key : uris) {
                proxyConfig.setCustomHeader(key, SipConfiguration.getInstance().getTempXHeaders().get(key));
                SipLog.message("for temp keys ::  done");
                SipLog.message("for temp key ::  " + key);
                SipLog.message("for temp key value ::  " + SipConfiguration.getInstance().getTempXHeaders().get(key));
            }

            SipConfiguration.getInstance().getTempXHeaders().clear();
            SipLog.message("SipManager :: Cleared Temp x headers ::  done");

            proxyConfig.done();
            linphoneCore.refreshRegisters();
        }
    }

    /**
     * With enable true, picks the first speaker. With false, picks the first playing Bluetooth,
     * headphones or headset device, or else the last earpiece. The choice becomes the default and
     * the output of the current call, or of the core when no call is active. If nothing matched,
     * null is passed on.
     */
    public void enableSpeaker(boolean enable) {
        AudioDevice chosenDevice = null;
        try {
            for (AudioDevice ad : linphoneCore.getAudioDevices()) {
                SipLog.sipTrace(TAG, "SIP :: setDefaultOutputAudioDevice ::2 Name: " + ad.getDriverName()
                        + " Type: " + ad.getType() + " Cap: " + ad.getCapabilities());
                if (enable) {
                    if (ad.getType() == AudioDevice.Type.Speaker) {
                        chosenDevice = ad;
                        break;
                    }
                } else {
                    if (((ad.getType() == AudioDevice.Type.Bluetooth)
                            || (ad.getType() == AudioDevice.Type.BluetoothA2DP))
                            && (ad.getCapabilities() == AudioDevice.Capabilities.CapabilityAll
                            || ad.getCapabilities() == AudioDevice.Capabilities.CapabilityPlay)) {
                        chosenDevice = ad;
                        break;
                    }

                    if ((ad.getType() == AudioDevice.Type.Headphones)
                            && (ad.getCapabilities() == AudioDevice.Capabilities.CapabilityAll
                            || ad.getCapabilities() == AudioDevice.Capabilities.CapabilityPlay)) {
                        chosenDevice = ad;
                        break;
                    }

                    if ((ad.getType() == AudioDevice.Type.Headset)
                            && (ad.getCapabilities() == AudioDevice.Capabilities.CapabilityAll
                            || ad.getCapabilities() == AudioDevice.Capabilities.CapabilityPlay)) {
                        chosenDevice = ad;
                        break;
                    }

                    if (ad.getType() == AudioDevice.Type.Earpiece) {
                        chosenDevice = ad;
                    }
                }
            }

            if (linphoneCore != null) {
                linphoneCore.setDefaultOutputAudioDevice(chosenDevice);
                if (linphoneCore.getCurrentCall() != null) {
                    linphoneCore.getCurrentCall().setOutputAudioDevice(chosenDevice);
                } else {
                    linphoneCore.setOutputAudioDevice(chosenDevice);
                }

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first session in list order whose isActive is true, or null; onCall uses it to
     * decide whether a new incoming call is busy.
     */
    public VCallSession getCurrentCallSession() {
        for (VCallSession session : callSessionList) {
            if (session.isActive()) {
                return session;
            }
        }

        return null;
    }

    public int getCurrentStatus() {
        return this.currentStatus;
    }

    /**
     * Returns the default proxy's domain, or null when there is no core or no proxy.
     */
    public String getRegisteredDomain() {
        if (linphoneCore != null) {
            ProxyConfig proxyConfig = linphoneCore.getDefaultProxyConfig();
            if(proxyConfig != null) {
                return proxyConfig.getDomain();
            }
        }

        return null;
    }

    public SipManagerListener getSipListener() {
        return sipListener;
    }

    /**
     * Asks the camera configuration directly rather than using frontCameraId.
     */
    public boolean hasFrontCamera() {
        SipLog.sipTrace(TAG, "hasFrontCamera");
        return AndroidCameraConfiguration.hasFrontCamera();
    }

    /**
     * Entry point. From REGISTRATION_NONE it moves to PROGRESS, builds the Core from the two
     * config files, adds this listener and starts it. It then schedules iteration at once and
     * every 20 ms; any failure stops the service. From SUCCESS it only reports success again to
     * the listener, and from any other status it stops the service.
     */
    public void initSipLibrary() {
        SipLog.sipTrace(TAG, "initSipLibrary");

        if (currentStatus == REGISTRATION_NONE) {
            currentStatus = REGISTRATION_PROGRESS;

            try {
                final Factory factory = Factory.instance();
                // Library debug output and logcat logging both follow the debug flag in
                // SipConfiguration.
                factory.setDebugMode(SipConfiguration.getInstance().isDebugMode(), "Linphone");
                factory.enableLogcatLogs(SipConfiguration.getInstance().isDebugMode());

                Factory.instance().enableLogcatLogs(SipConfiguration.getInstance().isDebugMode());

                // The user config path comes first and the factory config path second.
                final Config linphoneConfig = Factory.instance().createConfigWithFactory(
                        linphoneConfigFile, linphoneFactoryConfigFile);

                linphoneCore = Factory.instance().createCoreWithConfig(
                        linphoneConfig, appContext);

                // Returns with status left at PROGRESS, so a later initSipLibrary call goes to the
                // stop branch.
                if (linphoneCore == null) {
                    SipLog.error("SipManager :: initSipLibrary :: Invalid linphone core is created");
                    return;
                }

                SipLog.message("SipManager :: initSipLibrary :: linphone core is created successfully");
                linphoneCore.addListener(this);
                linphoneCore.start();

                scheduledTimer = new Timer();
                // Zero initial delay and a 20 ms period; timerTask posts the iterate runnable.
                scheduledTimer.schedule(timerTask, 0, 20);
            } catch (final RuntimeException re) {
                re.printStackTrace();
                SipLog.sipTrace(TAG, "Going to stop sip service :: Unable to create sip core configuration :: " + re.getMessage());
                stopSipService();
            } catch (final UnsatisfiedLinkError ule) {
                ule.printStackTrace();
                SipLog.error("Going to stop sip service :: Got link error while creating SIP core configuration :: " + ule.getMessage());
                stopSipService();
            } catch (Exception e) {
                e.printStackTrace();
                SipLog.sipTrace(TAG, "Going to stop sip service :: initSipLibrary ::: " + e.toString());
                stopSipService();
            }
        } else if (currentStatus == REGISTRATION_SUCCESS) {
            SipLog.sipTrace(TAG, "Current sip registration status is " + currentStatus);
            if (sipListener != null) {
                sipListener.sipRegistrationState(REGISTRATION_SUCCESS, "");
            }
        } else {
            SipLog.sipTrace(TAG, "Going to stop sip service :: Current sip registration status is " + currentStatus);
            stopSipService();
        }
    }

    /**
     * A call counts as a free app call when its remote params carry the free-call header with any
     * value; a null call or null params give false.
     */
    public boolean isAppCall(Call call) {
        if (call == null) {
            return false;
        }

        CallParams params = call.getRemoteParams();

        if (params == null || params.getCustomHeader(HEADER_FREE_CALL_KEY) == null)
            return false;

        return true;
    }

    public boolean isDestroyingSipStack() {
        return this.destroyingSipStack;
    }

    /**
     * Same test as isAppCall, using the video-call header.
     */
    public boolean isVideoCall(Call call) {
        if (call == null) {
            return false;
        }

        CallParams params = call.getRemoteParams();

        if (params == null || params.getCustomHeader(HEADER_VIDEO_CALL_KEY) == null)
            return false;

        return true;
    }

    /**
     * Places an outgoing call to destination at the default proxy domain; for example, destination
     * 200 with domain d gives sip:200@d, over the registration's transport. Headers are added in
     * this order: auth-info headers, then video and free markers whose value equals their name,
     * then the caller's headers. Returns a VCall, or null when the core is missing, the invite
     * returns null or anything throws.
     */
    public VCall makeCall(String destination, boolean isVideoCallRequested, boolean isFreeCall, Map<String, String> xHeaders) {
        SipLog.sipTrace(TAG, "makeCall : " + destination);

        if (linphoneCore != null) {
            try {
                String sipAddress = "sip:" + destination + "@"
                                + linphoneCore.getDefaultProxyConfig().getDomain();
                SipLog.sipTrace(TAG, "Identity ::: " + sipAddress);
                Address lAddress = linphoneCore.interpretUrl(sipAddress);

                if (sipAuthInfo.isTls()) {
                    lAddress.setTransport(TransportType.Tls);
                } else {
                    lAddress.setTransport(TransportType.Tcp);
                }

                CallParams params = linphoneCore.createCallParams(null);
                params.setEarlyMediaSendingEnabled(true);

                if (sipAuthInfo.getxHeaders() != null) {
                    for (String key : sipAuthInfo.getxHeaders().keySet()) {
                        params.addCustomHeader(key, sipAuthInfo.getxHeaders().get(key));
                    }
                }

                params.setAudioEnabled(true);
                params.setVideoEnabled(isVideoCallRequested);

                if (isVideoCallRequested) {
                    params.addCustomHeader(HEADER_VIDEO_CALL_KEY, HEADER_VIDEO_CALL_KEY);
                }

                if (isFreeCall ) {
                    params.addCustomHeader(HEADER_FREE_CALL_KEY, HEADER_FREE_CALL_KEY);
                }

                if (xHeaders != null) {
                    for(String key : xHeaders.keySet()) {
                        params.addCustomHeader(key, xHeaders.get(key));
                    }
                }

                // An audio call placed while another call exists first puts the core into
                // conference mode, when conferencing is enabled.
                if (!isVideoCallRequested && anyActiveCall() && SipConfiguration.getInstance().isConferenceEnabled()) {
                    if (linphoneCore.isInConference()) {
                        SipLog.sipTrace(TAG, "Linphone core is already in conference state");
                    } else {
                        boolean state = linphoneCore.enterConference();
                        SipLog.sipTrace(TAG, "Enter conference status :: " + state);
                    }
                }

                // No session is created here; the caller adds one if it needs one.
                Call call = linphoneCore.inviteAddressWithParams(lAddress, params);
                if (call != null) {
                    VCall vCall = getCall(call, false, isFreeCall, isVideoCallRequested);
                    SipLog.sipTrace(TAG, "Call is establized");
                    return vCall;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SipLog.sipTrace(TAG, "Unable to make call");
            }
        } else {
            SipLog.sipTrace(TAG, "Linphone is not initialized properly");
        }

        return null;
    }

    /**
     * Creates a session holding just this call; it is not added to callSessionList.
     */
    public VCallSession newCallSession(VCall call) {
        VCallSession callSession = new VCallSession();
        callSession.addCall(call);
        return callSession;
    }

    /**
     * Only logs; registration is handled in onRegistrationStateChanged.
     */
    @Override
    public void onAccountRegistrationStateChanged(Core lc, Account account, RegistrationState registrationState, String s) {
        SipLog.sipTrace(TAG, "onAccountRegistrationStateChanged");
    }

    @Override
    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
    }

    /**
     * When the device list changes during a call, a speaker output already chosen for that call is
     * kept. Otherwise the default choice runs again, so, for example, a newly listed headset is
     * picked up.
     */
    @Override
    public void onAudioDevicesListUpdated(Core core) {
        if(linphoneCore.getCurrentCall() != null && linphoneCore.getCurrentCall().getOutputAudioDevice().getType() ==
                AudioDevice.Type.Speaker) {
            return;
        } else {
            setDefaultOutputAudioDevice();
        }
    }

    /**
     * Returns at once when TLS support is disabled in configuration. Otherwise it builds the
     * address and proxy settings the same way doSipRegistration does; any exception clears the
     * saved old-switch keys and stops the service.
     */
    @Override
    public void onAuthenticationRequested(Core lc, AuthInfo authInfo, AuthMethod authMethod) {
        SipLog.sipTrace(TAG, "onAuthenticationRequested");

        if (!SipConfiguration.getInstance().isTlsSupportEnabled()) {
            SipLog.sipTrace(TAG, "TLS is not enabled to support");
            return;
        }

        String sipAddress;
        if (sipAuthInfo.isTls()) {
            sipAddress = sipAuthInfo.getSwitchDomain();
        } else {
            sipAddress = sipAuthInfo.getSwitchIp();
        }

        sipAddress = "sip:" + sipAuthInfo.getUsername() + "@"
                + sipAddress + ":" + sipAuthInfo.getSwitchPort();

        try {
            final Address linphoneAddress = Factory.instance().createAddress(sipAddress);
            Address sipAddressObj = Factory.instance().createAddress(sipAddress);

            if (sipAuthInfo.isTls()) {
                linphoneAddress.setTransport(TransportType.Tls);
            } else {
                linphoneAddress.setTransport(TransportType.Tcp);
                linphoneAddress.setPort(sipAuthInfo.getSwitchPort());
            }

            final ProxyConfig proxyConfig = linphoneCore.createProxyConfig();
            proxyConfig.setExpires(600);
            proxyConfig.setIdentityAddress(sipAddressObj);
            proxyConfig.setServerAddr(linphoneAddress.asStringUriOnly());
            SipLog.data("SIP :: onAuthenticationRequested :: linphoneAddress.asStringUriOnly() ::  " + linphoneAddress.asStringUriOnly());
            proxyConfig.setRoute(linphoneAddress.asStringUriOnly());//set outbound proxy

            Factory.instance().createAuthInfo(linphoneAddress.getUsername(), null, sipAuthInfo.getPassword(), null, null, proxyConfig.getDomain());
        } catch (final RuntimeException e) {
            SipLog.error("SIP :: onAuthenticationRequested :: Unable to do sip registration");
            cleanupErrorPreference();
            stopSipService();
        } catch (Exception e) {
            SipLog.sipTrace(TAG, "SIP :: onAuthenticationRequested ::: " + e.toString());
            cleanupErrorPreference();
            stopSipService();
        }
    }

    /**
     * Only logs.
     */
    @Override
    public void onBuddyInfoUpdated(Core lc, Friend lf) {
        SipLog.sipTrace(TAG, "onBuddyInfoUpdated");
    }

    @Override
    public void onCallCreated(Core lc, Call call) {
        SipLog.sipTrace(TAG, "onCallCreated");
    }

    @Override
    public void onCallEncryptionChanged(Core lc, Call call, boolean b, String s) {
        SipLog.sipTrace(TAG, "onCallEncryptionChanged");
    }

    @Override
    public void onCallGoclearAckSent(Core lc, Call call) {
        SipLog.sipTrace(TAG, "onCallGoclearAckSent");
    }

    @Override
    public void onCallIdUpdated(Core lc, String s, String s1) {
        SipLog.sipTrace(TAG, "onCallIdUpdated");
    }

    @Override
    public void onCallLogUpdated(Core lc, CallLog callLog) {
        // Only logs the call log entry.
        SipLog.sipTrace(TAG, "onCallLogUpdated :: " + callLog.toStr());
    }

    /**
     * Reads the cause header on the callback thread, then posts onCall to the main looper with
     * zero delay. So it runs after work already queued there, in the order the callbacks arrived.
     */
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        String cause = null;
        CallParams params = call.getRemoteParams();
        if (params != null) {
            cause = params.getCustomHeader(HEADER_CAUSE);
        }
        final String finalCause = cause;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onCall(core, call, state, finalCause);
            }
        }, 0);
    }

    @Override
    public void onCallStatsUpdated(Core lc, Call call, CallStats callStats) {
        SipLog.sipTrace(TAG, "onCallStatsUpdated");
    }

    @Override
    public void onChatRoomRead(Core lc, ChatRoom chatRoom) {
        SipLog.sipTrace(TAG, "onChatRoomRead");
    }

    @Override
    public void onChatRoomStateChanged(Core lc, ChatRoom cr, ChatRoom.State newState) {
        SipLog.sipTrace(TAG, "onChatRoomStateChanged");
    }

    @Override
    public void onChatRoomSubjectChanged(Core lc, ChatRoom chatRoom) {
        SipLog.sipTrace(TAG, "onChatRoomSubjectChanged");
    }

    /**
     * Only logs the remote provisioning status and its message.
     */
    @Override
    public void onConfiguringStatus(Core lc, ConfiguringState cs, String s) {
        SipLog.sipTrace(TAG, "configuringStatus");
        SipLog.sipTrace(TAG, "Remote provisioning status = " + cs.toString() + " (" + s + ")");
    }

    @Override
    public void onConferenceInfoReceived(Core core, ConferenceInfo conferenceInfo) {
        SipLog.sipTrace(TAG, "onConferenceInfoReceived");
    }

    @Override
    public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {
        SipLog.sipTrace(TAG, "onConferenceStateChanged");
    }

    @Override
    public void onDtmfReceived(Core lc, Call call, int i) {
        SipLog.sipTrace(TAG, "onDtmfReceived");
    }

    @Override
    public void onEcCalibrationAudioInit(Core core) {
        SipLog.sipTrace(TAG, "onEcCalibrationAudioInit");
    }

    @Override
    public void onEcCalibrationAudioUninit(Core core) {
        SipLog.sipTrace(TAG, "onEcCalibrationAudioUninit");
    }

    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus ecCalibratorStatus, int i) {
    }

    @Override
    public void onFirstCallStarted(Core lc) {
    }

    @Override
    public void onFriendListCreated(Core lc, FriendList lfl) {
        SipLog.sipTrace(TAG, "onFriendListCreated");
    }

    @Override
    public void onFriendListRemoved(Core lc, FriendList lfl) {
        SipLog.sipTrace(TAG, "onFriendListRemoved");
    }

    /**
     * When the core reaches On, stored credentials are cleared, the core is configured and
     * registration begins. Clearing comes first so only the proxy added by this registration
     * remains.
     */
    @Override
    public void onGlobalStateChanged(Core lc, GlobalState globalState, String s) {
        SipLog.sipTrace(TAG, "globalState");
        SipLog.sipTrace(TAG, "New global state [" + globalState + "]");
        if (globalState == GlobalState.On) {
            clearUserInfo();
            startSipLibrary();
            callRegistration();
        }
    }

    @Override
    public void onImeeUserRegistration(Core lc, boolean b, String s, String s1) {
    }

    @Override
    public void onInfoReceived(Core lc, Call call, InfoMessage infoMessage) {
        SipLog.sipTrace(TAG, "onInfoReceived");
    }

    @Override
    public void onIsComposingReceived(Core lc, ChatRoom lcr) {
        SipLog.sipTrace(TAG, "onIsComposingReceived");
    }

    @Override
    public void onLastCallEnded(Core lc) {
        SipLog.sipTrace(TAG, "onLastCallEnded");
    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core lc, int offset, int total) {
        SipLog.sipTrace(TAG, "onLogCollectionUploadProgressIndication");
    }

    @Override
    public void onLogCollectionUploadStateChanged(Core lc, Core.LogCollectionUploadState cuis, String info) {
        SipLog.sipTrace(TAG, "onLogCollectionUploadStateChanged");
    }

    @Override
    public void onMessageReceived(Core lc, ChatRoom lcr, ChatMessage lcm) {
        SipLog.sipTrace(TAG, "onMessageReceived");
    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core lc, ChatRoom lcr, ChatMessage lcm) {
        SipLog.sipTrace(TAG, "onMessageReceivedUnableDecrypt");
    }

    @Override
    public void onMessageSent(Core lc, ChatRoom lcr, ChatMessage lcm) {
        SipLog.sipTrace(TAG, "onMessageSent");
    }

    @Override
    public void onMessagesReceived(Core lc, ChatRoom lcr, ChatMessage[] lcms) {
        SipLog.sipTrace(TAG, "onMessagesReceived");
    }

    /**
     * Only logs; this class sets reachability itself rather than reacting here.
     */
    @Override
    public void onNetworkReachable(Core lc, boolean reachable) {
        SipLog.sipTrace(TAG, "onNetworkReachable :: " + reachable);
    }

    @Override
    public void onNewSubscriptionRequested(Core lc, Friend lf, String url) {
        SipLog.sipTrace(TAG, "onNewSubscriptionRequested");
    }

    @Override
    public void onNotifyPresenceReceived(Core lc, Friend lf) {
        SipLog.sipTrace(TAG, "onNotifyPresenceReceived");
    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String s, PresenceModel presenceModel) {
        SipLog.sipTrace(TAG, "onNotifyPresenceReceivedForUriOrTel");
    }

    @Override
    public void onNotifyReceived(Core lc, Event lev, String notifiedEvent, Content body) {
        SipLog.sipTrace(TAG, "onNotifyReceived");
    }

    @Override
    public void onNotifySent(Core core, Event event, Content content) {
        SipLog.sipTrace(TAG, "onNotifySent");
    }

    @Override
    public void onPublishStateChanged(Core lc, Event lev, PublishState ps) {
        SipLog.sipTrace(TAG, "onPublishStateChanged");
    }

    @Override
    public void onPushNotificationReceived(Core lc, String channel) {
        SipLog.sipTrace(TAG, "onPushNotificationReceived");
    }

    @Override
    public void onQrcodeFound(Core core, String s) {
        SipLog.sipTrace(TAG, "onQrcodeFound");
    }

    @Override
    public void onReferReceived(Core lc, String referTo) {
        SipLog.sipTrace(TAG, "onReferReceived");
    }

    /**
     * Maps the state to currentStatus. On Ok it filters codecs and starts a pending call; on
     * Failed it decides from the message which switch settings to keep. One sipStatusUpdate
     * broadcast follows in every case, and failures or network messages are reported to
     * SipCallManager with code 104.
     */
    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxyConfig, RegistrationState rs, String message) {
        SipLog.sipTrace(TAG, "registrationState :: " + rs);
        boolean shouldReportError = false;

        if (rs == RegistrationState.None) {
            currentStatus = REGISTRATION_NONE;
        } else if (rs == RegistrationState.Progress) {
            currentStatus = REGISTRATION_PROGRESS;
        } else if (rs == RegistrationState.Ok) {
            SipLog.message("Configure codecs");
            configureCodecs();

            currentStatus = REGISTRATION_SUCCESS;
            // A call requested before registration finished is started now.
            if (SipCallManager.getInstance().isCallInProgress()) {
                SipCallManager.getInstance().startCall();
            }
        } else {
            currentStatus = REGISTRATION_FAILED;
        }

        Intent intent = new Intent("com.brivovik.mno.sipStatusUpdate");
        intent.putExtra("com.brivovik.mno.sipStatusUpdate", 0);

        if (rs == RegistrationState.Failed) {
            SipLog.error("SIP Registration Failed :: " + message);

            intent.putExtra("stopSipService", true);

            // A failure without a message stops the service straight away.
            if (message == null) {
                stopSipService();
                SipLog.sipTrace(TAG, "Unknown error :: No sip error message to check. Just stopping the sip service");
            } else {
                // For network down, the broadcast flags it and the stored switch settings are left
                // alone.
                if (message.contains("network down")) {
                    intent.putExtra("appNetworkDown", true);
                    SipLog.error("SipManager :: Network is down :: Don't do anything here. Because service should be keep running...");
                } else {
                    // A failure while dev switch info is stored drops the temp keys, so the next
                    // registration uses saved or live keys. Otherwise saved old keys are dropped
                    // if present; if not, the live keys are saved as old ones and a reload is
                    // requested.
                    if (SipConfigPreference.getPreference().getString("vimoSwitchTempDomain") != null) {
                        SipLog.error("Error occurred with test switch info :: Going to clear the switch detail");
                        SipConfigPreference preferences = SipConfigPreference.getPreference();
                        preferences.removePreference("vimoSwitchTempIp");
                        preferences.removePreference("vimoSwitchTempDomain");
                        preferences.removePreference("vimoSwitchTempPort");
                        preferences.removePreference("vimoSwitchTempTlsEnabled");
                    } else {
                        if (SipConfigPreference.getPreference().getString("vimoSwitchIoErrorPass") != null) {
                            SipLog.error("VIMOSWITCH_ERROR_PASS :: not null :: trying to clear old switch info");
                            cleanupErrorPreference();
                        } else {
                            SipLog.error("VIMOSWITCH_ERROR_PASS :: not available :: trying to copy new switch info");
                            cleanupPreference();
                            intent.putExtra("reloadSwitchInfo", true);
                        }
                    }

                    // io error, Forbidden and Unauthorized, compared ignoring case, end with both
                    // live and saved switch keys removed and a reload requested; the two auth
                    // failures also set token.
                    if (message.equalsIgnoreCase("io error")) {
                        cleanupPreference();
                        cleanupErrorPreference();
                        intent.putExtra("reloadSwitchInfo", true);
                    } else if (message.equalsIgnoreCase("Forbidden") || message.equalsIgnoreCase("Unauthorized")) {
                        cleanupPreference();
                        cleanupErrorPreference();
                        intent.putExtra("reloadSwitchInfo", true);
                        intent.putExtra("token", true);
                    }
                }
            }
            shouldReportError = true;
        } else {
            SipLog.sipTrace(TAG, "SIP Registration status message :: " + message);
            // Non-failure states still count as errors when the message mentions Service
            // unavailable or network down.
            if(message != null) {
                if(message.contains("Service unavailable") || message.contains("network down")) {
                    intent.putExtra("appNetworkDown", true);
                    shouldReportError = true;
                }
            }
        }

        intent.putExtra("sipRegistrationStatus", currentStatus);

        if (message != null) {
            intent.putExtra("msg", message);
        }

        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);

        if (shouldReportError) {
            // Runs after the broadcast, so receivers see the status before SipCallManager handles
            // the failure.
            SipCallManager.getInstance().handleSipRegistrationFailed(104);
        }
    }

    /**
     * Events with timestamp 0 are ignored. Near readings acquire the screen-off wakelock and far
     * readings release it, and the isHeld checks keep acquire and release paired.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.timestamp == 0) return;
        if (isProximitySensorNearby(event)) {
            if (!mProximityWakelock.isHeld()) {
                mProximityWakelock.acquire();
            }
        } else {
            if (mProximityWakelock.isHeld()) {
                mProximityWakelock.release();
            }
        }
    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult versionUpdateCheckResult, String url, String s1) {
        SipLog.sipTrace(TAG, "onVersionUpdateCheckResultReceived");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom chatRoom) {
    }

    @Override
    public void onSubscribeReceived(Core lc, Event lev, String subscribeEvent, Content body) {
        SipLog.sipTrace(TAG, "onSubscribeReceived");
    }

    @Override
    public void onSubscriptionStateChanged(Core lc, Event lev, SubscriptionState state) {
        SipLog.sipTrace(TAG, "onSubscriptionStateChanged");
    }

    @Override
    public void onTransferStateChanged(Core lc, Call transfered, Call.State new_call_state) {
        SipLog.sipTrace(TAG, "onTransferStateChanged");
    }

    /**
     * Removes by equals; a session not in the list is ignored.
     */
    public void removeCallSession(VCallSession callSession) {
        callSessionList.remove(callSession);
    }

    /**
     * Like routeAudioToSpeaker, acts only when Hacks.needGalaxySAudioHack() is true.
     */
    public void routeAudioToReceiver() {
        routeAudioToSpeakerHelper(false);
    }

    /**
     * Runs the general default-device choice, so Bluetooth wins only when it is the first playing
     * accessory in the list.
     */
    public void routeAudioToBluetooth() {
        SipLog.method(this, "routeAudioToBluetooth");
        setDefaultOutputAudioDevice();
    }

    public void routeAudioToSpeaker() {
        routeAudioToSpeakerHelper(true);
    }

    public void setSipListener(SipManagerListener listener) {
        this.sipListener = listener;
    }

    /**
     * Picks the device named FrontFacingCamera or BackFacingCamera, ignoring case; the last match
     * in the list wins, and Static picture is used when none matches. A front request is refused
     * when the list has no more entries than frontCameraId, for example id 1 with a single device.
     * update(null) then applies the new device to the call.
     */
    public void switchCamera(VCall call, boolean isFrontCameraNeeded) {
        SipLog.sipTrace(TAG, "switchCamera :: " + isFrontCameraNeeded);
        String[] videoDevices = SipManager.getLinphoneCore().getVideoDevicesList();
        if (videoDevices == null || videoDevices.length == 0) {
            SipLog.sipTrace(TAG, "Invalid :: switchCamera :: " + isFrontCameraNeeded);
            return;
        }

        if (isFrontCameraNeeded && videoDevices.length <= frontCameraId) {
            SipLog.sipTrace(TAG, "Cannot use front camera :: switchCamera :: " + isFrontCameraNeeded);
            return;
        }

        String updatedVideoDevice = "Static picture";

        for (String videoDevice : videoDevices) {
            SipLog.sipTrace(TAG, "Video devices list :: " + videoDevice);
            if (isFrontCameraNeeded) {
                if (videoDevice.equalsIgnoreCase("FrontFacingCamera")) {
                    updatedVideoDevice = videoDevice;
                }
            } else {
                if (videoDevice.equalsIgnoreCase("BackFacingCamera")) {
                    updatedVideoDevice = videoDevice;
                }
            }
        }

        SipLog.sipTrace(TAG, "Switch Camera :: device camera device " + updatedVideoDevice);
        SipManager.getLinphoneCore().setVideoDevice(updatedVideoDevice);
        call.getLinphoneCall().update(null);
    }

    /**
     * Asks each stored session to end its calls; an empty list only logs.
     */
    public void terminateAllCalls() {
        SipLog.sipTrace(TAG, "terminateAllCalls");

        if (callSessionList.size() == 0) {
            SipLog.sipTrace(TAG, "No call session available");
            return;
        }

        for (VCallSession callSession : callSessionList) {
            callSession.terminateAllCalls();
        }
    }

    /**
     * Call-type codes: outgoing 0 for audio and 1 for video, incoming 2 and 3, missed 4 and 5.
     */
    public static int getCallType(boolean isVideoCall) {
        return (isVideoCall ? 1 : 0);
    }

    public static int getIncomingCallType(boolean isVideoCall) {
        return (isVideoCall ? 3 : 2);
    }

    public static int getMissedCallType(boolean isVideoCall) {
        return (isVideoCall ? 5 : 4);
    }

    /**
     * True for codes 1, 3 and 5; for example getMissedCallType(true) gives 5, which passes.
     */
    public static boolean isFreeCall(int callType) {
        return ((callType == 1) || (callType == 3)
                || (callType == 5));
    }

    /**
     * True for 4, 5 and 10, so both codes from getMissedCallType pass.
     */
    public static boolean isMissedCall(int callType) {
        return ((callType == 5) || (callType == 4)
                || (callType == 10));
    }

    /**
     * True only for codes 6, 8 and 10.
     */
    public static boolean isVideoCall(int callType) {
        return ((callType == 6) || (callType == 8)
                || (callType == 10));
    }
}
