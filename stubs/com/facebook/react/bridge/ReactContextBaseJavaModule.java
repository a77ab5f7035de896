/* Stand-in for React Native's ReactContextBaseJavaModule (its Android artifact cannot run here): a native module base that holds its ReactApplicationContext. */
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected @Nullable final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
