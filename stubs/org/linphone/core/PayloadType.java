/* Stand-in for the Linphone engine (no registry serves it): a codec that calls may use. */
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private boolean enabled = true;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return mimeType + "/" + clockRate;
    }

    /**
     * Always 0 (success); Linphone can return a nonzero error.
     */
    public int enable(boolean enabled) {
        this.enabled = enabled;
        return 0;
    }

    public boolean enabled() {
        return enabled;
    }
}
