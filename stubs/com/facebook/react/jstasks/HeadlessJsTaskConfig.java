/* Stand-in for React Native's HeadlessJsTaskConfig (its Android artifact cannot run here): describes a headless JavaScript task to start. */
package com.facebook.react.jstasks;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {

    private final String taskKey;
    private final @Nullable WritableMap data;
    /**
     * No getter exposes the timeout, unlike React Native's getTimeout.
     */
    private final long timeout;
    private final boolean allowedInForeground;

    public HeadlessJsTaskConfig(String taskKey, @Nullable WritableMap data, long timeout,
            boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
        this.timeout = timeout;
        this.allowedInForeground = allowedInForeground;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public @Nullable WritableMap getData() {
        return data;
    }

    public boolean isAllowedInForeground() {
        return allowedInForeground;
    }
}
