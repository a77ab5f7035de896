/*
 * Runs at process start. onCreate first stores the application context in a static field, then
 * configures the SIP singleton, so both are ready before any activity or React module runs. The
 * React host lists the SIP package as its only package, which is how JS reaches the SIP module.
 */
package com.vimolive.vimo;

import android.app.Application;
import android.content.Context;

import bridge.sip.SIPPackage;
import bridge.sip.service.SipHandler;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: keeps the app context for the many static callers, lists the app's React
 * packages and configures the SIP library before anything starts SIP.
 */
public class MainApplication extends Application implements ReactApplication {
    private static Context appContext;

    /**
     * Built with the application itself; getReactNativeHost always returns this one host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new SIPPackage());
        }
    };

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before configure runs, so code reached from configure can already call
        // getAppContext.
        appContext = getApplicationContext();
        SipHandler.getInstance().configure(this);
    }
}
