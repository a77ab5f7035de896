/*
 * Robolectric tests that drive the SIP module through the JsSide rule, which stands in for the JS
 * caller, against a test switch (sipSwitch) that records every SIP message it receives. Each test
 * starts from a registered account. The tests then check what the switch receives, the call states
 * and events that reach JS, and the state left in the core and the SIP preferences. Calls are
 * placed, rejected, controlled and shown on screen, and the TLS/TCP settings and the module's
 * remaining calls are covered too.
 */
package bridge.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import bridge.sip.nativeinterface.call.CallActivity;

import com.brivovik.sipmno.SipConfigPreference;
import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.vimolive.vimo.JsSide;
import com.vimolive.vimo.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import sipswitch.SipMessage;

/** Jobs 8, 10 and 12: the calls that JS places and controls, and the module's other calls. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    @Rule
    public final JsSide js = new JsSide();

    @Before
    public void setUp() throws Exception {
        // Registers before each test, so every case starts from an account that can place and take
        // calls.
        js.register();
    }

    @Test
    public void establishCallInvitesWithTheHeadersAndReportsEachStateUntilHangUp() throws Exception {
        // With video calling off, a call still carries audio.
        SipConfiguration.getInstance().setVideoCall(false);
        // Keeps the call id the switch saw, so the BYE can later be matched to this call.
        String callId = js.establishAnsweredCall();
        assertTrue(SipManager.getLinphoneCore().getCurrentCall().getParams().isAudioEnabled());
        // last returns the newest message of that method, or null when none has arrived, as the
        // DTMF checks below rely on.
        SipMessage invite = js.sipSwitch.last("INVITE");
        // The dialed number arrives as the To user, and the headers carry the carrier, network,
        // auth token and device id.
        assertEquals("5550100", invite.to);
        assertEquals("Carrier", invite.headers.get("X-Carrier"));
        assertEquals("wifi", invite.headers.get("X-Network"));
        assertEquals(JsSide.TOKEN, invite.headers.get("X-VAuth-Token"));
        assertEquals("device-7", invite.headers.get("X-DeviceId"));
        // States reach JS as strings, in order; this is the full list for an outgoing call that is
        // answered.
        assertEquals(Arrays.asList("3", "4", "5", "7", "8"), js.callStates());

        Map<String, Object> details = ((JavaOnlyMap) js.promise("getCurrentCallDetails").value).toHashMap();
        assertEquals("5550100", details.get("remoteNumber"));
        assertEquals(false, details.get("isIncomingCall"));
        assertEquals(true, details.get("isCallAnswered"));
        // Numbers cross the bridge as doubles, so the call type compares as 0.0, not 0.
        assertEquals(0.0, details.get("callType"));

        // The promise resolves true once the hang-up is asked for; later states come
        // asynchronously, so the test waits for them.
        assertEquals(true, js.promise("disconnectCurrentCall").value);
        // Both call tests treat state 19 as the last one reported, so they wait for it before
        // reading the switch.
        JsSide.waitFor(() -> js.callStates().contains("19"));
        assertEquals(callId, js.sipSwitch.last("BYE").callId);
        assertTrue(js.callStates().contains("14"));
    }

    @Test
    public void aBusyFarEndReachesJsAsErrorWithTheSwitchCause() throws Exception {
        // Marked as an app call, the INVITE carries X-Free-Call, whose value is the header's own
        // name.
        js.promise("establishCall", JavaOnlyMap.of("carrierName", "Carrier", "connectedNetwork", "lte",
                "phoneNumber", "5550100", "isAppCall", true));
        assertEquals("X-Free-Call", js.sipSwitch.last("INVITE").headers.get("X-Free-Call"));
        Map<String, String> cause = new HashMap<>();
        cause.put("X-Vimo-Cause", "USER_BUSY");
        // The far end answers 486 with the switch cause header, whose value JS receives as the
        // reason.
        js.sipSwitch.reject(js.sipSwitch.last("INVITE").callId, 486, "Busy Here", cause);
        JsSide.waitFor(() -> js.callStates().contains("19"));
        // Relies on states and VCALL_SESSION events lining up one to one, so the event at state
        // 13's index is the error report.
        Map<String, Object> error = js.events("VCALL_SESSION").get(js.callStates().indexOf("13"));
        assertEquals("USER_BUSY", error.get("reason"));
        assertEquals(false, error.get("isValidCall"));
    }

    @Test
    public void speakerMuteAndDtmfActOnTheCurrentCallOnly() throws Exception {
        Core core = SipManager.getLinphoneCore();
        // Without a call, setSpeaker leaves the core on the earpiece and DTMF sends no INFO: both
        // act only on a current call.
        js.call("setSpeaker", true);
        assertEquals(AudioDevice.Type.Earpiece, core.getOutputAudioDevice().getType());
        js.call("onDTMFNumberClicked", "1");
        assertNull(js.sipSwitch.last("INFO"));

        js.establishAnsweredCall();
        js.call("setSpeaker", true);
        // During a call, the route is set on the call's own output device.
        assertEquals(AudioDevice.Type.Speaker, core.getCurrentCall().getOutputAudioDevice().getType());
        js.call("setSpeaker", false);
        assertEquals(AudioDevice.Type.Earpiece, core.getCurrentCall().getOutputAudioDevice().getType());
        js.call("setMute", true);
        assertFalse(core.isMicEnabled());
        js.call("setMute", false);
        assertTrue(core.isMicEnabled());
        js.call("onDTMFNumberClicked", "7");
        // A DTMF digit goes out as a SIP INFO whose body is Signal= followed by the digit.
        assertEquals("Signal=7", js.sipSwitch.last("INFO").body);

        // After the session is removed, the details promise resolves null and the manager holds no
        // session.
        js.call("removeCallSession");
        assertNull(js.promise("getCurrentCallDetails").value);
        assertNull(SipManager.getManager().getCurrentCallSession());
    }

    @Test
    public void callScreenIsShownAndClosedFromJsOverTheCurrentActivity() throws Exception {
        // MainActivity is running, so the call screen opens over it and closing that screen can be
        // shown not to finish it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        js.sipSwitch.ring("5550123", "Alice", new HashMap<>());
        // Waits until the core has a session for the ringing call before JS asks for the screen.
        JsSide.waitFor(() -> SipManager.getManager().getCurrentCallSession() != null);
        // Cleared, so the next check sees only the activity that checkForActiveCallToShow starts.
        shadowOf(js.app).clearNextStartedActivities();
        js.call("setIncomingVCallListener");
        js.call("checkForActiveCallToShow");
        Intent started = shadowOf(js.app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, started).setup();
        // With CallActivity already shown, a second check starts nothing.
        js.call("checkForActiveCallToShow");
        assertNull(shadowOf(js.app).getNextStartedActivity());
        js.call("closeCallActivity");
        assertTrue(call.get().isFinishing());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void setTlsAndSetTcpStoreTestSwitchesAndStopSip() throws Exception {
        SipConfigPreference preference = SipConfigPreference.getPreference();
        // The arguments are enable, domain, IP and port. They fill the temp switch keys and stop
        // SIP, so no core is left.
        js.call("setTLS", true, "tls.test", "127.0.0.4", 5061);
        assertEquals("tls.test", preference.getString("vimoSwitchTempDomain"));
        assertEquals(5061, preference.getInteger("vimoSwitchTempPort"));
        assertTrue(preference.getBoolean("vimoSwitchTempTlsEnabled"));
        assertNull(SipManager.getLinphoneCore());

        // Turning TCP on with an IP clears the temp domain and TLS flag; turning it off clears the
        // temp IP as well.
        js.call("setTCP", true, "127.0.0.3", 5070);
        assertNull(preference.getString("vimoSwitchTempDomain"));
        assertFalse(preference.getBoolean("vimoSwitchTempTlsEnabled"));
        assertEquals("127.0.0.3", preference.getString("vimoSwitchTempIp"));
        js.call("setTCP", false, null, null);
        assertNull(preference.getString("vimoSwitchTempIp"));

        List<Object> handedOver = new ArrayList<>();
        js.call("getSipManager", (com.facebook.react.bridge.Callback) args -> handedOver.add(args[0]));
        // JS can receive only plain values: the manager reaches it as its string form.
        assertEquals(String.valueOf(SipManager.getManager()), handedOver.get(0));
        // Robolectric records the kill instead of ending the JVM, so the test can check it.
        js.call("killApp");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
