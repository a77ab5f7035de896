/*
 * Robolectric tests of starting, registering and stopping SIP from JS, driven through the JsSide
 * rule against the test switch. They check the code startSipWithConfiguration rejects with for
 * each missing precondition, and what a successful REGISTER carries and what JS then reads back.
 * They also check that payload headers reach only the next REGISTER, what a registration failure
 * reports and wipes, and when stopSipService leaves the stack running.
 */
package bridge.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brivovik.sipmno.SipConfigPreference;
import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.vimolive.vimo.JsSide;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sipswitch.SipMessage;

/** Jobs 5 to 7: starting SIP, its registration at the switch, and stopping it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public final JsSide js = new JsSide();

    @Test
    public void startSipRejectsWithoutUserMicrophoneOrSwitchDataAndWhileRegistering() throws Exception {
        // Nothing is stored yet, so the user is missing: 501.
        assertEquals("501", js.promise("startSipWithConfiguration", false).code);
        js.promise("setConfigPreference", js.switchSettings());
        // The user is stored but RECORD_AUDIO is not granted: 502.
        assertEquals("502", js.promise("startSipWithConfiguration", false).code);
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // clearSIP drops the switch details and keeps the user, so this start fails only for the
        // missing switch data: 506.
        js.call("clearSIP");
        assertEquals("506", js.promise("startSipWithConfiguration", false).code);
        js.promise("setConfigPreference", js.switchSettings());
        // Resolves with the string "200", not a number.
        assertEquals("200", js.promise("startSipWithConfiguration", false).value);
        // A second start while the first is still under way is refused with 504.
        assertEquals("504", js.promise("startSipWithConfiguration", false).code);
    }

    @Test
    public void registrationReachesTheSwitchWithTheAuthHeadersAndJsHearsSuccess() throws Exception {
        // Asked for before registering and read only afterwards; its promise resolves 200 once
        // registration has finished.
        JsSide.JsPromise payloadPromise = js.promise("setPayloadMapData", JavaOnlyMap.of("callId", "c-1"));
        assertEquals("success", js.register().get("status"));
        SipMessage register = js.sipSwitch.last("REGISTER");
        assertEquals(JsSide.TOKEN, register.headers.get("X-VAuth-Token"));
        assertEquals("device-7", register.headers.get("X-DeviceId"));
        assertEquals("200", payloadPromise.value);
        // Status 2 after success is the same value getCurrentStatus returns in the stop test.
        assertEquals(2, js.promise("getCurrentSIPStatus").value);
        // The registered domain is the switch IP from the stored settings.
        assertEquals("127.0.0.1", js.promise("getRegisteredDomain").value);
        // Already being registered is refused the same way as registering: 504.
        assertEquals("504", js.promise("startSipWithConfiguration", false).code);
    }

    @Test
    public void payloadDataBecomesTheCallInfoHeaderOfTheNextRegisterOnly() throws Exception {
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js.promise("setConfigPreference", js.switchSettings());
        JavaOnlyMap payload = JavaOnlyMap.of("data", JavaOnlyMap.of("callId", "call-9", "privateIp", "127.0.0.5", "callManagerPort", "5090"));
        assertEquals("200", js.promise("startSipWithConfigurationPayload", payload, false).value);
        // The registration event means the REGISTER has already been sent.
        JsSide.waitFor(() -> !js.events("SIP_REGISTRATION_STATUS").isEmpty());
        assertEquals("call-9;127.0.0.5;5090", js.sipSwitch.last("REGISTER").headers.get("X-Call-Info"));
        // The temp headers are emptied after that REGISTER, so a later REGISTER carries no
        // X-Call-Info.
        assertTrue(SipConfiguration.getInstance().getTempXHeaders().isEmpty());
    }

    @Test
    public void failuresTellJsWhatToReloadAndEmptyTheSwitchDetails() throws Exception {
        js.setForeground(false);
        JavaOnlyMap wrongToken = js.switchSettings();
        // The switch refuses this token, and JS is told to reload both the switch details and the
        // token.
        wrongToken.putString("authToken", "expired");
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js.promise("setConfigPreference", wrongToken);
        // An empty payload still has its promise resolved with 200 when registration fails.
        JsSide.JsPromise payloadPromise = js.promise("setPayloadMapData", JavaOnlyMap.of());
        js.promise("startSipWithConfiguration", false);
        JsSide.waitFor(() -> !js.events("SIP_REGISTRATION_STATUS").isEmpty());
        Map<String, Object> failure = js.events("SIP_REGISTRATION_STATUS").get(0);
        assertEquals("failure", failure.get("status"));
        assertEquals(true, failure.get("reloadSipInfo"));
        assertEquals(true, failure.get("reloadAuthToken"));
        assertEquals("200", payloadPromise.value);
        SipConfigPreference preference = SipConfigPreference.getPreference();
        // The failure wipes both the main and the IO-error switch IP and password.
        assertNull(preference.getString("vimoSwitchIp"));
        assertNull(preference.getString("vimoSwitchPassword"));
        assertNull(preference.getString("vimoSwitchIoErrorIp"));
        assertNull(preference.getString("vimoSwitchIoErrorPass"));
        // Behind, the core stays with its failed registration: a start with new details gets 503.
        assertEquals(3, SipManager.getManager().getCurrentStatus());
        js.promise("setConfigPreference", js.switchSettings());
        assertEquals("503", js.promise("startSipWithConfiguration", false).code);
        // Stopping removes the failed core, so the next start can go ahead.
        js.call("stopSipService", false, false);

        JavaOnlyMap nobodyThere = js.switchSettings();
        // One above the test switch's port, where nothing answers, so the REGISTER goes
        // unanswered.
        nobodyThere.putInt("sipPort", js.port + 1);
        js.promise("setConfigPreference", nobodyThere);
        js.promise("startSipWithConfiguration", false);
        JsSide.waitFor(() -> js.events("SIP_REGISTRATION_STATUS").size() == 2);
        Map<String, Object> ioError = js.events("SIP_REGISTRATION_STATUS").get(1);
        // An unreachable switch asks JS to reload the switch details but keep the token.
        assertEquals(true, ioError.get("reloadSipInfo"));
        assertEquals(false, ioError.get("reloadAuthToken"));
        assertNull(preference.getString("vimoSwitchIp"));
        assertNull(preference.getString("vimoSwitchIoErrorIp"));
    }

    @Test
    public void stopSipServiceStopsUnlessABackgroundEventComesInFront() throws Exception {
        js.register();
        // With both flags true the stop is skipped and the status stays 2.
        js.call("stopSipService", true, true);
        assertEquals(2, SipManager.getManager().getCurrentStatus());
        // With both flags false SIP stops: status 0, no registered domain and no active call.
        js.call("stopSipService", false, false);
        assertEquals(0, js.promise("getCurrentSIPStatus").value);
        assertNull(js.promise("getRegisteredDomain").value);
        assertFalse(SipManager.getManager().anyActiveCall());
    }
}
