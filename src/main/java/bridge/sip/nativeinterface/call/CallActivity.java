/*
 * Full-screen React Native activity that renders the "IncomingCallScreen" component for a SIP
 * call. onCreate shows it over the lock screen and finishes at once when no call session exists.
 * It handles notification action 51 by sending the current call's details to the missed-call
 * callback and rejecting the call. The JS side receives, as launch options, whether the user
 * accepted from the notification bar and which action they chose. onResume closes the screen
 * whenever no call is active, and finish also removes the task from recents where supported.
 */
package bridge.sip.nativeinterface.call;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import bridge.sip.SIPModule;
import bridge.sip.helper.ActivityHelper;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;

public class CallActivity  extends ReactActivity {
    /**
     * Points at the live activity from onCreate until onDestroy.
     */
    private static CallActivity instance;
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // Overridden only to supply launch options read from the starting intent.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                Log.d("INSIDE CALLACTIVITY", "INSIDE CALLACTIVITY: ");
                // Only logs whether the intent carries call info
                CallActivity.this.isCallInfoPresent();
                Bundle bundle = new Bundle();
                // The flag is always put in the bundle, false when the intent has no such extra.
                Boolean hasUserAcceptedNotificationBarCall = CallActivity.this.hasUserAcceptedNotificationBarCall();
                bundle.putBoolean("hasUserAcceptedNotificationBarCall", hasUserAcceptedNotificationBarCall);
                // Extras are non-null here, because the flag can only be true when read from them.
                // The notification's action (50, answer) goes to JS as "action", 0 when missing.
                if (hasUserAcceptedNotificationBarCall) {
                    bundle.putInt("action", CallActivity.this.getIntent().getExtras().getInt("notificationAction", 0));
                }
                return bundle;
            }
        };
    }

    /**
     * Returns the same value as hasUserAcceptedNotificationBarCall and additionally logs it.
     */
    protected boolean isCallInfoPresent() {
        Boolean doesBundleHaveCallInfo = this.hasUserAcceptedNotificationBarCall();
        Log.d("INSIDE EXTRA", "doesBundleHaveCallInfo: " + doesBundleHaveCallInfo);
        return doesBundleHaveCallInfo;
    }

    /**
     * False when the intent has no extras or lacks the key; otherwise the stored boolean.
     */
    protected boolean hasUserAcceptedNotificationBarCall() {
        Bundle extras = getIntent().getExtras();
        Boolean hasUserAcceptedNotificationBarCall = false;
        if (null == extras) {
            Log.d("INSIDE EXTRA", "hasUserAcceptedNotificationBarCall: " + hasUserAcceptedNotificationBarCall);
            return hasUserAcceptedNotificationBarCall;
        }
        if (extras.containsKey("hasUserAcceptedNotificationBarCall")) {
            hasUserAcceptedNotificationBarCall = extras.getBoolean("hasUserAcceptedNotificationBarCall");
        }

        return hasUserAcceptedNotificationBarCall;
    }

    @Override
    public void finish() {
        // finishAndRemoveTask exists from API 21 and also removes the call task from recents; this
        // override is what the finish calls in onCreate and onResume reach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the session check, so even an activity that finishes at once is recorded
        // until onDestroy clears it.
        instance = this;
        // Applied before the session check, so the flags are set even when the activity then
        // finishes.
        ActivityHelper.showOverLockScreen(this);
        I18nUtil.getInstance().allowRTL(this, true);

        VCallSession session = SipManager.getManager().getCurrentCallSession();
        // Without a session nothing is shown and the notification action is never read.
        if (session == null) {
            Log.d("INSIDE CALLACTIVITY","Call Activity :: Found invalid call sesssion");
            this.finish();
            return;
        }

        // Missing extra gives -1; only 51 is handled here, and other values reach JS through the
        // launch options instead.
        int action = getIntent().getIntExtra("notificationAction",-1);
        Log.d("INSIDE CALLACTIVITY","Acme Call :: action :: " + action);
        // Report the current call as missed to JS and reject it
        if (action==51) {
            WritableMap event = Arguments.createMap();
            // Details are read before rejecting so the callback gets the call as it was; the
            // numeric fields are sent as doubles, the map's number type.
            VCall vcall = session.getCurrentCall();
            event.putString("callId",vcall.getCallId());
            event.putString("remoteNumber",vcall.getRemoteNumber());
            event.putString("callerId",vcall.getCallerId());
            event.putBoolean("isAppCall",vcall.isAppCall());
            event.putBoolean("isIncomingCall",vcall.isIncomingCall());
            event.putBoolean("isCallAnswered",vcall.isCallAnswered());
            event.putBoolean("isVideoCall",vcall.isVideoCall());
            event.putBoolean("isValidCall",vcall.isValidCall());
            event.putDouble("timeStamp",vcall.getTimestamp());
            event.putDouble("callType",vcall.getCallType());
            event.putDouble("callStartAt",vcall.callStartAt());
            SIPModule.showMissedCallNotificationCallback.invoke(event);
            // The activity is not finished here; onResume's active-call check closes it if no call
            // remains.
            session.getCurrentCall().rejectCall();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        Log.d("INSIDE CALLACTIVITY","Call Activity closed ");
        // Runs after super.onDestroy and mirrors the showOverLockScreen call in onCreate.
        ActivityHelper.clearOverLockScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the first, so a call that ended while the screen was
        // hidden closes it.
        if (!SipManager.getManager().anyActiveCall()) {
            this.finish();
        }
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JS side.
        return "IncomingCallScreen";
    }
}
