package bridge.sip.nativeinterface.call;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

/**
 * Runs the "AndroidShowMissedCallNotification" JS task. Unlike the incoming-call service, it
 * always returns a config.
 */
public class MissedCallNotificationService extends HeadlessJsTaskService {
    @Override
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return new HeadlessJsTaskConfig(
                    "AndroidShowMissedCallNotification",
                    Arguments.fromBundle(extras),
                    5000, // timeout for the task
                    true // whether the task is allowed in foreground
            );
        }
        // Without extras the task still runs, with null data, so the JS handler has to cope with a
        // missing call map.
        return new HeadlessJsTaskConfig(
                "AndroidShowMissedCallNotification",
                null,
                5000, // timeout for the task
                true // whether the task is allowed in foreground
        );
    }
}
