/*
 * Rings the app from the test SIP switch and checks the native side. It covers whether the call
 * screen or the JS notification-bar callback gets the call, the call type codes, busy answers, and
 * the clearing of notifications. setUp registers with the switch and installs two JS callbacks
 * whose map arguments are collected into lists, so tests can assert what JS would have shown. ring
 * returns only once SipManager has a call session, so later steps never race the INVITE. answered
 * searches the switch log for the app's reply to a given INVITE.
 */
package bridge.sip.nativeinterface.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bridge.sip.service.SipBroadcastReceiver;

import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCall;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.vimolive.vimo.JsSide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sipswitch.SipMessage;

/** Jobs 9 and 13: calls from the switch, the call screen and the JS callbacks. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Rule
    public final JsSide js = new JsSide();
    /**
     * Each entry is the ReadableMap passed to the notification-bar callback, converted to a plain
     * map; missedCalls holds the same for the missed-call callback.
     */
    private final List<Map<String, Object>> notificationBarCalls = new ArrayList<>();
    private final List<Map<String, Object>> missedCalls = new ArrayList<>();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        notifications = (NotificationManager) js.app.getSystemService(Context.NOTIFICATION_SERVICE);
        js.register();
        // The callbacks are set after registration and before any call, so no call can arrive
        // while they are still missing.
        js.call("setCallBackToShowNotificationBarIncomingCall", (Callback) args -> notificationBarCalls.add(((ReadableMap) args[0]).toHashMap()));
        js.call("setCallBackToShowMissedCallNotification", (Callback) args -> missedCalls.add(((ReadableMap) args[0]).toHashMap()));
    }

    private String ring(Map<String, String> headers) throws Exception {
        String callId = js.sipSwitch.ring("5550123", "Alice", headers);
        JsSide.waitFor(() -> SipManager.getManager().getCurrentCallSession() != null);
        return callId;
    }

    /**
     * The call ID, status and INVITE method must all match; 200 is the SIP answer for an accepted
     * call and 486 Busy Here for a rejected one.
     */
    private boolean answered(String callId, int status) {
        for (SipMessage message : js.sipSwitch.messages()) {
            if (message.callId.equals(callId) && message.status == status && message.method.equals("INVITE")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void inFrontTheCallScreenOpensAndJsAcceptsTheCall() throws Exception {
        String callId = ring(new HashMap<>());
        // In the foreground the app opens CallActivity, and the notification-bar callback stays
        // unused.
        JsSide.waitFor(() -> shadowOf(js.app).peekNextStartedActivity() != null);
        assertEquals(CallActivity.class.getName(), shadowOf(js.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notificationBarCalls.isEmpty());

        // The JS listener is set before accepting, so the call-state events that callStates
        // returns are recorded.
        js.call("setIncomingVCallListener");
        assertEquals(true, js.promise("acceptCurrentCall").value);
        JsSide.waitFor(() -> js.callStates().contains("8"));
        assertTrue(answered(callId, 200));
        Map<String, Object> details = ((JavaOnlyMap) js.promise("getCurrentCallDetails").value).toHashMap();
        assertEquals("5550123", details.get("remoteNumber"));
        assertEquals("Alice", details.get("callerId"));
        assertEquals(true, details.get("isIncomingCall"));
        // An answered ordinary incoming call reports type 2, the value
        // SipManager.getIncomingCallType(false) returns.
        assertEquals(2.0, details.get("callType"));
    }

    @Test
    public void behindTheCallGoesToTheNotificationBarCallback() throws Exception {
        // In the background the ringing call goes to the notification-bar callback with type 4,
        // the value getMissedCallType(false) returns, and no activity is started.
        js.setForeground(false);
        ring(new HashMap<>());
        JsSide.waitFor(() -> !notificationBarCalls.isEmpty());
        assertEquals("5550123", notificationBarCalls.get(0).get("remoteNumber"));
        assertEquals("Alice", notificationBarCalls.get(0).get("callerId"));
        assertEquals(4.0, notificationBarCalls.get(0).get("callType"));
        assertNull(shadowOf(js.app).getNextStartedActivity());
    }

    @Test
    public void freeAndVideoMarkersGiveTheirCallTypes() throws Exception {
        // With the free-call header, the assertions below show the caller ID as the remote number
        // and "free" as the caller ID.
        Map<String, String> free = new HashMap<>();
        free.put("X-Free-Call", "X-Free-Call");
        String freeCallId = ring(free);
        VCall call = SipManager.getManager().getCurrentCallSession().getCurrentCall();
        assertTrue(call.isAppCall());
        assertEquals("Alice", call.getRemoteNumber());
        assertEquals("free", call.getCallerId());
        // While ringing, the call carries the missed-call code, 5 for free and 10 for video.
        // Accepting changes it to the answered code, 3 and 8.
        assertEquals(5, call.getCallType());
        assertTrue(call.acceptCall());
        assertEquals(3, call.getCallType());
        js.sipSwitch.hangUp(freeCallId);
        // The session must clear first, so the video call starts a fresh session rather than
        // arriving as a second call.
        JsSide.waitFor(() -> SipManager.getManager().getCurrentCallSession() == null);

        Map<String, String> video = new HashMap<>();
        video.put("X-Video-Call", "X-Video-Call");
        ring(video);
        call = SipManager.getManager().getCurrentCallSession().getCurrentCall();
        assertTrue(call.isVideoCall());
        assertEquals("5550123", call.getRemoteNumber());
        assertEquals(10, call.getCallType());
        assertTrue(call.acceptCall());
        assertEquals(8, call.getCallType());
        assertTrue(call.getLinphoneCall().getCurrentParams().isVideoEnabled());
    }

    @Test
    public void rejectCurrentCallAnswersBusyAndClearsTheNotification() throws Exception {
        // The notification is posted before the call so the test can show that rejectCurrentCall
        // removes it. 12345 is the notification ID every test here reads.
        js.call("showIncomingCallOnNotificationBar", "5550123", "Alice");
        String callId = ring(new HashMap<>());
        assertEquals(true, js.promise("rejectCurrentCall").value);
        assertTrue(answered(callId, 486));
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    @Test
    public void aSecondCallWhileInOneIsAnsweredBusyAndReportedMissed() throws Exception {
        // With one answered call active, a second INVITE is refused as busy and reported through
        // the missed-call callback. The first call stays current.
        js.establishAnsweredCall();
        String second = js.sipSwitch.ring("5550124", "Bob", new HashMap<>());
        JsSide.waitFor(() -> !missedCalls.isEmpty());
        assertEquals("5550124", missedCalls.get(0).get("remoteNumber"));
        assertEquals("Bob", missedCalls.get(0).get("callerId"));
        assertTrue(answered(second, 486));
        assertTrue(SipManager.getManager().anyActiveCall());
        assertEquals("5550100", SipManager.getManager().getCurrentCallSession().getCurrentCall().getRemoteNumber());
    }

    @Test
    public void theCallEndingCancelsBothNotifications() throws Exception {
        String callId = ring(new HashMap<>());
        js.call("showIncomingCallOnNotificationBar", "5550123", "Alice");
        js.call("setIncomingVCallListener");
        js.promise("acceptCurrentCall");
        // This starts OnCallService, so the hang-up must both cancel notification 12345 and stop
        // that service.
        js.call("sendOnCallNotification", JavaOnlyMap.of("isAppCall", false));
        JsSide.waitFor(() -> js.callStates().contains("8"));
        js.sipSwitch.hangUp(callId);
        JsSide.waitFor(() -> js.callStates().contains("19"));
        assertNull(shadowOf(notifications).getNotification(12345));
        assertEquals(OnCallService.class.getName(), shadowOf(js.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callActivityRunsTheScreenWithTheNotificationsLaunchOptions() throws Exception {
        ring(new HashMap<>());
        js.call("showIncomingCallOnNotificationBar", "5550123", "Alice");
        Notification notification = shadowOf(notifications).getNotification(12345);
        // Replays the Answer action's saved pending intent into CallActivity to see what the
        // activity passes to JS.
        Intent answer = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(CallActivity.class, answer).setup();
        Robolectric.buildActivity(CallActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // Both launches open the IncomingCallScreen component. Only the Answer intent sets the
        // accepted flag and action 50.
        assertEquals("IncomingCallScreen", js.applications.get(0));
        Bundle accepted = js.launchOptions.get(0);
        assertTrue(accepted.getBoolean("hasUserAcceptedNotificationBarCall"));
        assertEquals(50, accepted.getInt("action"));
        Bundle plain = js.launchOptions.get(1);
        assertFalse(plain.getBoolean("hasUserAcceptedNotificationBarCall"));
        assertFalse(plain.containsKey("action"));
    }

    @Test
    public void callActivityClosesWithoutASessionOrWithoutAnActiveCall() throws Exception {
        // With no call session, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(CallActivity.class).setup().get().isFinishing());
        String callId = ring(new HashMap<>());
        js.call("setIncomingVCallListener");
        js.sipSwitch.cancel(callId);
        JsSide.waitFor(() -> js.callStates().contains("19"));
        // After the caller cancels, the activity survives create alone but finishes once setup
        // runs the later lifecycle steps.
        assertFalse(Robolectric.buildActivity(CallActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CallActivity.class).setup().get().isFinishing());
    }

    @Test
    public void callActivityDeclineReportsTheMissedCallAndRejectsIt() throws Exception {
        String callId = ring(new HashMap<>());
        js.call("showIncomingCallOnNotificationBar", "5550123", "Alice");
        // actions[1] is Decline. create alone is enough for the activity to report the missed call
        // and answer 486.
        Intent decline = shadowOf(shadowOf(notifications).getNotification(12345).actions[1].actionIntent).getSavedIntent();
        Robolectric.buildActivity(CallActivity.class, decline).create();
        assertEquals("5550123", missedCalls.get(0).get("remoteNumber"));
        assertEquals(true, missedCalls.get(0).get("isIncomingCall"));
        assertTrue(answered(callId, 486));
    }
}
