/* Stand-in for React Native's JavaScript side (its Android artifact cannot run here): what the JavaScript side played by the host receives; exists only in this stand-in. */
package com.facebook.react.bridge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public interface JavaScriptSide extends DeviceEventManagerModule.RCTDeviceEventEmitter {

    /** A ReactActivity runs its component. */
    void runApplication(String appKey, @Nullable Bundle launchOptions);

    /** A headless task starts. */
    void startHeadlessTask(HeadlessJsTaskConfig taskConfig);
}
