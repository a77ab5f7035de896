/*
 * Gives native Android code a few call-screen and app-state helpers: window flags for the in-call
 * activity, a string lookup that prefers the current activity and falls back to the application
 * context, a foreground check, and event delivery to React Native JavaScript. One lazily created
 * instance holds the current activity, while the React context sits in a public static field.
 */
package bridge.sip.nativeinterface.utils;

import android.app.Activity;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import bridge.sip.nativeinterface.call.CallActivity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.vimolive.vimo.MainActivity;
import com.vimolive.vimo.MainApplication;

/**
 * Has no methods from AppVariables to implement, so implementing it only brings the constants into
 * scope unqualified.
 */
public class VimoAppHelper implements AppVariables {

    public static ReactContext reactContext;

    private static VimoAppHelper instance;
    private MainActivity currentActivity = null;


    public MainActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void addCallWindowFlags(CallActivity inCallActivity) {
        if (inCallActivity != null) {
            // Uses the same four flags as clearCallWindowFlags, OR-ed into one mask, so a later
            // clear removes exactly what this call added. Together the flags let the call screen
            // wake the device and show over the lock screen. A null activity is ignored.
            inCallActivity.getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    );
        }
    }

    public static void clearCallWindowFlags(CallActivity inCallActivity) {
        if (inCallActivity != null) {
            inCallActivity.getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    );
        }
    }

    /**
     * Public method to get this current instance
     *
     * @return the shared instance
     */
    public static VimoAppHelper getInstance() {
        // There is no locking, so a single instance is guaranteed only if the first call does not
        // race with another thread.
        if (instance == null) {
            instance = new VimoAppHelper();
        }
        return instance;
    }



    public static String getAppString(int stringId) {
        Activity currentActivity = VimoAppHelper.getInstance().getCurrentActivity();

        // When no activity is held, the string comes from the application context, so callers get
        // a result either way.
        if (currentActivity != null) {

            return currentActivity.getString(stringId);
        } else {
            return MainApplication.getAppContext().getString(stringId);
        }
    }

    public static boolean isAppInForeground() {
        android.app.ActivityManager.RunningAppProcessInfo myProcess = new android.app.ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills myProcess for the calling process. Both FOREGROUND and VISIBLE
        // count as foreground, so a visible but unfocused app returns true.
        android.app.ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static void emitEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Without an active JS instance there is nothing to deliver to, so the event is dropped
        // silently. reactContext itself must be non-null, because it is used here without a check.
        // A null params sends the event with no payload.
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


}
