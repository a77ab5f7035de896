/*
 * Checks the receivers that run while SIP is registered. Screen off and on switch the Linphone
 * core's keep-alive. Phone-call state changes pause the answered VoIP call and resume it when the
 * phone goes idle. setUp registers first, because these receivers run only while SIP does. The
 * broadcast helper idles the main looper so each broadcast is handled before the assertions.
 */
package com.brivovik.sipmno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.vimolive.vimo.JsSide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the screen and phone-call receivers that SIP registers while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public final JsSide js = new JsSide();

    @Before
    public void setUp() throws Exception {
        js.register();
    }

    private void broadcast(String action) {
        js.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffAndOnTurnKeepAliveOffAndOn() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(SipManager.getLinphoneCore().isKeepAliveEnabled());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(SipManager.getLinphoneCore().isKeepAliveEnabled());
    }

    @Test
    public void aPhoneCallPausesTheVoipCallAndResumesItAfter() throws Exception {
        // The phone-state permission is granted before the receiver reacts to the phone-state
        // broadcast.
        shadowOf(js.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        js.establishAnsweredCall();
        Call call = SipManager.getLinphoneCore().getCalls()[0];
        TelephonyManager telephony = (TelephonyManager) js.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The pauses and resumes below follow the TelephonyManager call states set through the
        // shadow after this broadcast.
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        JsSide.waitFor(() -> call.getState() == Call.State.Paused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going from ringing through offhook to idle keeps the call paused until idle, then
        // resumes it once.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        JsSide.waitFor(() -> call.getState() == Call.State.StreamsRunning);

        // Offhook straight from idle, with no ringing first, pauses the call as well.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        JsSide.waitFor(() -> call.getState() == Call.State.Paused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        JsSide.waitFor(() -> call.getState() == Call.State.StreamsRunning);
        assertEquals(Call.State.StreamsRunning, call.getState());
    }
}
