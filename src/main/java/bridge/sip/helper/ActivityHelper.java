/*
 * Helpers shared by the call screens and the React Native bridge. They set or clear the window
 * flags that let the call activity appear over the lock screen, and look up strings through the
 * current activity or else the application context. They also report whether this process is in
 * the foreground or visible, and send named events to JavaScript through the device event emitter.
 * Everything is static except the lazily created singleton, which only holds the current activity
 * used for string lookups.
 */
package bridge.sip.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.view.WindowManager;

import bridge.sip.nativeinterface.call.CallActivity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.vimolive.vimo.MainActivity;
import com.vimolive.vimo.MainApplication;

public class ActivityHelper {

    private MainActivity currentActivity = null;
    private static ActivityHelper instance;
    public static ReactContext reactContext;
    private String label = null;
    /**
     * Adds four flags at once so the call screen shows over the keyguard, dismisses it, turns the
     * display on and keeps it on; a null activity is ignored.
     */
    public static void showOverLockScreen(CallActivity activity) {
        if (activity != null) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }
    /**
     * Clears exactly the flag set added by showOverLockScreen, so the two must stay in step when
     * flags change.
     */
    public static void clearOverLockScreen(CallActivity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }
    /**
     * Creates the singleton on first call and returns the same object afterwards.
     */
    public static ActivityHelper getInstance() {
        if (instance == null)
            instance = new ActivityHelper();
        return instance;
    }


    public static String getStringResource(int stringId)
    {
        Activity activity = ActivityHelper.getInstance().getCurrentActivity();
        // Falls back to the application context when no current activity is held, so a lookup
        // still resolves.
        if(null!=activity)
            return activity.getString(stringId);
        return MainApplication.getAppContext().getString(stringId);
    }


    public static boolean isAppInForeground() {
        // getMyMemoryState fills this fresh info object for the calling process only.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        // Both FOREGROUND and VISIBLE count as foreground, so a process that is visible but not
        // focused also returns true.
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    public MainActivity getCurrentActivity() {
        return currentActivity;
    }
    public static void emitEvent(ReactContext ref,String eventName,WritableMap data) {
        // With no active catalyst instance the event is dropped silently, not queued; ref itself
        // must not be null.
        if (!ref.hasActiveCatalystInstance()) {
            return;
        }

        ref.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,data);
    }
}
