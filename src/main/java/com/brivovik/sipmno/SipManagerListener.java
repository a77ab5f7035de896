/*
 * One callback that carries the new state code together with its info text.
 */
package com.brivovik.sipmno;

/**
 * Told the registration state (SipManager.REGISTRATION_*) when it is reported.
 */
public interface SipManagerListener {
    void sipRegistrationState(int currentState, String info);
}
