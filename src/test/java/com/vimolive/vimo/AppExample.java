/*
 * Runs one register, call and hang-up sequence the way JS would, printing the outcome of each
 * step. The rule here is a JsSide whose emit also prints every event except log writes. Each step
 * waits, through waitFor, for the registration event or for the callState values "5", "8" and "19"
 * before going on.
 */
package com.vimolive.vimo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sipswitch.SipMessage;

/**
 * The README's start command: the app starts under Robolectric as Android starts it, and this
 * class plays JS. It registers with a switch stand-in at 127.0.0.1, calls 5550100, has the far
 * end answer, hangs up, and prints every promise result and event (not the log events) on the
 * way. Surefire runs it only when asked: mvn -B -ntp test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Rule
    public final JsSide js = new JsSide() {
        @Override
        public synchronized void emit(String eventName, Object data) {
            // super.emit must run first: it appends the event under the same lock, so the last
            // element read back is the one just emitted.
            super.emit(eventName, data);
            if (!eventName.equals("SIP_LOG_WRITE_EVENT")) {
                System.out.println("JS event    " + events.get(events.size() - 1));
            }
        }
    };

    @Test
    public void registerAndCall() throws Exception {
        System.out.println("switch      127.0.0.1:" + js.port);
        System.out.println("setConfigPreference        " + js.promise("setConfigPreference", js.switchSettings()));
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.out.println("startSipWithConfiguration  " + js.promise("startSipWithConfiguration", false));
        JsSide.waitFor(() -> !js.events("SIP_REGISTRATION_STATUS").isEmpty());
        System.out.println("getCurrentSIPStatus        " + js.promise("getCurrentSIPStatus"));

        js.promise("establishCall", JavaOnlyMap.of("carrierName", "Example Carrier", "connectedNetwork", "wifi",
                "phoneNumber", "5550100", "isAppCall", false));
        JsSide.waitFor(() -> js.callStates().contains("5"));
        // The answer targets the Call-ID of the latest INVITE the switch received, which is this
        // call's since no other call was placed.
        js.sipSwitch.answer(js.sipSwitch.last("INVITE").callId);
        JsSide.waitFor(() -> js.callStates().contains("8"));
        System.out.println("disconnectCurrentCall      " + js.promise("disconnectCurrentCall"));
        JsSide.waitFor(() -> js.callStates().contains("19"));

        System.out.println("What reached the switch:");
        for (SipMessage message : js.sipSwitch.messages()) {
            System.out.println("  " + message);
        }
    }
}
