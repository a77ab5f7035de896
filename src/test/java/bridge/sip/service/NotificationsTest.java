/*
 * Checks the incoming-call notification posted under ID 12345 and the ongoing-call foreground
 * service. The text helper reads the EXTRA_TEXT the user sees. onCallText asks JS for the
 * ongoing-call notification, takes the service start it queued and runs OnCallService by hand with
 * that intent. It then returns the text of the service's foreground notification. Removing the
 * app's task from the running service must end the active call with a BYE.
 */
package bridge.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import bridge.sip.nativeinterface.call.OnCallService;

import com.facebook.react.bridge.JavaOnlyMap;
import com.vimolive.vimo.JsSide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 14: the call notifications and the ongoing-call service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule
    public final JsSide js = new JsSide();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        notifications = (NotificationManager) js.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * getCharSequence gives null when the notification has no text extra, and toString then
     * throws, failing the test.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void incomingCallNotificationHasTheCallerAndAnswerAndDecline() throws Exception {
        js.call("showIncomingCallOnNotificationBar", "5550123", "Bob");
        Notification notification = shadowOf(notifications).getNotification(12345);
        assertEquals("Incoming call from Bob (5550123)", text(notification));
        assertEquals("Answer", notification.actions[0].title.toString());
        assertEquals("Decline", notification.actions[1].title.toString());
        // The notification created the channel: silent and public on the lock screen.
        NotificationChannel channel = notifications.getNotificationChannel(NotificationHelper.getChannelId());
        // A null sound keeps the incoming-call notification silent.
        assertNull(channel.getSound());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        // With a null caller ID, the text drops the name and the parentheses.
        js.call("showIncomingCallOnNotificationBar", "5550123", null);
        assertEquals("Incoming call from 5550123", text(shadowOf(notifications).getNotification(12345)));
        js.call("clearCurrentCallNotification");
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    private String onCallText(boolean isAppCall) throws Exception {
        js.call("sendOnCallNotification", JavaOnlyMap.of("isAppCall", isAppCall));
        // Robolectric only queues started services, so the intent is taken from the queue and
        // passed to buildService.
        Intent started = shadowOf(js.app).getNextStartedService();
        assertEquals(OnCallService.class.getName(), started.getComponent().getClassName());
        OnCallService service = Robolectric.buildService(OnCallService.class, started).create().startCommand(0, 1).get();
        // The foreground notification uses ID 1, kept apart from the incoming-call ID 12345.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        return text(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void onCallNotificationRunsTheForegroundServiceWithTheCallText() throws Exception {
        assertEquals("Free call in progress", onCallText(true));
        assertEquals("Call in progress", onCallText(false));
        // Cancelling stops the whole service, not only its notification.
        js.call("cancelOnCallNotification");
        assertEquals(OnCallService.class.getName(), shadowOf(js.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void removingTheTaskEndsTheCall() throws Exception {
        js.register();
        String callId = js.establishAnsweredCall();
        // A null removed-task intent is enough for the service to send the BYE for the answered
        // call.
        Robolectric.buildService(OnCallService.class).create().get().onTaskRemoved(null);
        assertEquals(callId, js.sipSwitch.last("BYE").callId);
    }
}
