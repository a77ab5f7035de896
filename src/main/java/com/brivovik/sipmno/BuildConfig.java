package com.brivovik.sipmno;

/**
 * Build constants of the SIP library: the names of the custom SIP headers that mark a free
 * (app-to-app) call and a video call, and that carry the switch's cause text.
 */
public final class BuildConfig {
    public static final String freeCall = "X-Free-Call";
    public static final String videoCall = "X-Video-Call";
    public static final String vimoCause = "X-Vimo-Cause";
}
