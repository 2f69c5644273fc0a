/*
 * Turns push data messages into Android tray notifications and keeps the tray within a fixed
 * number of entries. Every message and token goes to the Capacitor push plugin first. Only titled
 * messages that arrive while MainActivity is not in the foreground reach show(), which picks a
 * group and channel, clears old alerts to make room, then posts the alert and, if the group has
 * none yet, a group summary. Alerts dismissed for room are counted in shared preferences, and a
 * debounced "+n more" entry reports that count. All posts go through post(), which spaces them at
 * least MIN_GAP_MS apart.
 */
package com.sydelin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SydeLinMessagingService extends FirebaseMessagingService {

    /**
     * Preference file shared by show, makeRoom, postMore and clearOverflow: KEY_GROUP_ALL holds
     * the last non-priority message's group choice, and KEY_OVERFLOW counts alerts dismissed to
     * make room.
     */
    static final String PREFS = "tp_push";
    static final String KEY_GROUP_ALL = "group_all";
    static final String KEY_OVERFLOW = "overflow";
    static final String GROUP_ALL = "tp_group_all";
    /** Channel used only for "ai_trader_trade" alerts. */
    static final String PRIORITY_CHANNEL = "tp_ai_trader_trade";
    static final String PRIORITY_GROUP = "tp_group_ai_trader_trade";
    static final String PRIORITY_TYPE = "ai_trader_trade";
    /**
     * Fixed tray id of the single "+n more" entry. Its content intent uses MORE_REQUEST instead, a
     * request code that no positive notif_id gives an alert's tap.
     */
    static final int MORE_ID = 1;
    static final int MORE_REQUEST = -1;
    static final int RED = 0xFFDC2626;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Forwarded before the filters below, so the plugin sees every message, including ones
        // that never reach the tray.
        PushNotificationsPlugin.sendRemoteMessage(message);

        Map<String, String> d = message.getData();
        // Messages without a title are handled by the plugin only.
        if (d == null || !d.containsKey("title")) return;
        if (MainActivity.inForeground) return;

        show(getApplicationContext(), d);
    }

    /**
     * Class-level lock, shared with post and scheduleMore, so two messages cannot interleave
     * makeRoom's count with their posts.
     */
    static synchronized void show(Context ctx, Map<String, String> d) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        String type = orEmpty(d.get("alert_type"));
        boolean all = "all".equals(d.get("group"));
        boolean priority = PRIORITY_TYPE.equals(type);
        // For example, alert_type "price" gives "tp_group_price" and a missing type gives
        // "tp_group_general". "group"="all" overrides both, even for priority alerts, which
        // otherwise land in PRIORITY_GROUP.
        String group = all ? GROUP_ALL : "tp_group_" + (type.isEmpty() ? "general" : type);

        // Priority alerts leave the stored flag alone, so postMore follows the last non-priority
        // message's grouping.
        if (!priority) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_GROUP_ALL, all).apply();
        }

        String channelId = priority ? priorityChannel(nm) : channelFor(nm, orEmpty(d.get("channel_id")));
        String title = orEmpty(d.get("title"));
        String body = orEmpty(d.get("body"));
        String url = orEmpty(d.get("url"));
        int id = idFor(d);

        // Runs before the post so that the room it frees covers both the new alert and, if it is
        // missing, the group summary.
        makeRoom(ctx, nm, group);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_sydelin)
            .setColor(RED)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(priority ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
            .setGroup(group)
            .setContentIntent(openIntent(ctx, url, id));

        Bitmap icon = TpIcons.get(ctx, d.get("icon"));
        if (icon != null) b.setLargeIcon(icon);
        addButtons(ctx, b, d, id, group);
        // With the app_lock flag set, a locked screen shows only the generic public version.
        if (BiometricPlugin.prefs(ctx).getBoolean(BiometricPlugin.P_APP_LOCK, false)) {
            b.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(ctx, channelId)
                    .setSmallIcon(R.drawable.ic_stat_sydelin).setColor(RED)
                    .setContentTitle("New SydeLin alert")
                    .setContentText("Unlock to view")
                    .build());
        }
        b.setNumber(1);

        // Order matters: the alert must exist before the summary, and scheduleMore only acts if
        // makeRoom raised the overflow count.
        post(nm, TAG_ALERT, id, b.build());
        postSummaryOnce(ctx, nm, group, channelId);
        scheduleMore(ctx);
    }

    /**
     * MIN_GAP_MS is the least spacing between posts. MORE_DELAY_MS is the quiet time after the
     * last alert before "+n more" is posted.
     */
    static final long MIN_GAP_MS = 260;
    static final long MORE_DELAY_MS = 1500;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static state shared across messages, guarded by the class lock held in post and
     * scheduleMore.
     */
    private static Runnable pendingMore = null;
    private static long lastPostAt = 0;

    /**
     * Blocks the calling thread. For example, with lastPostAt 1000 and now 1100, it waits 160 ms.
     * If the sleep is interrupted, the flag is restored and the post happens at once.
     */
    private static synchronized void post(NotificationManager nm, String tag, int id, Notification n) {
        long now = System.currentTimeMillis();
        long wait = lastPostAt + MIN_GAP_MS - now;
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        nm.notify(tag, id, n);
        lastPostAt = System.currentTimeMillis();
    }

    static final String TAG_ALERT = "tp_alert";
    static final String TAG_MORE = "tp_more";
    static final String TAG_SUMMARY = "tp_summary";
    /**
     * Cap on counted tray entries: alerts, summaries and the "+n more" entry.
     */
    static final int MAX_ACTIVE = 44;

    private static synchronized void scheduleMore(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_OVERFLOW, 0) <= 0) return;
        // Cancelling the previous runnable debounces a burst into one postMore, 1500 ms after its
        // last alert.
        if (pendingMore != null) MAIN.removeCallbacks(pendingMore);
        final Context app = ctx.getApplicationContext();
        // The runnable starts a new thread, so the sleep in post never runs on the main looper.
        pendingMore = () -> new Thread(() -> {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) postMore(app, nm);
        }).start();
        MAIN.postDelayed(pendingMore, MORE_DELAY_MS);
    }

    private static void addButtons(Context ctx, NotificationCompat.Builder b, Map<String, String> d, int id, String group) {
        String chart = orEmpty(d.get("chart"));
        String ticker = orEmpty(d.get("ticker"));
        String aid = orEmpty(d.get("notif_id"));
        // XOR salts keep each button's request code apart from the content intent's. For example,
        // id 5 gives 65541 here, so their PendingIntents don't replace each other.
        if (!chart.isEmpty()) b.addAction(0, "Open chart", openIntent(ctx, chart, id ^ 0x10000));
        else b.addAction(0, "Open", openIntent(ctx, orEmpty(d.get("url")), id ^ 0x10000));
        // Mute is offered only when a ticker is present and "mutable" is exactly "1".
        if (!ticker.isEmpty() && "1".equals(d.get("mutable")))
            b.addAction(0, "Mute 24h", actionIntent(ctx, NotificationActionReceiver.MUTE_24H, aid, ticker, id, group, 0x20000));
        if (!aid.isEmpty())
            b.addAction(0, "Mark read", actionIntent(ctx, NotificationActionReceiver.MARK_READ, aid, ticker, id, group, 0x30000));
    }

    /**
     * Builds the broadcast for a notification button. The extras carry the alert's id, ticker,
     * tray id and group, and the request code is id ^ salt.
     */
    private static PendingIntent actionIntent(Context ctx, String action, String aid, String ticker, int id, String group, int salt) {
        Intent i = new Intent(ctx, NotificationActionReceiver.class)
            .setAction(action)
            .putExtra("notif_id", aid)
            .putExtra("ticker", ticker)
            .putExtra("tray_id", id)
            .putExtra("group", group);
        return PendingIntent.getBroadcast(ctx, id ^ salt, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Keeps the group's summary while any alert other than summaryId or the "+n more" entry still
     * sits in the group. Otherwise it cancels the summary, whose id is the group's hashCode.
     */
    static void dropEmptySummary(NotificationManager nm, String group, int summaryId) {
        for (StatusBarNotification sb : nm.getActiveNotifications()) {
            if (TAG_ALERT.equals(sb.getTag()) && sb.getId() != summaryId
                    && group.equals(sb.getNotification().getGroup())) return;
            if (TAG_MORE.equals(sb.getTag()) && group.equals(sb.getNotification().getGroup())) return;
        }
        nm.cancel(TAG_SUMMARY, group.hashCode());
    }

    /**
     * Cancels the oldest non-priority alerts until the tray, plus the entries about to be posted,
     * fits within MAX_ACTIVE.
     */
    private static void makeRoom(Context ctx, NotificationManager nm, String ourGroup) {
        StatusBarNotification[] active = nm.getActiveNotifications();
        List<StatusBarNotification> alerts = new ArrayList<>();
        int summaries = 0;
        boolean ourSummary = false;
        boolean morePresent = false;
        for (StatusBarNotification sb : active) {
            if (TAG_ALERT.equals(sb.getTag())) alerts.add(sb);
            else if (TAG_SUMMARY.equals(sb.getTag())) {
                summaries++;
                if (sb.getId() == ourGroup.hashCode()) ourSummary = true;
            } else if (TAG_MORE.equals(sb.getTag())) morePresent = true;
        }
        // Sorted by post time so expendable starts with the oldest alert. Priority-group alerts
        // are never dismissed here.
        Collections.sort(alerts, (x, y) -> Long.compare(x.getPostTime(), y.getPostTime()));
        List<StatusBarNotification> expendable = new ArrayList<>();
        for (StatusBarNotification sb : alerts) {
            if (!PRIORITY_GROUP.equals(sb.getNotification().getGroup())) expendable.add(sb);
        }
        // One slot for the new alert, plus one for its summary if that group has none yet.
        int needed = (ourSummary ? 1 : 2);
        int dismissed = 0;
        while (!expendable.isEmpty()
                && alerts.size() + summaries + (morePresent || dismissed > 0 ? 1 : 0) + needed > MAX_ACTIVE) {
            StatusBarNotification oldest = expendable.remove(0);
            alerts.remove(oldest);
            nm.cancel(TAG_ALERT, oldest.getId());
            dismissed++;
        }
        if (dismissed > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Adds to the count rather than replacing it, since earlier dismissals may not yet be
            // cleared.
            prefs.edit().putInt(KEY_OVERFLOW, prefs.getInt(KEY_OVERFLOW, 0) + dismissed).apply();
            // Summaries whose groups lost all their alerts are cancelled, except ours, which is
            // about to get a child. Summaries without a group are skipped.
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                if (!TAG_SUMMARY.equals(sb.getTag())) continue;
                String g = sb.getNotification().getGroup();
                if (g == null) continue;
                boolean hasKids = false;
                for (StatusBarNotification a : alerts) {
                    if (g.equals(a.getNotification().getGroup())) { hasKids = true; break; }
                }
                if (!hasKids && sb.getId() != ourGroup.hashCode()) nm.cancel(TAG_SUMMARY, sb.getId());
            }
        }
    }

    /**
     * Posts a group summary only if none exists with id group.hashCode(). GROUP_ALERT_CHILDREN
     * keeps the summary itself silent.
     */
    private static void postSummaryOnce(Context ctx, NotificationManager nm, String group, String channelId) {
        for (StatusBarNotification sb : nm.getActiveNotifications()) {
            if (TAG_SUMMARY.equals(sb.getTag()) && sb.getId() == group.hashCode()) return;
        }
        NotificationCompat.Builder s = new NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_sydelin)
            .setColor(RED)
            .setContentTitle("SydeLin")
            .setContentText("New alerts")
            .setGroup(group)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setContentIntent(openIntent(ctx, "/?open_notifs=1", group.hashCode()));
        post(nm, TAG_SUMMARY, group.hashCode(), s.build());
    }

    /**
     * Does nothing when the counter is zero, for example after clearOverflow. Otherwise it posts
     * or updates the single "+n more" entry.
     */
    static void postMore(Context ctx, NotificationManager nm) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int n = prefs.getInt(KEY_OVERFLOW, 0);
        if (n <= 0) return;
        boolean all = prefs.getBoolean(KEY_GROUP_ALL, false);
        long when = System.currentTimeMillis();
        // In the shared group, its time is set one second before the earliest active alert. For
        // example, alerts at 10000 and 12000 give 9000.
        if (all) {
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                if (TAG_ALERT.equals(sb.getTag()))
                    when = Math.min(when, sb.getNotification().when - 1000);
            }
        }
        NotificationCompat.Builder m = new NotificationCompat.Builder(ctx, channelFor(nm, "tp_general"))
            .setWhen(when)
            .setShowWhen(false)
            .setSmallIcon(R.drawable.ic_stat_sydelin)
            .setColor(RED)
            .setContentTitle("+" + n + " more alert" + (n == 1 ? "" : "s"))
            .setContentText("Older alerts are in SydeLin. Tap to see them all.")
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setNumber(n)
            .setGroup(all ? GROUP_ALL : "tp_group_more")
            .setContentIntent(openIntent(ctx, "/?open_notifs=1", MORE_REQUEST));
        post(nm, TAG_MORE, MORE_ID, m.build());
    }

    /**
     * Resets the counter and removes the "+n more" entry, so scheduleMore stays idle until
     * makeRoom dismisses alerts again.
     */
    static void clearOverflow(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_OVERFLOW, 0).apply();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(TAG_MORE, MORE_ID);
    }

    /**
     * The request code keeps PendingIntents apart. With the same id, FLAG_UPDATE_CURRENT replaces
     * the stored url extra.
     */
    private static PendingIntent openIntent(Context ctx, String url, int id) {
        Intent i = new Intent(ctx, MainActivity.class)
            .putExtra(MainActivity.EXTRA_URL, url)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, id, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String channelFor(NotificationManager nm, String requested) {
        // Below API 26 no channels exist, so the id is returned without any lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return requested.isEmpty() ? "tp_general" : requested;
        // A requested channel that isn't registered falls back to "tp_general", which is created
        // on first use.
        if (!requested.isEmpty() && nm.getNotificationChannel(requested) != null) return requested;
        if (nm.getNotificationChannel("tp_general") == null) {
            nm.createNotificationChannel(new NotificationChannel("tp_general", "General", NotificationManager.IMPORTANCE_HIGH));
        }
        return "tp_general";
    }

    private static String priorityChannel(NotificationManager nm) {
        // On API 26 and up, the priority channel is created once with vibration and red lights.
        // Below that, only the id is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return PRIORITY_CHANNEL;
        if (nm.getNotificationChannel(PRIORITY_CHANNEL) == null) {
            NotificationChannel c = new NotificationChannel(
                PRIORITY_CHANNEL, "🤖 AI Trader trades", NotificationManager.IMPORTANCE_HIGH);
            c.enableVibration(true);
            c.enableLights(true);
            c.setLightColor(RED);
            nm.createNotificationChannel(c);
        }
        return PRIORITY_CHANNEL;
    }

    /**
     * A numeric notif_id is used directly, so "42" gives 42 and a repeat replaces the same tray
     * entry. Otherwise it hashes the tag. With no tag, it hashes the current nanoTime, giving each
     * untagged message a fresh id.
     */
    private static int idFor(Map<String, String> d) {
        try {
            return Integer.parseInt(orEmpty(d.get("notif_id")));
        } catch (NumberFormatException e) {
            String tag = orEmpty(d.get("tag"));
            return (tag.isEmpty() ? String.valueOf(System.nanoTime()) : tag).hashCode();
        }
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
