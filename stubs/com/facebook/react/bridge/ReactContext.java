/* Stand-in for React Native's ReactContext (its Android artifact cannot run here): a Context where the host attaches a JavaScript side and which tracks the current activity. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class ReactContext extends ContextWrapper {

    private @Nullable JavaScriptSide javaScript;
    private @Nullable WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Attaches the JavaScript side; null detaches it. */
    public void attachJavaScript(@Nullable JavaScriptSide javaScript) {
        this.javaScript = javaScript;
    }

    public boolean hasActiveCatalystInstance() {
        return javaScript != null;
    }

    /** Returns the attached JavaScript side as the given interface, or null when none is attached. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // The cast throws for an interface the attached side lacks; React Native proxies any
        // JavaScript module, and before an instance exists it throws instead of returning null.
        return jsInterface.cast(javaScript);
    }

    public @Nullable JavaScriptSide getJavaScript() {
        return javaScript;
    }

    public @Nullable Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
    }
}
