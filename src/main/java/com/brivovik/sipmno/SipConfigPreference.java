/*
 * A singleton over one private SharedPreferences file. The file is fetched again on every call
 * through SipConfiguration's app context, so setAppContext must run before first use, or
 * preferences() fails on a null context. Writes use apply(): a get right after an add already sees
 * the new value, and the write reaches disk later. Each add or remove is its own edit, so two
 * related keys are never written atomically together.
 */
package com.brivovik.sipmno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value settings of the SIP library (switch details and their backups), kept in
 * the app's SharedPreferences. Missing keys read as null, 0 or false.
 */
public class SipConfigPreference {
    private static final String PREFERENCE_NAME = "sipConfigPreference";
    private static final SipConfigPreference preference = new SipConfigPreference();

    private SipConfigPreference() {
    }

    public static SipConfigPreference getPreference() {
        return preference;
    }

    /**
     * Not cached here; Android hands back the same instance for the same file name within a
     * process.
     */
    private SharedPreferences preferences() {
        return SipConfiguration.getInstance().getAppContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key, so copying a missing key copies its absence.
     */
    public void addPreference(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void addPreference(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void addPreference(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public void addPreference(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }

    /**
     * A stored 0 and a missing key give the same result, so callers cannot tell them apart.
     */
    public int getInteger(String key) {
        return preferences().getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    public void removePreference(String key) {
        preferences().edit().remove(key).apply();
    }
}
