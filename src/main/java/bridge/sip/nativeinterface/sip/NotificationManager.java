/*
 * A singleton that builds, posts and removes the app's call notifications. On Android O and later
 * the ongoing-call notification is handled by starting or stopping OnCallService. Below O it is
 * built here and posted under id 12346. The incoming-call notification is posted under id 12345,
 * and its answer, decline and full-screen actions all lead to CallActivity. postNotification is
 * the shared posting path, and on O and later it creates the channel before each notify. The
 * cancel methods depend on the posting code using these same fixed ids.
 */
package bridge.sip.nativeinterface.sip;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import bridge.sip.nativeinterface.call.CallActivity;
import bridge.sip.nativeinterface.call.OnCallService;
import bridge.sip.nativeinterface.utils.AppVariables;
import bridge.sip.nativeinterface.utils.VimoAppHelper;

import com.facebook.react.bridge.ReadableMap;
import com.brivovik.sipmno.R;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipVariables;
import com.vimolive.vimo.MainActivity;
import com.vimolive.vimo.MainApplication;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class NotificationManager implements AppVariables, SipVariables {

    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static NotificationManager instance = new NotificationManager();

    private List<String> incomingPageList = new ArrayList<String>() {{
        add("notification");
        add("buyvoucher");
        add("topup");
        add("buycredit");
        add("buynumber");
        add("buypackage");
        add("transfer");
    }};
    private List<String> messagePageList = new ArrayList<String>() {{
        add("rates");
        add("referral");
        add("privacy");
    }};

    /**
     * User-visible channel name. The channel id itself comes from getChannelId.
     */
    private CharSequence channelName = "vimo@x";

    private NotificationManager() {
    }

    /**
     * The id is fixed, so every channel creation here targets the same channel. Creating it again
     * does not add a second channel.
     */
    public static String getChannelId() {
        return "vimo_channel@x";
    }

    public static NotificationManager getInstance() {
        return instance;
    }

    /**
     * Posts the notification under notificationId and replaces any earlier one with that id. On
     * Android O and later it first adds FLAG_AUTO_CANCEL and recreates the high-importance,
     * silent, lock-screen-public channel, because notifications there need a channel. Below O it
     * calls notify directly. If the system service is null, the notification is dropped and a log
     * line is the only trace.
     */
    private void postNotification(Notification notification, Context context, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SipLog.message("mynoti :: build oreo and greater");
            // Set on the already built notification, so a tap removes it whatever the builder
            // asked for.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(getChannelId(), channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("vimo notification");
                // A null sound makes the channel silent even though its importance is high.
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(notificationId, notification);
            } else {
                SipLog.message("NotificationManager :: notify :: oreo :: invalid notification manager");
            }
        } else {
            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            } else {
                SipLog.message("NotificationManager :: notify :: invalid notification manager");
            }
        }
    }

    /**
     * Removes the notification that showIncomingCallNotification posted under the fixed id 12345.
     */
    public void cancelIncomingCallNotification() {
        SipLog.message("cancelIncomingCallNotification");
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(12345); // notificationId
        } else {
            SipLog.message("NotificationManager :: Cancel incoming call notification :: invalid notification manager");
        }
    }

    /**
     * On O and later, sendOnCallNotification hands the ongoing-call notification to OnCallService,
     * so this stops that service. Below O the notification was posted here directly and is
     * cancelled by its id.
     */
    public void cancelOnCallNotification() {
        SipLog.message("cancelOnCallNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context ctx = MainApplication.getAppContext();
            Intent stopIntent = new Intent(ctx, OnCallService.class);
            ctx.stopService(stopIntent);
        } else {
            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(12346); // notificationId
            } else {
                SipLog.message("NotificationManager :: Cancel on call notification :: invalid notification manager");
            }
        }
    }

    public CharSequence getChannelName() {
        return channelName;
    }

    public String getAppName() {
        return "ViMo";
    }

    /**
     * isAppCall must be present in the JS map because it is read without a check. On O and later
     * only this flag is passed to OnCallService. Below O an ongoing, high-priority notification
     * with a hang-up button is built and posted under id 12346.
     */
    public void sendOnCallNotification(ReadableMap callData) {
        Boolean isAppCall = callData.getBoolean("isAppCall");
        SipLog.message("sendOnCallNotification");
        Context ctx = MainApplication.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SipLog.message("sendOnCallNotification SDK_INT >= Build.VERSION_CODES.O");
            Intent startIntent = new Intent(ctx, OnCallService.class);
            startIntent.putExtra("isAppCall", isAppCall);
            ctx.startService(startIntent);
        } else {
            SipLog.message("sendOnCallNotification SDK_INT < Build.VERSION_CODES.O");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, getChannelId());
            // The hang-up button broadcasts the action SipHandlerReceiver listens on, with status
            // extra 2. The receiver handles that value by terminating all calls in the current
            // session.
            Intent hangUpIntent = new Intent(ctx, SipHandlerReceiver.class);
            hangUpIntent.setAction("com.brivovik.mno.sipStatusUpdate");
            hangUpIntent.putExtra("com.brivovik.mno.sipStatusUpdate", 2); // hang-up action
            // Request code 12346 keeps this PendingIntent distinct from others aimed at the
            // receiver. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            PendingIntent hangUpIntentPending = PendingIntent.getBroadcast(ctx, 12346, hangUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_action_name, ctx.getString(R.string.hangup), hangUpIntentPending);
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("OngoingCallScreen", true);

            // A tap on the notification opens MainActivity with OngoingCallScreen set to true.
            PendingIntent openVimo = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            long when = System.currentTimeMillis();
            // The resource must be a bitmap drawable for this cast and the later getBitmap call to
            // work.
            BitmapDrawable bitmapDrawable
                    = (BitmapDrawable) ContextCompat.getDrawable(ctx, R.drawable.ic_launcher_background);

            // With ongoing set and auto-cancel off, the notification stays until it is cancelled
            // by id 12346.
            mBuilder.setContentIntent(openVimo)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setWhen(when)
                    .setOngoing(true)
                    .setChannelId(getChannelId())
                    .setLargeIcon(bitmapDrawable.getBitmap())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker("ViMo")
                    .setContentTitle("ViMo");
            if (isAppCall) {
                mBuilder.setContentText(VimoAppHelper.getAppString(R.string.app_call_established));
            } else {
                mBuilder.setContentText(VimoAppHelper.getAppString(R.string.phone_call_established));
            }
            // KITKAT_WATCH is API 20, so category and visibility are set only from API 21 on.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                mBuilder.setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            Notification notification = mBuilder.build();
            postNotification(notification, ctx, 12346);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void showIncomingCallNotification(String remoteNumber, @Nullable String callerName) {
        SipLog.message("showIncomingCallNotification: " + remoteNumber);
        Context ctx = MainApplication.getAppContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);

        // Reuses the channel if it already exists, so the settings it was first created with are
        // kept. A new one is silent and public on the lock screen, as postNotification creates it.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getChannelId());
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(getChannelId(), channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // CallActivity tells Answer from Decline by the notificationAction extra, 50 or 51. The
        // same values are used as request codes, which keeps the two PendingIntents distinct.
        Intent acceptIntent = new Intent(ctx, CallActivity.class);
        acceptIntent.putExtra("hasUserAcceptedNotificationBarCall", true);
        acceptIntent.putExtra("notificationAction", 50);
        acceptIntent.putExtra("remoteNumber", remoteNumber);
        PendingIntent answerPendingIntent = PendingIntent.getActivity(ctx, 50, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent declineIntent = new Intent(ctx, CallActivity.class);
        declineIntent.putExtra("notificationAction", 51);
        PendingIntent declinePendingIntent = PendingIntent.getActivity(ctx, 51, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This plain intent, with request code 0, serves as both the tap action and the
        // full-screen intent.
        final Intent intent = new Intent(ctx, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With callerName "Support" and number "123" the text is "Incoming call from Support
        // (123)". With no name it is "Incoming call from 123".
        String message = "Incoming call from ";
        if (callerName != null) {
            message += callerName + " (" + remoteNumber + ")";
        } else {
            message += remoteNumber;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, getChannelId());
        // Ongoing keeps the notification from being swiped away while the call rings. Auto-cancel
        // lets a tap remove it, and postNotification adds the same flag again on O and later.
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .addAction(2131165360, "Answer", answerPendingIntent)
                .addAction(R.drawable.ic_action_name, "Decline", declinePendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = mBuilder.build();
        postNotification(notification, ctx, 12345);
    }
}
