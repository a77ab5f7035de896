/* Stand-in for React Native's HeadlessJsTaskService (its Android artifact cannot run here): a Service that starts a headless JavaScript task on the current context. */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig config = getTaskConfig(intent);
        if (config != null) {
            startTask(config);
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    /** Starts the task on the JavaScript side; with no JavaScript side attached the task is dropped. */
    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        ReactContext context =
                ((ReactApplication) getApplication()).getReactNativeHost().getCurrentReactContext();
        // With no JavaScript side attached the task is dropped; React Native's service creates the
        // context and runs the task once ready.
        if (context != null && context.hasActiveCatalystInstance()) {
            context.getJavaScript().startHeadlessTask(taskConfig);
        }
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }
}
