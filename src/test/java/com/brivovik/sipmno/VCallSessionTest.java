/*
 * Drives one answered call through hold, resume, merge and a video pause, and checks both the
 * session's own hold flag and the linphone Call's state and video direction. Each test begins in
 * setUp, which registers with the local switch, establishes an answered call, then takes the
 * current session and its underlying Call. State changes land only as the looper runs, so each
 * transition is followed by JsSide.waitFor until the Call reaches Paused or StreamsRunning.
 */
package com.brivovik.sipmno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vimolive.vimo.JsSide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.MediaDirection;
import org.robolectric.RobolectricTestRunner;

/** Job 19: holding, resuming and merging the calls of a session, and pausing its video. */
@RunWith(RobolectricTestRunner.class)
public class VCallSessionTest {
    @Rule
    public final JsSide js = new JsSide();
    private VCallSession session;
    private Call call;

    @Before
    public void setUp() throws Exception {
        js.register();
        js.establishAnsweredCall();
        session = SipManager.getManager().getCurrentCallSession();
        call = session.getCurrentCall().getLinphoneCall();
    }

    @Test
    public void pauseResumeAndMergeMoveTheCallsOnAndOffHold() throws Exception {
        assertFalse(session.isOnHold());
        session.pauseCall();
        // isOnHold is asserted before any waiting, so pauseCall must set the flag at once, not
        // when the Call reaches Paused.
        assertTrue(session.isOnHold());
        JsSide.waitFor(() -> call.getState() == Call.State.Paused);
        session.resumeCall();
        JsSide.waitFor(() -> call.getState() == Call.State.StreamsRunning);
        assertFalse(session.isOnHold());
        session.pauseCall();
        JsSide.waitFor(() -> call.getState() == Call.State.Paused);
        // Merging is judged by the paused call streaming again and becoming the core's current
        // call.
        session.mergeCall();
        JsSide.waitFor(() -> call.getState() == Call.State.StreamsRunning);
        assertEquals(call, SipManager.getLinphoneCore().getCurrentCall());
    }

    @Test
    public void pauseVideoReceivesOnlyAndResumeVideoSendsAgain() throws Exception {
        session.pauseVideo();
        assertEquals(MediaDirection.RecvOnly, call.getCurrentParams().getVideoDirection());
        JsSide.waitFor(() -> call.getState() == Call.State.StreamsRunning);
        session.resumeVideo();
        assertEquals(MediaDirection.SendRecv, call.getCurrentParams().getVideoDirection());
    }
}
