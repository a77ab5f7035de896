/* Stand-in for React Native's ReactPackage (its Android artifact cannot run here): supplies the native modules of a package. */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {

    /**
     * React Native's interface also requires createViewManagers.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
