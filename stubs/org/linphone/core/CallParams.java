/* Stand-in for the Linphone engine (no registry serves it): a call's parameters and custom SIP headers. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallParams {
    final Map<String, String> customHeaders = new LinkedHashMap<>();
    private boolean audioEnabled = true;
    private boolean videoEnabled;
    private boolean earlyMediaSendingEnabled;
    private MediaDirection videoDirection = MediaDirection.SendRecv;

    CallParams() {
    }

    CallParams(Map<String, String> headers) {
        customHeaders.putAll(headers);
    }

    CallParams copy() {
        CallParams copy = new CallParams(customHeaders);
        copy.audioEnabled = audioEnabled;
        copy.videoEnabled = videoEnabled;
        copy.earlyMediaSendingEnabled = earlyMediaSendingEnabled;
        copy.videoDirection = videoDirection;
        return copy;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * No getter reads this back, though Linphone's CallParams has isEarlyMediaSendingEnabled.
     */
    public void setEarlyMediaSendingEnabled(boolean enabled) {
        this.earlyMediaSendingEnabled = enabled;
    }

    public void setVideoDirection(MediaDirection videoDirection) {
        this.videoDirection = videoDirection;
    }

    public MediaDirection getVideoDirection() {
        return videoDirection;
    }
}
