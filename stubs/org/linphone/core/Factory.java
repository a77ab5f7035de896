/* Stand-in for the Linphone engine (no registry serves it): creates addresses, credentials, configs and cores. */
package org.linphone.core;

import android.content.Context;
import android.util.Log;

public class Factory {
    private static final Factory instance = new Factory();
    private boolean logcatLogs;
    private String logTag = "Linphone";

    public static Factory instance() {
        return instance;
    }

    /**
     * Ignores enable; Linphone toggles debug logs with it.
     */
    public void setDebugMode(boolean enable, String tag) {
        logTag = tag;
    }

    public void enableLogcatLogs(boolean enable) {
        logcatLogs = enable;
    }

    void log(String message) {
        if (logcatLogs) {
            Log.d(logTag, message);
        }
    }

    public Address createAddress(String address) {
        return Address.parse(address);
    }

    /**
     * Drops userid, ha1 and realm, which Linphone keeps.
     */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }

    public Config createConfigWithFactory(String path, String factoryPath) {
        return new Config();
    }

    public Core createCoreWithConfig(Config config, Context context) {
        return new Core(config);
    }
}
