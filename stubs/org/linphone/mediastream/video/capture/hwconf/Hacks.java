/* Stand-in for the Linphone engine (no registry serves it): device quirks; no device here has any. */
package org.linphone.mediastream.video.capture.hwconf;

/**
 * Fixed false; Linphone checks the device model.
 */
public class Hacks {
    public static boolean needSoftvolume() {
        return false;
    }

    public static boolean needGalaxySAudioHack() {
        return false;
    }

    public static boolean hasBuiltInEchoCanceller() {
        return false;
    }
}
