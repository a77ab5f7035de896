/*
 * Checks the state that Robolectric's start of MainApplication leaves behind: the app as the
 * context of both MainApplication and SipConfiguration, TLS support on, and SIPModule as the first
 * native module; then that SipLog output reaches JS as SIP_LOG_WRITE_EVENT events carrying a tag
 * and log text.
 */
package com.vimolive.vimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivovik.sipmno.SipConfiguration;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final JsSide js = new JsSide();

    @Test
    public void appStartsConfiguredAndRegistersTheSipModule() {
        assertEquals(js.app, MainApplication.getAppContext());
        assertEquals(js.app, SipConfiguration.getInstance().getAppContext());
        assertTrue(SipConfiguration.getInstance().isTlsSupportEnabled());
        assertEquals("SIPModule", js.module.getName());
    }

    @Test
    public void theSipLibrarysLogReachesJsWithItsTag() throws Exception {
        js.call("stopSipService", false, false);
        boolean found = false;
        for (Map<String, Object> log : js.events("SIP_LOG_WRITE_EVENT")) {
            // |= keeps found true once any event matches; with no events it stays false.
            found |= "SipManager".equals(log.get("tag")) && "stopSipService".equals(log.get("log"));
        }
        assertTrue(found);
    }
}
