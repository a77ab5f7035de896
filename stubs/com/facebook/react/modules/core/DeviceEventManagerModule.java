/* Stand-in for React Native's DeviceEventManagerModule (its Android artifact cannot run here): holds the interface through which device events are emitted to JavaScript. */
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, @Nullable Object data);
    }
}
