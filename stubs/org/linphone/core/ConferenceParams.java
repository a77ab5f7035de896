/* Stand-in for the Linphone engine (no registry serves it): how a conference is set up. */
package org.linphone.core;

public class ConferenceParams {
    boolean videoEnabled;

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
}
