package com.vimolive.vimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivovik.sipmno.SipConfiguration;
import com.facebook.react.bridge.NativeModule;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private JsSide js;

    @Before
    public void setUp() throws Exception {
        js = new JsSide();
    }

    @After
    public void tearDown() throws Exception {
        js.close();
    }

    @Test
    public void appStartsConfiguredAndRegistersTheSipModule() throws Exception {
        assertEquals(js.app, MainApplication.getAppContext());
        assertEquals(js.app, SipConfiguration.getInstance().getAppContext());
        assertTrue(SipConfiguration.getInstance().isTlsSupportEnabled());
        List<NativeModule> modules = js.app.getReactNativeHost().startReactApplication(js);
        assertEquals("SIPModule", modules.get(0).getName());
    }
}
