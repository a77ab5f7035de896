/*
 * Turns the start intent's extras into a React Native headless JS task,
 * "AndroidShowIncomingCallOnNotificationBar", run with a 5000 ms timeout and not allowed while the
 * app is in the foreground.
 */
package bridge.sip.nativeinterface.call;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class IncomingCallOnNotificationBarService extends HeadlessJsTaskService {
    @Override
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return new HeadlessJsTaskConfig(
                    "AndroidShowIncomingCallOnNotificationBar",
                    Arguments.fromBundle(extras),
                    5000, // timeout for the task
                    false // whether the task is allowed in foreground
            );
        }
        // With no extras no config is returned, so no task starts for that intent.
        return null;
    }
}
