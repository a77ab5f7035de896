/* Stand-in for React Native's ReactActivityDelegate (its Android artifact cannot run here): runs the main component and passes activity lifecycle to the current context. */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {

    private final @Nullable Activity activity;
    private final @Nullable String mainComponentName;

    public ReactActivityDelegate(@Nullable Activity activity, @Nullable String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected @Nullable Bundle getLaunchOptions() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public void loadApp() {
        ReactContext context = getReactNativeHost().getCurrentReactContext();
        // Without an attached JavaScript side nothing runs; React Native's delegate builds a root
        // view and starts the application, creating its context if needed.
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJavaScript().runApplication(mainComponentName, getLaunchOptions());
        }
    }

    public void onResume() {
        ReactContext context = getReactNativeHost().getCurrentReactContext();
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    public void onDestroy() {
        ReactContext context = getReactNativeHost().getCurrentReactContext();
        if (context != null) {
            context.onHostDestroy(activity);
        }
    }
}
