/*
 * Receives Firebase data messages, reads their numeric category and turns each known category into
 * a screen intent plus a system notification; for a link category it opens a web view directly
 * instead. Each notification goes through sendNotification with an id hashed from a key string
 * built from the message fields, so messages with the same key replace each other. When the app's
 * front activity already shows the affected conversation or order, a broadcast is also sent to
 * that screen. Partner order messages and timed driver messages can wake the screen and start
 * their activity at once. New tokens are posted to the server through the AppController request
 * queue.
 */
package com.milalia.gondesselaludihati.hlp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.act.AccountBalanceAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.item.DiscussionCommentActivity;
import com.milalia.gondesselaludihati.act.main.WebViewAct;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDriverFindActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

    public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * These are the values of the category key, and showNotification tests them in its branches; a
     * category with no branch, such as 5 or 99, produces nothing.
     */
    private static final int CATEGORY_MESSAGE=0;
    private static final int CATEGORY_ORDER_SELL=2;
    private static final int CATEGORY_ORDER=4;
    private static final int CATEGORY_PUBLISH_PLAYSTORE=5;
    private static final int CATEGORY_ITEM_DISCUSSION=6;
    private static final int CATEGORY_ITEM_NEW=7;
    private static final int CATEGORY_BALANCE=10;
    private static final int CATEGORY_POINTS=11;
    private static final int CATEGORY_ORDER_DRIVER=9;
    private static final int CATEGORY_OPEN_LINK=98;
    private static final int CATEGORY_INFORMATION=99;

    /**
     * Keys read from the message data map, plus the refresh_token request tag and the
     * firebase_token request parameter name.
     */
    private static final String TAG_CATEGORY="category",
            TAG_TITLE="title",TAG_MESSAGE="message",
            TAG_VIEW_UID="view_uid",
            TAG_LIST_VIEW_UID="list_view_uid",
            TAG_PACKAGE_NAME="package_name",
            TAG_FROM_TYPE="from_type",
            TAG_FROM_VIEW_UID="from_view_uid",
            TAG_TO_TYPE="to_type",
            TAG_TO_VIEW_UID="to_view_uid",
            TAG_ADMIN_FLAG="admin_flag",
            TAG_PARTNER_FLAG="partner_flag",
            TAG_DURATION="duration",
            TAG_DRIVER_AUTO_ACCEPT="driver_auto_accept",
            TAG_FIREBASE_TOKEN="firebase_token",
            TAG_REFRESH_TOKEN="refresh_token",
            TAG_ORDER_STATUS="order_status",
            TAG=FirebaseMessagingService.class.getSimpleName();
    /**
     * Created fresh in the branches that read a custom partner or driver sound.
     */
    private PrefManager prefManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage.getData());
    }

    private void showNotification(Map<String, String> data) {
        // parseInt throws NumberFormatException when the category key is missing or not numeric,
        // so every message must carry a numeric category.
        int category=Integer.parseInt(data.get(TAG_CATEGORY));
        if(category==CATEGORY_MESSAGE){
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);
            // from_type and to_type must be numeric too, for the same reason.
            int fromType=Integer.parseInt(data.get(TAG_FROM_TYPE));
            String fromViewUid=data.get(TAG_FROM_VIEW_UID);
            int toType=Integer.parseInt(data.get(TAG_TO_TYPE));
            String toViewUid=data.get(TAG_TO_VIEW_UID);

            Intent intent;

            // sender and receiver are swapped so the conversation opens from the recipient's side
            intent=new Intent(this, MessageConversationActivity.class);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE,toType);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID,toViewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID,fromViewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE,fromType);
            // Only the presence of the key matters; any value sets the admin extra to 1.
            if(data.get(TAG_ADMIN_FLAG)!=null){
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG,1);
            }

            // CLEAR_TOP finishes any activities above an existing conversation screen in the task
            // before this intent is delivered.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The key covers both parties. For example, category 0 with types 1 and 2 and uids a
            // and b gives 0|1|a|2|b, so later messages in one conversation replace its
            // notification while other conversations get their own.
            String notificationIdString=String.valueOf(category)+"|"+String.valueOf(fromType)+"|"+fromViewUid+"|"+String.valueOf(toType)+"|"+toViewUid;
            int notificationId=getNotificationId(notificationIdString);

            // Using the notification id as the request code keeps one PendingIntent per
            // conversation, and FLAG_UPDATE_CURRENT rewrites its extras with this message's
            // values.
            PendingIntent pendingIntent=PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(notificationId,pendingIntent,title,message,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),0);

            ComponentName componentName=getComponentName();
            // The broadcast carries the same swapped from and to extras as the launch intent and
            // is sent only when the app's front activity is the conversation screen.
            if(componentName!=null&&componentName.getClassName().equals(MessageConversationActivity.class.getName())) {
                Intent notificationIntent = new Intent(Utility.BROADCAST_FILTER_MESSAGE);
                notificationIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, toType);
                notificationIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, toViewUid);
                notificationIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, fromViewUid);
                notificationIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, fromType);
                sendBroadcast(notificationIntent);
            }
        }else if(category==CATEGORY_ORDER_SELL) {
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);
            String viewUid=data.get(TAG_VIEW_UID);

            Intent intent;

            // A partner_flag of exactly 1 starts the order screen at once and rings with the
            // partner sound; any other value, or no flag, only posts a notification.
            if(data.get(TAG_PARTNER_FLAG)!=null&&data.get(TAG_PARTNER_FLAG).equals("1")) {
                intent = new Intent(this, OrderSellDetailActivity.class);

                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);

                // NEW_TASK is needed because startActivity below is called from a service rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String notificationIdString = String.valueOf(category) + "|" + viewUid;
                int notificationId = getNotificationId(notificationIdString);

                prefManager = new PrefManager(FirebaseMessagingService.this);
                Uri newSound = null;
                // A null stored URI falls back to the default notification sound.
                String notificationUri = prefManager.getPartnerNotificationUri();
                if (notificationUri != null) {
                    newSound = Uri.parse(notificationUri);
                } else {
                    newSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // isInteractive exists from API 20 onward; older devices use the deprecated
                // isScreenOn.
                boolean isScreenOn = Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
                if (!isScreenOn) {
                    // Held for 5000 ms and released when that timeout ends; ACQUIRE_CAUSES_WAKEUP
                    // turns the screen on.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "myApp:notificationLock");
                    wakeLock.acquire(5000);
                }
                startActivity(intent);

                // Type 2 is not 1, so this goes to the shared general channel rather than a driver
                // channel.
                sendNotification(notificationId, pendingIntent, title, message, newSound, 2)
                        .setDefaults(Notification.DEFAULT_ALL);
            }else{
                intent = new Intent(this, OrderSellDetailActivity.class);

                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                String notificationIdString = String.valueOf(category) + "|" + viewUid;
                int notificationId = getNotificationId(notificationIdString);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                sendNotification(notificationId, pendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);

                ComponentName componentName = getComponentName();
                // Only an order sell screen that is already in front receives the broadcast;
                // otherwise the notification tap opens the order.
                if (componentName != null && componentName.getClassName().equals(OrderSellDetailActivity.class.getName())) {
                    Intent notificationIntent = new Intent(Utility.BROADCAST_FILTER_ORDER_SELL);
                    notificationIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
                    sendBroadcast(notificationIntent);
                }
            }
        }else if(category==CATEGORY_ORDER){
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);
            String viewUid=data.get(TAG_VIEW_UID);

            Intent intent;

            // An order_status of 1 opens the payment check screen; any other status, or none,
            // opens the order detail.
            if(data.get(TAG_ORDER_STATUS)!=null&&data.get(TAG_ORDER_STATUS).equals(String.valueOf(1))){
                intent=new Intent(this, OrderCheckPaymentActivity.class);
            }else {
                intent = new Intent(this, OrderDetailActivity.class);
            }

            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID,viewUid);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Keyed by order. For example, 4|x keeps one notification for order x, and later
            // updates to that order replace it.
            String notificationIdString=String.valueOf(category)+"|"+viewUid;
            int notificationId=getNotificationId(notificationIdString);

            PendingIntent pendingIntent=PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(notificationId,pendingIntent,title,message,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);

            ComponentName componentName=getComponentName();
            // The two checks are independent, and at most one can match because the top activity
            // has a single class name.
            if(componentName!=null){
                if(componentName.getClassName().equals(OrderDetailActivity.class.getName())) {
                    Intent notificationIntent = new Intent(Utility.BROADCAST_FILTER_ORDER);
                    notificationIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
                    sendBroadcast(notificationIntent);
                }

                if(componentName.getClassName().equals(OrderDriverFindActivity.class.getName())) {
                    Intent notificationIntent = new Intent(Utility.BROADCAST_FILTER_DRIVER_FIND);
                    notificationIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
                    sendBroadcast(notificationIntent);
                }
            }
        }else if (category==CATEGORY_ITEM_DISCUSSION) {
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);
            String viewUid=data.get(TAG_VIEW_UID);
            String listViewUid=data.get(TAG_LIST_VIEW_UID);

            Intent intent;

            intent = new Intent(this, DiscussionCommentActivity.class);

            intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID,listViewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID,viewUid);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Keyed by list item rather than by discussion uid, so all discussion notifications
            // for one item replace each other.
            String notificationIdString=String.valueOf(category)+"|"+listViewUid;
            int notificationId=getNotificationId(notificationIdString);

            PendingIntent pendingIntent=PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(notificationId,pendingIntent,title,message,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),0);
        }else if(category==CATEGORY_ITEM_NEW){
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);
            String viewUid=data.get(TAG_VIEW_UID);

            Intent intent;

            intent=new Intent(this, ItemViewActivity.class);

            intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID,viewUid);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String notificationIdString=String.valueOf(category)+"|"+viewUid;
            int notificationId=getNotificationId(notificationIdString);

            PendingIntent pendingIntent=PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(notificationId,pendingIntent,title,message,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),0);
        }else if(category==CATEGORY_BALANCE){
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);

            Intent intent;

            intent=new Intent(this, AccountBalanceAct.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Keyed by the message text, so balance notifications with different text stack, while
            // an identical text replaces the earlier one.
            String notificationIdString=String.valueOf(category)+"|"+message;
            int notificationId=getNotificationId(notificationIdString);

            // Request code 0 gives every balance notification the same PendingIntent; the intent
            // has no extras, so each tap opens the same screen.
            PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(notificationId,pendingIntent,title,message,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),0);
        }else if(category==CATEGORY_POINTS){
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);

            Intent intent;

            intent=new Intent(this, AcAct.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Keyed by message text in the same way as the balance branch, under category 11.
            String notificationIdString=String.valueOf(category)+"|"+message;
            int notificationId=getNotificationId(notificationIdString);

            PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(notificationId,pendingIntent,title,message,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),0);
        }else if(category==CATEGORY_ORDER_DRIVER){
            String title=data.get(TAG_TITLE);
            String message=data.get(TAG_MESSAGE);
            String viewUid=data.get(TAG_VIEW_UID);

            Intent intent;

            // random suffix keeps every driver notification separate
            String notificationIdString=String.valueOf(category)+"|"+viewUid+Math.random();
            int notificationId=getNotificationId(notificationIdString);

            // Besides the order uid, the intent carries this notification's id and the time it was
            // raised in milliseconds.
            intent=new Intent(this, OrderDetailActivity.class);
            intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID,viewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_ID, notificationId);
            intent.putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, System.currentTimeMillis());
            // NEW_TASK lets the timed path below call startActivity from this service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            prefManager=new PrefManager(FirebaseMessagingService.this);
            Uri newSound=null;
            // A null stored driver URI falls back to the default sound; the chosen URI also
            // selects the driver channel in sendNotification.
            String notificationUri=prefManager.getDriverNotificationUri();
            if(notificationUri!=null){
                newSound=Uri.parse(notificationUri);
            }else{
                newSound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // Without a duration, the driver only gets a notification whose tap opens the order.
            if(data.get(TAG_DURATION)==null){
                PendingIntent pendingIntent=PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT);
                sendNotification(notificationId,pendingIntent,title,message,newSound,1);
            }else{
                // duration is in seconds. It is passed to the screen, and a value of 30, for
                // example, becomes a 30000 ms wake lock below.
                int duration=Integer.parseInt(data.get(TAG_DURATION));
                intent.putExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION,duration);
                int driverAutoAccept=0;
                // driver_auto_accept defaults to 0 when absent, and a present value must be
                // numeric.
                if(data.get(TAG_DRIVER_AUTO_ACCEPT)!=null){
                    driverAutoAccept=Integer.parseInt(data.get(TAG_DRIVER_AUTO_ACCEPT));
                }
                intent.putExtra(Utility.EXTRA_SELECTED_DRIVER_AUTO_ACCEPT,driverAutoAccept);

                // This notification's content intent wraps an empty Intent, so the order screen is
                // reached through the startActivity call below rather than by a tap.
                PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, new Intent(),PendingIntent.FLAG_UPDATE_CURRENT);
                PowerManager powerManager=(PowerManager)getSystemService(POWER_SERVICE);
                boolean isScreenOn=Build.VERSION.SDK_INT>=20?powerManager.isInteractive():powerManager.isScreenOn();
                if (!isScreenOn) {
                    PowerManager.WakeLock wakeLock=powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),"myApp:notificationLock");
                    wakeLock.acquire(duration*1000);
                }
                startActivity(intent);

                sendNotification(notificationId,pendingIntent,title,message,newSound,1)
                        .setDefaults(Notification.DEFAULT_ALL);
            }
        }else if(category==CATEGORY_OPEN_LINK){
            // The message field holds the address to load; no notification is posted, and the web
            // view starts at once.
            String message=data.get(TAG_MESSAGE);

            Intent intent=new Intent(this, WebViewAct.class);
            intent.putExtra(Utility.EXTRA_URL,message);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    /**
     * Builds and posts a notification and returns its builder; type 1 selects a per-sound driver
     * channel, and any other type selects the shared general channel.
     */
    public Notification.Builder sendNotification(int id, PendingIntent pendingIntent, String title, String message, Uri soundUri, int type){
        Notification.Builder notificationBuilder = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification must name a channel, so the channel is created or
        // refreshed before the builder is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            if(type==1) {
                // The channel id ends with the last path segment of the sound URI, so each
                // distinct driver sound gets its own channel; soundUri must be non-null here.
                notificationChannel = new NotificationChannel("CUSTOM_DRIVER_NOTIFICATION"+soundUri.getLastPathSegment(), "Custom DRIVER Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Custom DRIVER Channel");
            }else{
                // Android keeps a channel's sound and vibration from its first creation, so later
                // calls with a different sound do not change this shared channel.
                notificationChannel = new NotificationChannel("CUSTOM_NOTIFICATION", "Custom Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Custom Channel");
            }
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // Starts at once, vibrates for 1000 ms, pauses for 500 ms, then vibrates for 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            AudioAttributes audioAttributes=new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(soundUri, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);

            if(type==1){
                // Must use the same id as the channel created above.
                notificationBuilder=new Notification.Builder(this, "CUSTOM_DRIVER_NOTIFICATION"+soundUri.getLastPathSegment());
            }else{
                notificationBuilder=new Notification.Builder(this, "CUSTOM_NOTIFICATION");
            }
        }else{
            notificationBuilder=new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVibrate(new long[0]);
            }
        }

        // On O and later the channel's sound and importance take precedence; setSound and
        // setPriority apply on older versions.
        notificationBuilder.setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        // When the manager is null, posting is skipped but the builder is still returned.
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }

        return notificationBuilder;
    }

    /**
     * Turns the key's bytes, in the platform default charset, into a BigInteger and returns its
     * hash, so the same key always gives the same id while different keys can collide. An empty
     * key would make the constructor throw, but every caller's key starts with the category and a
     * separator, and a null field is appended as the text null.
     */
    private int getNotificationId(String url) {
        BigInteger bigInteger=new BigInteger(url.getBytes());
        return bigInteger.hashCode();
    }

    /**
     * On Android M and later this returns the top activity of the app's first task; before M it
     * uses the front task from getRunningTasks. It returns null when no task is listed.
     */
    @SuppressWarnings("deprecation") public ComponentName getComponentName(){
        ComponentName componentName = null;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks.size() > 0) {
                ActivityManager.AppTask appTask = appTasks.get(0);
                ActivityManager.RecentTaskInfo recentTaskInfo = appTask.getTaskInfo();
                componentName = recentTaskInfo.topActivity;
            }
        } else {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
                componentName = runningTaskInfo.topActivity;
            }
        }
        return componentName;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each new token is sent to the server right away.
        registerToken(token);
    }

    private void registerToken(String token){
        refreshTokenOnServer(token, this);
    }

    /**
     * Static so that any caller holding a Context can resend a token; the request goes through
     * AppController, so the application must already have been created.
     */
    public static void refreshTokenOnServer(String firebaseToken, Context context){
        final Context mContext=context;
        final PrefManager prefManager=new PrefManager(mContext);

        // Both listeners only log, through this package's Log class.
        StringRequest strRequest=new StringRequest(Request.Method.POST, Utility.URL_FIREBASE_REFRESH_TOKEN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response){
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_REFRESH_TOKEN, Utility.TAG_LOG_RESPONSE, response));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REFRESH_TOKEN, Utility.TAG_LOG_ERROR, error.getMessage()));
            }}){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_FIREBASE_TOKEN, firebaseToken);
                params.put(Utility.TAG_APPUID, context.getString(R.string.app_view_uid));

                return params;
            }
        };

        // The tag groups these requests for cancellation, and this overload applies the
        // single-attempt 60000 ms policy.
        AppController.getInstance().addToRequestQueue(strRequest, TAG_REFRESH_TOKEN);
    }
}
