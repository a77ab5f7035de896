/*
 * Foreground service that keeps the process alive during a call. Each start command makes sure a
 * silent high-importance channel exists, builds a notification whose text depends on the
 * "isAppCall" extra and which reopens MainActivity when tapped, then calls startForeground with id
 * 1. Because the id is fixed, later starts replace the same notification. If the user removes the
 * app's task, any current call session has all its calls terminated. The service is started only,
 * never bound, and is not restarted after being killed.
 */
package bridge.sip.nativeinterface.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import bridge.sip.service.NotificationHelper;

import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCallSession;
import com.vimolive.vimo.MainActivity;
import com.vimolive.vimo.MainApplication;
import com.vimolive.vimo.R;

public class OnCallService extends Service {


    /**
     * Channels exist only from API 26, and creating one whose id already exists only updates its
     * name, so repeating this on every start is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel serviceChannel = new NotificationChannel(
                    NotificationHelper.getChannelId(),
                    NotificationHelper.getInstance().getChannelDisplayName(),
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Silences the channel despite its high importance; Android fixes a channel's sound
            // when it is first created.
            serviceChannel.setSound(null, null);


            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SipLog.message("OnCall Service entered");

        // False unless the caller set it; true selects the free-call text.
        boolean isAppCall = intent.getBooleanExtra("isAppCall", false);

        createNotificationChannel();

        Intent notificationIntent = new Intent(MainApplication.getAppContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 and is required for apps targeting API 31 or
            // later; request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent.
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The channel-id constructor exists only from API 26; below it, channels do not exist.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NotificationHelper.getChannelId()) : new Notification.Builder(this))
                .setContentTitle(NotificationHelper.getInstance().getAppName())
                .setContentText(isAppCall?getString(R.string.nc_active_free_call):getString(R.string.nc_active_call))
                .setSmallIcon(R.drawable.ab_vimo_icon)
                .setContentIntent(pendingIntent);
        // From API 30 a MessagingStyle with a Person is applied, its name being the same text as
        // the content line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Person caller = new Person.Builder()
                    .setName(isAppCall?getString(R.string.nc_active_free_call):getString(R.string.nc_active_call))
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .build();
            builder.setStyle(new Notification.MessagingStyle(caller)
                    .setGroupConversation(false)
            );
        }
        Notification notification = builder.build();
        // Promotes the service to the foreground with notification id 1 on every start.
        startForeground(1, notification);

        SipLog.message("OnCall Service starting");
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends every call in the session rather than leaving one running with
        // no screen.
        VCallSession session = SipManager.getManager().getCurrentCallSession();
        if (null != session) {
            SipLog.message("OnCall Service :: Task removed :: Call session available to disconnect the current call");
            session.terminateAllCalls();
        } else {
            SipLog.message("OnCall Service :: Task removed :: No call session");
        }
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects binding, so the service can only be started.
        return null;
    }
}
