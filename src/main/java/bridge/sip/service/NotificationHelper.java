/*
 * Builds, posts and cancels the app's call notifications: an incoming-call alert with Answer and
 * Decline actions, and an ongoing-call notification with a disconnect action. On Android O and
 * later the ongoing-call notification is left to OnCallService, which sendOnCallNotification
 * starts and cancelOnCall stops; below O it is built here. Both notifications built here are
 * posted through postNotification, which on O and later also creates the shared channel. Each kind
 * uses a fixed notification ID, so a new post replaces the earlier one of that kind and
 * cancellation targets it by ID.
 */
package bridge.sip.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import bridge.sip.helper.ActivityHelper;
import bridge.sip.nativeinterface.call.CallActivity;
import bridge.sip.nativeinterface.call.OnCallService;

import com.facebook.react.bridge.ReadableMap;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipVariables;
import com.vimolive.vimo.MainActivity;
import com.vimolive.vimo.MainApplication;
import com.vimolive.vimo.R;

import java.util.ArrayList;

public class NotificationHelper implements SipVariables {
    /**
     * Single eager instance; the private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * Fixed IDs let a new notification of a kind replace the shown one and let the cancel methods
     * remove it; they must stay distinct so the kinds don't overwrite each other.
     */
    private final int INCOMING_CALL_NOTIFICATION_ID = 12345;
    private final int ON_CALL_NOTIFICATION_ID = 12346;
    private final int MISSED_CALL_NOTIFICATION_ID = 12347;

    private final String appName = "Talkly";
    private final String alertTitleKey = "tempAlertTitle";
    private final String alertMessageKey = "tempAlertMessage";
    private final String disconnectAction = "disconnect";

    private final ArrayList<String> primaryActionKeys = new ArrayList<String>() {{
        add("notification");
        add("buyvoucher");
        add("topup");
        add("buycredit");
        add("buynumber");
        add("buypackage");
        add("transfer");
    }};

    private final ArrayList<String> secondaryActionKeys = new ArrayList<String>() {{
        add("rates");
        add("referral");
        add("privacy");
    }};

    /**
     * Name shown for the channel in system settings; the channel is created with getChannelId as
     * its ID.
     */
    private CharSequence channelDisplayName = "talkly@x";

    private NotificationHelper() {}

    /**
     * Posts under notificationId; when the system returns no NotificationManager the notification
     * is dropped and only logged.
     */
    private void postNotification(Notification notification, Context context, int notificationId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SipLog.message("mynoti :: build oreo and greater");
            // On O and later the notification gets auto-cancel, so tapping it dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {

                // createNotificationChannel with an existing ID keeps that channel's user-visible
                // importance and sound, so changing these lines affects only devices where the
                // channel does not exist yet.
                NotificationChannel notificationChannel = new NotificationChannel(getChannelId(), channelDisplayName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("talkly notification");
                // A null sound makes posts on this channel silent.
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(notificationId, notification);

            } else {
                SipLog.message("NotificationManager :: notify :: oreo :: invalid notification manager");
            }


        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            } else {
                SipLog.message("NotificationManager :: notify :: invalid notification manager");
            }
        }

    }

    /**
     * Removes the incoming-call notification by its fixed ID; nothing happens if none is shown.
     */
    public void cancelIncomingCall() {
        SipLog.message("cancelIncomingCallNotification");

        NotificationManager notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID);
        } else {
            SipLog.message("NotificationManager :: Cancel incoming call notification :: invalid notification manager");
        }
    }

    public void cancelOnCall() {
        SipLog.message("cancelOnCallNotification");

        // On O and later the ongoing-call notification belongs to OnCallService, so stopping the
        // service removes it; below O it was posted here and is cancelled by ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Context context = MainApplication.getAppContext();
            Intent onCallService = new Intent(context, OnCallService.class);
            context.stopService(onCallService);

        } else {

            NotificationManager notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(ON_CALL_NOTIFICATION_ID);
            } else {
                SipLog.message("NotificationManager :: Cancel on call notification :: invalid notification manager");
            }
        }
    }

    public CharSequence getChannelDisplayName() {
        return channelDisplayName;
    }

    /**
     * Expects readableMap to hold isAppCall. The value is passed to OnCallService on O and later,
     * and below O it chooses between the nc_active_free_call and nc_active_call texts.
     */
    public void sendOnCallNotification(ReadableMap readableMap) {

        Boolean isAppCall = readableMap.getBoolean("isAppCall");

        SipLog.message("sendOnCallNotification");
        Context context = MainApplication.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            SipLog.message("sendOnCallNotification SDK_INT >= Build.VERSION_CODES.O");
            Intent service = new Intent(context, OnCallService.class);
            service.putExtra("isAppCall", isAppCall);
            context.startService(service);


        } else {

            SipLog.message("sendOnCallNotification SDK_INT < Build.VERSION_CODES.O");
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getChannelId());

            // 2: terminate all calls in SipBroadcastReceiver
            Intent disconnect = new Intent(context, SipBroadcastReceiver.class);
            // The action must be non-null, as SipBroadcastReceiver ignores intents without one;
            // status 2 there terminates every call in the current session.
            disconnect.setAction("com.brivovik.mno.sipStatusUpdate");
            disconnect.putExtra("com.brivovik.mno.sipStatusUpdate", 2);

            // Request code ON_CALL_NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent across posts, refreshing its extras each time.
            PendingIntent pendingDisconnect = PendingIntent.getBroadcast(context, ON_CALL_NOTIFICATION_ID, disconnect, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.addAction(R.drawable.ocs_disconnect,
                    context.getString(R.string.nc_disconnect), pendingDisconnect);

            // Launch the Call screen
            Intent callScreenIntent = new Intent(context, MainActivity.class);
            callScreenIntent.putExtra("OngoingCallScreen", true);
            // Opens MainActivity with OngoingCallScreen set. Request code 0 does not clash with
            // the incoming-call content intent, because that one targets CallActivity and
            // PendingIntent matching compares the target component.
            PendingIntent pendingCallScreenIntent = PendingIntent.getActivity(context, 0, callScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            long when = System.currentTimeMillis();

            // The cast requires R.drawable.icon to be a bitmap drawable; its bitmap becomes the
            // large icon.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.icon);

            notificationBuilder.setContentIntent(pendingCallScreenIntent)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setWhen(when)
                    .setOngoing(true)
                    .setChannelId(getChannelId())
                    .setLargeIcon(bitmapDrawable.getBitmap())
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setTicker(appName)
                    .setContentTitle(appName)
                    .setContentText(ActivityHelper.getStringResource(isAppCall ? R.string.nc_active_free_call : R.string.nc_active_call));

            // The test is strictly greater than LOLLIPOP, so API 22 and later get the call
            // category and public lock-screen visibility while API 21 does not.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setCategory(Notification.CATEGORY_CALL);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            Notification notification = notificationBuilder.build();
            postNotification(notification, context, ON_CALL_NOTIFICATION_ID);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void showIncomingCallNotification(String callerId, String callerName) {
        SipLog.message("showIncomingCallNotification: " + callerId);

        Context context = MainApplication.getAppContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // An existing channel is reused. Otherwise it is created here with high importance, silent
        // and public on the lock screen, as postNotification creates it.
        NotificationChannel mChannel = notificationManager.getNotificationChannel(getChannelId());
        if (mChannel == null) {
            mChannel = new NotificationChannel(getChannelId(), getChannelDisplayName(), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, null);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Answer opens CallActivity with action code 50, the accepted flag and the caller number;
        // Decline uses code 51.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("hasUserAcceptedNotificationBarCall", true);
        intent.putExtra("notificationAction", 50);
        intent.putExtra("remoteNumber", callerId);

        // FLAG_IMMUTABLE is added from API 23, the level where that flag exists.
        int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // Distinct request codes 50, 51 and 0 keep the three CallActivity PendingIntents apart.
        // With one shared code they would match, since extras and flags are not compared, and
        // FLAG_UPDATE_CURRENT would give all of them the last extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 50, intent, intentFlags);
        Intent declineIntent = new Intent(context, CallActivity.class);
        declineIntent.putExtra("notificationAction", 51);
        PendingIntent pendingDeclineIntent = PendingIntent.getActivity(context, 51, declineIntent, intentFlags);

        Intent contentIntent = new Intent(context, CallActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same PendingIntent serves as the tap action and the full-screen intent; it carries
        // no notificationAction extra.
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, contentIntent, intentFlags);

        // For callerName "Alex" and callerId "100" the text ends "Alex (100)"; with a null name it
        // ends "100".
        String title = callerName != null ? (callerName + " (" + callerId + ")") : callerId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId());

        builder.setSmallIcon(R.drawable.app_icon_white)
                .setContentTitle(context.getString(com.brivovik.sipmno.R.string.app_name))
                .setContentText("Incoming call from "+title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pendingContentIntent)
                .addAction(R.drawable.ocs_answer,
                        "Answer",
                        pendingIntent)
                .addAction(R.drawable.ocs_disconnect,
                        "Decline",
                        pendingDeclineIntent)
                .setAutoCancel(true)
                .setOngoing(true);
        builder.setContentIntent(pendingContentIntent);
        // Passing true asks the system to treat it as urgent, so it may launch CallActivity
        // directly, for example over the lock screen, rather than only showing a heads-up alert.
        builder.setFullScreenIntent(pendingContentIntent, true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification notification = builder.build();

        // Posting under INCOMING_CALL_NOTIFICATION_ID replaces any previous incoming-call
        // notification; cancelIncomingCall removes it.
        postNotification(notification, context, INCOMING_CALL_NOTIFICATION_ID);
    }

    /**
     * One fixed channel ID is used for every notification and channel created here; a different ID
     * would create a separate channel with fresh settings.
     */
    public static String getChannelId() {
        return "vimo_channel@x";
    }

    public String getAppName() {
        return appName;
    }


}
