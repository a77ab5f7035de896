/*
 * Checks what SipCallManager reports to its listener for makeCall2. setUp installs a listener that
 * records each status and VCall in two parallel lists, so the same index in both belongs to one
 * report. One call is placed with no auth info; the other with SIP registered and then stopped,
 * after which SIP is restarted and the test waits until a 103 report carries the dialled number
 * and the switch has the INVITE.
 */
package com.brivovik.sipmno.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivovik.sipmno.VCall;
import com.vimolive.vimo.JsSide;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: a call that waits for registration and is reported to its listener. */
@RunWith(RobolectricTestRunner.class)
public class SipCallManagerTest {
    @Rule
    public final JsSide js = new JsSide();
    private final List<Integer> statuses = new ArrayList<>();
    private final List<VCall> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SipCallManager.getInstance().setListener((status, info, call) -> {
            statuses.add(status);
            calls.add(call);
        });
    }

    @Test
    public void withoutAuthInfoTheCallIsRefused() {
        // No register() runs here, and JsSide.after clears the auth info between tests, so
        // makeCall2 sees none.
        SipCallManager.getInstance().makeCall2("5550100", false, false, null);
        assertEquals(101, (int) statuses.get(0));
        assertNull(calls.get(0));
    }

    @Test
    public void aCallMadeBeforeRegistrationIsPlacedOnceRegistered() throws Exception {
        js.register();
        js.call("stopSipService", false, false);
        SipCallManager.getInstance().makeCall2("5550100", false, false, null);
        assertEquals(102, (int) statuses.get(0));

        js.promise("startSipWithConfiguration", false);
        JsSide.waitFor(() -> statuses.contains(103));
        assertEquals("5550100", calls.get(statuses.indexOf(103)).getRemoteNumber());
        assertEquals("5550100", js.sipSwitch.last("INVITE").to);
    }
}
