/*
 * Sends the SIP status broadcast to SipBroadcastReceiver and checks what follows. A registration
 * failure in the foreground tears the Linphone core down and registers again, while in the
 * background it only unregisters the receiver. A keep-alive reports to JS and starts SIP, another
 * extra value hangs up the call, and a call ending in the background stops SIP a second later.
 * registration builds the broadcast with extra 0 and the given registration state, and the
 * counters read the switch log and the registered receivers.
 */
package bridge.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivovik.sipmno.SipManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.vimolive.vimo.JsSide;

import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import sipswitch.SipMessage;

/** Job 16: the registration, call-state and hang-up broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SipBroadcastReceiverTest {
    @Rule
    public final JsSide js = new JsSide();

    private Intent registration(int state) {
        // setPackage keeps delivery to this app's receivers. The action name doubles as the extra
        // key whose value picks the kind of update.
        return new Intent("com.brivovik.mno.sipStatusUpdate").setPackage(js.app.getPackageName())
                .putExtra("com.brivovik.mno.sipStatusUpdate", 0).putExtra("sipRegistrationStatus", state);
    }

    /**
     * Counts REGISTER requests only, not the switch's replies to them.
     */
    private int registers() {
        int count = 0;
        for (SipMessage message : js.sipSwitch.messages()) {
            count += message.isRequest() && message.method.equals("REGISTER") ? 1 : 0;
        }
        return count;
    }

    /**
     * Only SipBroadcastReceiver instances filtering on the status action count, so a restart must
     * leave exactly one.
     */
    private int receivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(js.app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof SipBroadcastReceiver
                    && wrapper.getIntentFilter().hasAction("com.brivovik.mno.sipStatusUpdate")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void failureInFrontStopsSipAndRegistersAgainASecondLater() throws Exception {
        js.register();
        Core first = SipManager.getLinphoneCore();
        js.app.sendBroadcast(registration(3));
        // A second REGISTER shows SIP restarted. The new core object then shows the old one was
        // replaced rather than reused.
        JsSide.waitFor(() -> registers() == 2);
        assertNotSame(first, SipManager.getLinphoneCore());
        Map<String, Object> failure = js.events("SIP_REGISTRATION_STATUS").get(1);
        assertEquals("failure", failure.get("status"));
        // The failure is the second status event, after the success from register, and it tells JS
        // not to reload the switch details.
        assertEquals(false, failure.get("reloadSipInfo"));
    }

    @Test
    public void aRestartWithoutNetworkReplacesTheReceiver() throws Exception {
        JavaOnlyMap wrongToken = js.switchSettings();
        wrongToken.putString("authToken", "expired");
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js.promise("setConfigPreference", wrongToken);
        js.promise("startSipWithConfiguration", false);
        ConnectivityManager connectivity = (ConnectivityManager) js.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is removed after the start so the failure handling finds no internet. The
        // saved NetworkInfo is put back at the end.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The failure keeps the core (no network) and starts SIP again a second later, once JS
        // has sent the switch details anew; that start ends in a second teardown without network.
        JsSide.waitFor(() -> !js.events("SIP_REGISTRATION_STATUS").isEmpty());
        js.promise("setConfigPreference", js.switchSettings());
        // Splitting into three pieces means "no internet" appears twice in the log, once for each
        // teardown.
        JsSide.waitFor(() -> js.events("SIP_LOG_WRITE_EVENT").toString().split("no internet").length == 3);
        // Each start registers the receiver again, so a count of one shows the earlier one was
        // removed.
        assertEquals(1, receivers());
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void failureBehindOnlyUnregistersTheReceiver() throws Exception {
        js.setForeground(false);
        js.register();
        assertEquals(1, receivers());
        js.app.sendBroadcast(registration(3));
        // The broadcast is handled on the main looper, which must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, receivers());
        // The status stays at 2, and the receiver is gone with no new registration.
        assertEquals(2, SipManager.getManager().getCurrentStatus());
    }

    @Test
    public void keepAliveTellsJsAndStartsSip() throws Exception {
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js.promise("setConfigPreference", js.switchSettings());
        js.app.sendBroadcast(registration(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("keep_alive", js.events("SIP_REGISTRATION_STATUS").get(0).get("status"));
        // A fresh receiver handles the same keep-alive directly. The second status event must then
        // be a success from the switch details saved above.
        new SipBroadcastReceiver().onReceive(js.app, registration(4));
        JsSide.waitFor(() -> js.events("SIP_REGISTRATION_STATUS").size() == 2);
        assertEquals("success", js.events("SIP_REGISTRATION_STATUS").get(1).get("status"));
    }

    @Test
    public void hangUpFromTheOnCallNotificationEndsTheCall() throws Exception {
        js.register();
        String callId = js.establishAnsweredCall();
        // Addressed to the receiver by component. Extra value 2 leads to the BYE for the answered
        // call.
        js.app.sendBroadcast(new Intent(js.app, SipBroadcastReceiver.class).setAction("com.brivovik.mno.sipStatusUpdate")
                .putExtra("com.brivovik.mno.sipStatusUpdate", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(callId, js.sipSwitch.last("BYE").callId);
    }

    @Test
    public void aCallEndingBehindStopsSipASecondLater() throws Exception {
        js.register();
        String callId = js.establishAnsweredCall();
        js.setForeground(false);
        js.sipSwitch.hangUp(callId);
        JsSide.waitFor(() -> js.callStates().contains("19"));
        assertEquals(2, SipManager.getManager().getCurrentStatus());
        // The teardown runs one second later on the main looper. idleFor advances that clock, so
        // the core is gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(SipManager.getLinphoneCore());
    }
}
