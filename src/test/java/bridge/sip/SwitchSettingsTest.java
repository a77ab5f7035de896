/*
 * Robolectric tests of the switch settings that JS stores, reads back and clears through the
 * module. They check both SipConfigPreference and the separate sipPref file that holds the user's
 * identity. The settings helper reads the resolved switch map for a given fallback IP. The store
 * helper saves JsSide's settings with a chosen TLS flag and TLS port over SIP port 5060, and
 * asserts that the save resolved 200.
 */
package bridge.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.brivovik.sipmno.SipConfigPreference;
import com.facebook.react.bridge.JavaOnlyMap;
import com.vimolive.vimo.JsSide;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4: the switch settings that JS stores, reads back and clears. */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsTest {
    @Rule
    public final JsSide js = new JsSide();
    /**
     * The same singleton the module writes to, so tests can seed and inspect keys directly.
     */
    private final SipConfigPreference preference = SipConfigPreference.getPreference();

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings(String defaultIp) throws Exception {
        // The stored IP falls back to defaultIp when nothing is stored.
        return ((JavaOnlyMap) js.promise("getSipConfigPreference", defaultIp).value).toHashMap();
    }

    private void store(boolean tls, int tlsPort) throws Exception {
        JavaOnlyMap map = js.switchSettings();
        map.putBoolean("switchTls", tls);
        // The SIP port is fixed at 5060, so each case shows which of the two ports was chosen.
        map.putInt("sipPort", 5060);
        map.putInt("tlsPort", tlsPort);
        assertEquals("200", js.promise("setConfigPreference", map).value);
    }

    @Test
    public void setConfigPreferenceStoresTheUserAndTheTlsPortOnlyWithTlsOnAndAPort() throws Exception {
        // Taken before the save, so the stored set time must be at least this value.
        long before = System.currentTimeMillis();
        store(true, 5061);
        // User, token and device id go to the separate sipPref file, not to the switch
        // preferences.
        SharedPreferences sipPref = js.app.getSharedPreferences("sipPref", 0);
        assertEquals(JsSide.USER, sipPref.getString("userId", null));
        assertEquals(JsSide.TOKEN, sipPref.getString("authToken", null));
        assertEquals("device-7", sipPref.getString("deviceId", null));
        assertTrue(preference.getLong("VIMO_SWITCH_SET_TIME") >= before);
        // With TLS on and port 5061, the reported port is the TLS port and TLS is on.
        assertEquals(5061, settings(null).get("vimoSwitchPort"));
        assertEquals(true, settings(null).get("vimoSwitchTlsEnabled"));
        // The switch details reach the log, the password does not.
        assertTrue(js.events("SIP_LOG_WRITE_EVENT").toString().contains("SipHandler params:: switch.test 127.0.0.1"));
        assertFalse(js.events("SIP_LOG_WRITE_EVENT").toString().contains(JsSide.PASSWORD));

        // A TLS port of 0 counts as none, so the result is SIP port 5060 with TLS off.
        store(true, 0);
        assertEquals(5060, settings(null).get("vimoSwitchPort"));
        assertEquals(false, settings(null).get("vimoSwitchTlsEnabled"));

        // With TLS off, the TLS port is ignored.
        store(false, 5061);
        assertEquals(5060, settings(null).get("vimoSwitchPort"));
        assertEquals(false, settings(null).get("vimoSwitchTlsEnabled"));
    }

    @Test
    public void getSipConfigPreferenceChoosesTempThenIoErrorThenMainThenDefaultIp() throws Exception {
        // With nothing stored, the given default IP is used.
        assertEquals("127.0.0.9", settings("127.0.0.9").get("vimoSwitchIp"));
        js.promise("setConfigPreference", js.switchSettings());
        // The main switch IP wins over the default.
        assertEquals("127.0.0.1", settings("127.0.0.9").get("vimoSwitchIp"));
        assertEquals(JsSide.PASSWORD, settings("127.0.0.9").get("vimoSwitchPassword"));
        preference.addPreference("vimoSwitchIoErrorDomain", "backup.test");
        preference.addPreference("vimoSwitchIoErrorIp", "127.0.0.2");
        // Once an IO-error IP is stored, it wins over the main one.
        assertEquals("127.0.0.2", settings("127.0.0.9").get("vimoSwitchIp"));
        js.call("setTCP", true, "127.0.0.3", 5070);
        // The temp IP from setTCP wins over everything else.
        assertEquals("127.0.0.3", settings("127.0.0.9").get("vimoSwitchIp"));
    }

    @Test
    public void getSipConfigPreferencesClearsTheSwitchDataOnce24HoursHavePassed() throws Exception {
        js.promise("setConfigPreference", js.switchSettings());
        preference.addPreference("vimoSwitchIoErrorIp", "127.0.0.2");
        // Set 23 hours ago, which is under the limit, so all switch data is kept.
        preference.addPreference("VIMO_SWITCH_SET_TIME", System.currentTimeMillis() - 23 * 3600 * 1000L);
        Map<String, Object> kept = ((JavaOnlyMap) js.promise("getSipConfigPreferences").value).toHashMap();
        assertEquals(JsSide.USER, kept.get("userId"));
        assertEquals(JsSide.PASSWORD, kept.get("switchPass"));
        assertEquals("127.0.0.1", kept.get("switchIp"));
        assertEquals("127.0.0.2", kept.get("errorSwitchIp"));

        // Set 24 hours ago (24 * 3600 * 1000 = 86,400,000 ms), so the switch data is cleared and
        // the user id stays.
        preference.addPreference("VIMO_SWITCH_SET_TIME", System.currentTimeMillis() - 24 * 3600 * 1000L);
        Map<String, Object> cleared = ((JavaOnlyMap) js.promise("getSipConfigPreferences").value).toHashMap();
        assertEquals(JsSide.USER, cleared.get("userId"));
        assertNull(cleared.get("switchPass"));
        assertNull(cleared.get("switchIp"));
        assertNull(cleared.get("errorSwitchIp"));
    }

    @Test
    public void clearSipAndClearSipConfigPreferenceRemoveWhatEachNames() throws Exception {
        js.promise("setConfigPreference", js.switchSettings());
        js.call("setTCP", true, "127.0.0.3", 5070);
        // Drops the user and the main switch details but keeps the temp IP that setTCP stored.
        js.call("clearSIPConfigPreference");
        assertNull(js.app.getSharedPreferences("sipPref", 0).getString("userId", null));
        assertNull(preference.getString("vimoSwitchIp"));
        assertNull(preference.getString("vimoSwitchPassword"));
        assertEquals("127.0.0.3", preference.getString("vimoSwitchTempIp"));

        js.promise("setConfigPreference", js.switchSettings());
        preference.addPreference("vimoSwitchIoErrorPass", "old");
        // clearSIP splits the other way: it drops the temp, IO-error and main switch keys and
        // keeps the user in sipPref.
        js.call("clearSIP");
        assertNull(preference.getString("vimoSwitchTempIp"));
        assertNull(preference.getString("vimoSwitchIoErrorPass"));
        assertNull(preference.getString("vimoSwitchIp"));
        // Once removed, the TLS flag reads false.
        assertFalse(preference.getBoolean("vimoSwitchTlsEnabled"));
        assertEquals(JsSide.USER, js.app.getSharedPreferences("sipPref", 0).getString("userId", null));
    }
}
