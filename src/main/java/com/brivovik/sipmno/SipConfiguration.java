/*
 * A singleton of plain, unsynchronized fields holding the SIP library's settings. The app writes
 * them through setters during configuration, and library code reads them back. Only some fields
 * have getters here: context, auth info, debug, video, TLS, the conference flags and native
 * ringing. The names, sound flag and resource ids are write-only in this class. The temp header
 * map is handed out as the live object, so whoever fills it and whoever clears it share one map.
 */
package com.brivovik.sipmno;

import android.content.Context;

import com.brivovik.sipmno.model.SipAuthInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings of the SIP library. The app fills it once (SipHandler.configure) before
 * SIP starts; the library reads it back.
 */
public class SipConfiguration {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final SipConfiguration instance = new SipConfiguration();

    /**
     * Always the application context, even when an activity is passed in, so this static singleton
     * never holds on to an activity.
     */
    private Context appContext;
    /**
     * Null until the app sets it; readers must cope with missing credentials.
     */
    private SipAuthInfo sipAuthInfo;
    private boolean debugMode;
    private boolean videoCall;
    private boolean tlsSupportEnabled;
    private boolean enabledIncomingCallNotificationSound;
    private String appName;
    private String channelName;
    private int logoResourceId;
    /**
     * These ints are Android resource ids. They stay 0 until their setter runs, and 0 is never a
     * valid resource id.
     */
    private int ringtone;
    private int ringback;
    private int linphonerc_default;
    private int linphonerc_factory;
    private int lpconfig;
    private int rootca;
    private int vcard_grammar;

    /**
     * Nothing sets these three; conferencing and native ringing stay off.
     */
    private boolean conferenceEnabled;
    private boolean videoConferenceEnabled;
    private boolean enableNativeRinging;

    /**
     * Headers for the next REGISTER only. SipManager applies them and then clears this live map.
     */
    private final Map<String, String> tempXHeaders = new HashMap<>();

    private SipConfiguration() {
    }

    public static SipConfiguration getInstance() {
        return instance;
    }

    /**
     * Putting the same name again replaces the earlier value, so each header name holds at most
     * one pending value.
     */
    public void addTempXHeader(String name, String value) {
        tempXHeaders.put(name, value);
    }

    /**
     * Returns the map itself, not a copy: clearing it drops every pending header for all callers.
     */
    public Map<String, String> getTempXHeaders() {
        return tempXHeaders;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * The argument is dereferenced, so null throws here.
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public SipAuthInfo getSipAuthInfo() {
        return sipAuthInfo;
    }

    public void setSipAuthInfo(SipAuthInfo sipAuthInfo) {
        this.sipAuthInfo = sipAuthInfo;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isTlsSupportEnabled() {
        return tlsSupportEnabled;
    }

    public void setTlsSupportEnabled(boolean tlsSupportEnabled) {
        this.tlsSupportEnabled = tlsSupportEnabled;
    }

    public void setEnabledIncomingCallNotificationSound(boolean enabled) {
        this.enabledIncomingCallNotificationSound = enabled;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setLogoResourceId(int logoResourceId) {
        this.logoResourceId = logoResourceId;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public void setRingback(int ringback) {
        this.ringback = ringback;
    }

    public void setLinphonerc_default(int linphonerc_default) {
        this.linphonerc_default = linphonerc_default;
    }

    public void setLinphonerc_factory(int linphonerc_factory) {
        this.linphonerc_factory = linphonerc_factory;
    }

    public void setLpconfig(int lpconfig) {
        this.lpconfig = lpconfig;
    }

    public void setRootca(int rootca) {
        this.rootca = rootca;
    }

    public void setVcard_grammar(int vcard_grammar) {
        this.vcard_grammar = vcard_grammar;
    }

    public boolean isConferenceEnabled() {
        return conferenceEnabled;
    }

    public boolean isVideoConferenceEnabled() {
        return videoConferenceEnabled;
    }

    public boolean isEnableNativeRinging() {
        return enableNativeRinging;
    }
}
