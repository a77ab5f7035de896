/*
 * Runs each headless JS task service under Robolectric and checks which React Native headless task
 * it hands to JS. The start helper creates a service, delivers one start command and returns the
 * task the JsSide rule recorded during that start, or null if none was recorded. The
 * notification-bar services must skip the task when the intent has no extras. The missed-call
 * service always starts its task. The reject service takes the call details from SipManager's
 * ringing call, not from the intent.
 */
package bridge.sip.nativeinterface.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import com.brivovik.sipmno.SipManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.vimolive.vimo.JsSide;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the headless JS task services. */
@RunWith(RobolectricTestRunner.class)
public class HeadlessTaskServicesTest {
    @Rule
    public final JsSide js = new JsSide();

    /**
     * Compares the task count before and after the start command, so a service that records
     * nothing gives null rather than a task left over from an earlier start in the same test.
     */
    private HeadlessJsTaskConfig start(Class<? extends Service> service, Intent intent) {
        int before = js.tasks.size();
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        return js.tasks.size() > before ? js.tasks.get(before) : null;
    }

    @Test
    public void notificationBarServicesStartTheirTaskWithTheExtrasOnly() {
        // Both classes must behave the same way, down to the task key, so one loop covers both.
        for (Class<? extends Service> service : java.util.Arrays.asList(CallHeadlessTaskService.class, IncomingCallOnNotificationBarService.class)) {
            HeadlessJsTaskConfig task = start(service, new Intent(js.app, service).putExtra("remoteNumber", "5550123"));
            assertEquals("AndroidShowIncomingCallOnNotificationBar", task.getTaskKey());
            assertEquals("5550123", task.getData().getString("remoteNumber"));
            assertFalse(task.isAllowedInForeground());
            // An intent with no extras must record no task, and the size check in start turns that
            // into null.
            assertNull(start(service, new Intent(js.app, service)));
        }
    }

    @Test
    public void missedCallServiceStartsItsTaskWithOrWithoutExtras() {
        HeadlessJsTaskConfig task = start(MissedCallNotificationService.class,
                new Intent(js.app, MissedCallNotificationService.class).putExtra("callType", 4.0));
        assertEquals("AndroidShowMissedCallNotification", task.getTaskKey());
        assertEquals(4.0, task.getData().toHashMap().get("callType"));
        task = start(MissedCallNotificationService.class, new Intent(js.app, MissedCallNotificationService.class));
        assertEquals("AndroidShowMissedCallNotification", task.getTaskKey());
        // Unlike the notification-bar services, an empty intent still starts this task, only with
        // null data.
        assertNull(task.getData());
    }

    @Test
    public void rejectCallServiceSendsTheCurrentCall() throws Exception {
        js.register();
        js.sipSwitch.ring("5550123", "Alice", new HashMap<>());
        // The reject service copies the current call, so the test waits for SipManager to hold a
        // call session before starting it.
        JsSide.waitFor(() -> SipManager.getManager().getCurrentCallSession() != null);
        HeadlessJsTaskConfig task = start(RejectCallService.class, new Intent(js.app, RejectCallService.class));
        assertEquals("AndroidRejectCallOnNotificationBar", task.getTaskKey());
        assertEquals("5550123", task.getData().getString("remoteNumber"));
        assertEquals("Alice", task.getData().getString("callerId"));
        assertTrue(task.getData().getBoolean("isIncomingCall"));
    }
}
