/*
 * Runs the headless JS task "AndroidShowIncomingCallOnNotificationBar" with the start intent's
 * extras as its data, giving it 5000 ms and not allowing it while the app is in the foreground.
 */
package bridge.sip.nativeinterface.call;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class CallHeadlessTaskService extends HeadlessJsTaskService {
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return new HeadlessJsTaskConfig(
                    "AndroidShowIncomingCallOnNotificationBar",
                    Arguments.fromBundle(extras),
                    5000, // timeout for the task
                    false // whether the task may run in the foreground
            );
        }
        // No extras means no task config, so no JS task is run for that intent.
        return null;
    }
}
