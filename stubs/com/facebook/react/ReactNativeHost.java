/* Stand-in for React Native's ReactNativeHost (its Android artifact cannot run here): holds the packages and, once started, the current ReactContext. */
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

/**
 * React Native's host also requires getUseDeveloperSupport and builds its context through a
 * ReactInstanceManager; this one needs only the packages.
 */
public abstract class ReactNativeHost {

    private final Application application;
    private @Nullable ReactContext currentReactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public @Nullable ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * Called by the host in place of an instance manager: creates a new context over the
     * application, attaches the JavaScript side, keeps the context as current and returns the
     * modules of every package in order.
     */
    public List<NativeModule> startReactApplication(JavaScriptSide javaScript) {
        ReactApplicationContext context = new ReactApplicationContext(application);
        context.attachJavaScript(javaScript);
        currentReactContext = context;
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : getPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        return modules;
    }
}
