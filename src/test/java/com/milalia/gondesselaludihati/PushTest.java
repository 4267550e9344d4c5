package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.act.AccountBalanceAct;
import com.milalia.gondesselaludihati.act.item.DiscussionCommentActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.main.WebViewAct;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;
import com.milalia.gondesselaludihati.hlp.FirebaseMessagingService;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Server;

/**
 * Push notifications: a RemoteMessage of each category that hlp/FirebaseMessagingService handles, handed over as
 * the push service would, shows its notification and tapping it opens the screen the code names; a new Firebase token
 * goes to the stand-in (basic/firebase_refresh_token.php), which keeps it on the session.
 */
public class PushTest extends StandInTest {

    /**
     * Shared by every helper; notifications, started activities and broadcasts are all read from
     * this one application's shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachCategoryShowsItsNotificationAndATapOpensItsScreen() throws Exception {
        // Signs in by token before the service is set up.
        new PrefManager(app).setLogin("tok-sinar");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);

        Intent sale = tap(push(service, "category", "2", "title", "Pesanan baru", "message", "Budi memesan 2 kopi",
                "view_uid", "o-jual-baru"), OrderSellDetailActivity.class);
        assertEquals("o-jual-baru", sale.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        // The tapped intent alone is enough for the detail screen to load: its order number shows
        // as "GDS/2405/0011" in the formatted string.
        OrderSellDetailActivity order = Robolectric.buildActivity(OrderSellDetailActivity.class, sale).setup().get();
        String orderNo = String.format(app.getString(R.string.order_sell_detail_order_no), "GDS/2405/0011");
        idleUntil(() -> orderNo.equals(((TextView) order.findViewById(R.id.order_no)).getText().toString()));

        // The ends swap in the intent: the push's to (type 1, gondes) becomes FROM and its from
        // (type 0, u-budi) becomes TO; admin_flag "1" arrives as int 1.
        Intent chat = tap(push(service, "category", "0", "title", "Pesan dari Budi", "message", "Kopi masih ada?",
                "from_type", "0", "from_view_uid", "u-budi", "to_type", "1", "to_view_uid", "gondes", "admin_flag", "1"),
                MessageConversationActivity.class);
        assertEquals(1, chat.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, -1));
        assertEquals("gondes", chat.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID));
        assertEquals(0, chat.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1));
        assertEquals("u-budi", chat.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        assertEquals(1, chat.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0));

        // Category 4 picks its screen by order_status: "1" opens the payment check and "3" opens
        // the order detail.
        assertEquals("o-bayar", tap(push(service, "category", "4", "title", "Menunggu pembayaran", "message", "Bayar sekarang",
                "view_uid", "o-bayar", "order_status", "1"), OrderCheckPaymentActivity.class).getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals("o-kirim", tap(push(service, "category", "4", "title", "Pesanan dikirim", "message", "Resi JNE",
                "view_uid", "o-kirim", "order_status", "3"), OrderDetailActivity.class).getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        // Category 9 opens the order detail with EXTRA_DRIVER_FLAG set to 1.
        Intent job = tap(push(service, "category", "9", "title", "Order kurir", "message", "Antar barang 3,5 km",
                "view_uid", "o-jemput"), OrderDetailActivity.class);
        assertEquals(1, job.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
        assertEquals("o-jemput", job.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        Intent discussion = tap(push(service, "category", "6", "title", "Diskusi baru", "message", "Ada ukuran L?",
                "view_uid", "d-1", "list_view_uid", "i-kemeja"), DiscussionCommentActivity.class);
        assertEquals("d-1", discussion.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));
        assertEquals("i-kemeja", discussion.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));

        assertEquals("i-madu", tap(push(service, "category", "7", "title", "Produk baru", "message", "Madu Hutan",
                "view_uid", "i-madu"), ItemViewActivity.class).getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        // For these two categories only the screen class is checked; neither push carries a
        // view_uid.
        tap(push(service, "category", "10", "title", "Saldo", "message", "Saldo bertambah Rp 50.000"), AccountBalanceAct.class);
        tap(push(service, "category", "11", "title", "Poin", "message", "Anda mendapat 10 poin"), AcAct.class);
    }

    @Test
    public void sellerAndDriverPushesOpenTheirScreenAtOnceAndALinkOpensWithoutNotification() throws Exception {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);

        // With partner_flag "1" the service starts the sale screen itself, with
        // FLAG_ACTIVITY_NEW_TASK because it is started from a service, and it still posts a
        // tappable notification.
        Notification sale = push(service, "category", "2", "title", "Pesanan masuk", "message", "Segera proses",
                "view_uid", "o-jual-baru", "partner_flag", "1");
        // This consumes the started intent; without this step, tap would read it in place of the
        // notification's intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        tap(sale, OrderSellDetailActivity.class);

        // A driver offer with duration 30 and auto accept 1 opens the order detail at once with
        // both values as int extras.
        Notification offer = push(service, "category", "9", "title", "Order kurir masuk", "message", "Terima dalam 30 detik",
                "view_uid", "o-jemput", "duration", "30", "driver_auto_accept", "1");
        Intent job = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), job.getComponent().getClassName());
        assertEquals(30, job.getIntExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION, 0));
        assertEquals(1, job.getIntExtra(Utility.EXTRA_SELECTED_DRIVER_AUTO_ACCEPT, 0));
        // The notification's own intent names no component, so tapping it opens no fixed screen;
        // its channel id starts with CUSTOM_DRIVER_NOTIFICATION.
        assertNull(shadowOf(offer.contentIntent).getSavedIntent().getComponent());
        assertTrue(offer.getChannelId().startsWith("CUSTOM_DRIVER_NOTIFICATION"));

        int shown = notifications().getAllNotifications().size();
        // Category 98 treats the message as a URL and opens it in WebViewAct; it has no title, so
        // push returns null.
        push(service, "category", "98", "message", "https://link.appbuilder.example/p/i-kopi");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewAct.class.getName(), link.getComponent().getClassName());
        assertEquals("https://link.appbuilder.example/p/i-kopi", link.getStringExtra(Utility.EXTRA_URL));

        push(service, "category", "99", "title", "Info", "message", "Aplikasi diperbarui");
        // Category 99 starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(shown, notifications().getAllNotifications().size());
    }

    @Test
    public void aPushAboutTheScreenOnTopAlsoTellsItToRefresh() throws Exception {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);

        // With the conversation on top, the message push also sends a BROADCAST_FILTER_MESSAGE
        // broadcast; its TO id is the push's from_view_uid (u-budi), the same swap as in the
        // tapped intent.
        onTop(MessageConversationActivity.class);
        push(service, "category", "0", "title", "Pesan", "message", "Halo", "from_type", "0", "from_view_uid", "u-budi",
                "to_type", "0", "to_view_uid", "u-sinar");
        Intent refresh = lastBroadcast();
        assertEquals(Utility.BROADCAST_FILTER_MESSAGE, refresh.getAction());
        assertEquals("u-budi", refresh.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));

        // Order pushes send BROADCAST_FILTER_ORDER to the buyer's order detail, and sale pushes
        // send BROADCAST_FILTER_ORDER_SELL to the seller's.
        onTop(OrderDetailActivity.class);
        push(service, "category", "4", "title", "Pesanan", "message", "Dikirim", "view_uid", "o-kirim", "order_status", "3");
        assertEquals(Utility.BROADCAST_FILTER_ORDER, lastBroadcast().getAction());
        assertEquals("o-kirim", lastBroadcast().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        onTop(OrderSellDetailActivity.class);
        push(service, "category", "2", "title", "Penjualan", "message", "Dibayar", "view_uid", "o-jual-baru");
        assertEquals(Utility.BROADCAST_FILTER_ORDER_SELL, lastBroadcast().getAction());
    }

    @Test
    public void aNewTokenGoesToTheSessionOnTheServer() throws Exception {
        new PrefManager(app).setLogin("tok-budi");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // Called directly as the push service would call it; the upload runs asynchronously, hence
        // the wait.
        service.onNewToken("fcm-token-123");
        idleUntil(() -> "fcm-token-123".equals(session("tok-budi").optString("firebase_token")));
        // The other session keeps no token: isNull holds for a missing key or a JSON null.
        assertTrue(session("tok-sinar").isNull("firebase_token"));
    }

    /** Hands the service a data message as the push service would; the notification it then shows (by title), or null. */
    private Notification push(FirebaseMessagingService service, String... keyValues) {
        // Reads the arguments as key, value pairs; an odd count throws on the missing value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // Only the data payload is set; the service sees the same map that the test built.
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // Notifications from earlier pushes stay posted, so the match goes by this push's title;
        // titles within each test are distinct, so it finds the new one, and its text must equal
        // the message.
        for (Notification notification : notifications().getAllNotifications()) {
            if (data.get("title") != null && data.get("title").equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                assertEquals(data.get("message"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                return notification;
            }
        }
        // Also reached when the data has no title, as with categories 98 and 99.
        return null;
    }

    /** Taps the notification: the screen it opens must be the given one; gives that screen's intent. */
    private Intent tap(Notification notification, Class<?> screen) throws Exception {
        Intent intent = tapped(notification);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent tapped(Notification notification) throws Exception {
        // Sending the PendingIntent starts its activity on the application, which records it for
        // the next read.
        notification.contentIntent.send();
        // getNextStartedActivity removes the intent it returns, so each tap reads only the
        // activity it started.
        return shadowOf(app).getNextStartedActivity();
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void onTop(Class<?> screen) {
        // The fake task becomes the only app task, so each call replaces what the service sees as
        // the screen on top.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, screen);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static org.json.JSONObject session(String token) {
        try {
            return Server.store().find("sessions", "token", token);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
