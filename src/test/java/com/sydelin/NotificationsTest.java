/*
 * Checks how push messages become tray alerts and how alerts leave the tray again. Messages go
 * straight into SydeLinMessagingService.onMessageReceived, and the tray is read through the
 * shadowed NotificationManager. There, alerts are keyed by TAG_ALERT plus their id, and group
 * summaries by TAG_SUMMARY plus the group's hash. Button presses run NotificationActionReceiver,
 * whose API calls reach a local Site through the sydelin.site property, and badge calls go to the
 * TPBadge plugin through Host. Each test starts with the app in the background and a signed-in
 * cookie.
 */
package com.sydelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;
import com.sydelin.stubs.Site;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SydeLinMessagingService service;
    private Site site;

    @Before
    public void appInTheBackground() throws Exception {
        // A titled message is kept out of the tray while the app is in the foreground. The push
        // plugin's static bridge and last message are cleared so that a message kept by one test
        // is not replayed in another.
        MainActivity.inForeground = false;
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        service = Robolectric.setupService(SydeLinMessagingService.class);
        site = new Site(new File("src/main/res/mipmap"));
        // TpApi.base reads this property, so every API and icon request goes to the local Site.
        System.setProperty("sydelin.site", site.url());
        // TpApi.session reads cookies for MainActivity.SITE, not for the Site's URL, so the cookie
        // is set there and then reaches the Site as the Cookie header; the far expiry keeps it
        // from lapsing.
        CookieManager.getInstance().setCookie(MainActivity.SITE, site.session + "; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    @After
    public void stopSite() {
        site.close();
        // Clearing the property returns TpApi.base to MainActivity.SITE for later tests.
        System.clearProperty("sydelin.site");
    }

    private RemoteMessage deliver(String... kv) {
        // Arguments are key, value pairs; an odd count would index past the end.
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        RemoteMessage m = new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(d).build();
        // The call is direct, and the tests read the tray right after it returns.
        service.onMessageReceived(m);
        return m;
    }

    /**
     * Null when no alert with this id is in the tray.
     */
    private Notification alert(int id) {
        return shadowOf(nm).getNotification(SydeLinMessagingService.TAG_ALERT, id);
    }

    private Notification summary(String group) {
        // Summaries use the group name's hashCode as their id.
        return shadowOf(nm).getNotification(SydeLinMessagingService.TAG_SUMMARY, group.hashCode());
    }

    private static List<String> buttons(Notification n) {
        List<String> out = new ArrayList<>();
        // Titles come in posting order; an alert without actions gives an empty list.
        if (n.actions != null) for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }

    /** Puts an entry in the tray, as an earlier message would have, one step of time later. */
    private void seed(String tag, int id, String group, boolean isSummary) {
        // Advancing 10 ms gives each seeded entry a later post time, which the overflow and badge
        // tests rely on to tell oldest from newest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        nm.notify(tag, id, new NotificationCompat.Builder(app, "tp_general").setSmallIcon(R.drawable.ic_stat_sydelin)
                .setGroup(group).setGroupSummary(isSummary).build());
    }

    @Test
    public void messageBecomesAGroupedAlertWithItsButtonsAndOneSilentSummary() {
        // "nope" names no created channel, so the alert falls back to tp_general. The alert_type
        // "price" picks the group tp_group_price, and chart, mutable with ticker, and notif_id add
        // the three buttons.
        deliver("title", "AAPL up 5%", "body", "Above your target", "alert_type", "price", "channel_id", "nope",
                "notif_id", "42", "ticker", "AAPL", "mutable", "1", "chart", "/chart/AAPL");
        Notification n = alert(42);
        assertEquals("AAPL up 5%", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Above your target", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tp_group_price", n.getGroup());
        assertEquals("tp_general", n.getChannelId());
        assertEquals(List.of("Open chart", "Mute 24h", "Mark read"), buttons(n));
        Notification s = summary("tp_group_price");
        assertTrue((s.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // GROUP_ALERT_CHILDREN keeps the summary silent, so only the child alert sounds.
        assertEquals(Notification.GROUP_ALERT_CHILDREN, s.getGroupAlertBehavior());

        // The same notif_id replaces alert 42 in place. Without chart or mutable only Open and
        // Mark read remain, and the tray still holds just this alert and its single summary.
        deliver("title", "AAPL up 6%", "alert_type", "price", "notif_id", "42", "ticker", "AAPL");
        assertEquals("AAPL up 6%", alert(42).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Open", "Mark read"), buttons(alert(42)));
        assertEquals(2, nm.getActiveNotifications().length);
    }

    @Test
    public void groupsChannelsAndIdsFollowTheMessage() {
        nm.createNotificationChannel(new NotificationChannel("tp_orders", "Orders", NotificationManager.IMPORTANCE_DEFAULT));
        // tp_orders exists, so it is used. With no notif_id, the tag "t1" supplies the id through
        // its hashCode; no alert_type gives tp_group_general, and only Open is offered.
        deliver("title", "Filled", "channel_id", "tp_orders", "tag", "t1");
        Notification n = alert("t1".hashCode());
        assertEquals("tp_orders", n.getChannelId());
        assertEquals("tp_group_general", n.getGroup());
        assertEquals(List.of("Open"), buttons(n));

        // The ai_trader_trade type moves the alert to the priority channel and the priority group
        // at PRIORITY_MAX.
        deliver("title", "Bot bought NVDA", "alert_type", "ai_trader_trade", "notif_id", "7");
        assertEquals(SydeLinMessagingService.PRIORITY_CHANNEL, alert(7).getChannelId());
        assertEquals(SydeLinMessagingService.PRIORITY_GROUP, alert(7).getGroup());
        assertEquals(Notification.PRIORITY_MAX, alert(7).priority);

        // An explicit group of "all" overrides the type's priority group.
        deliver("title", "Digest", "alert_type", "ai_trader_trade", "group", "all", "notif_id", "8");
        assertEquals(SydeLinMessagingService.GROUP_ALL, alert(8).getGroup());
    }

    @Test
    public void untitledOrForegroundMessagesReachOnlyThePushPlugin() throws Exception {
        // Without a title nothing is posted, and the message is only kept as the plugin's last
        // message.
        RemoteMessage m = deliver("body", "silent sync");
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(m, PushNotificationsPlugin.lastMessage);

        MainActivity a = Host.start(Host.launcher()).get();
        // The listener keeps its callback id for every event, so answer can be read again for the
        // next message.
        String listener = Host.post(a, "PushNotifications", "addListener", new JSObject().put("eventName", "pushNotificationReceived"));
        // The plugin kept the untitled message for its first listener.
        assertEquals("silent sync", Host.answer(a, listener).getJSONObject("data").getJSONObject("data").getString("body"));
        // The activity is now started and resumed, so a titled message stays out of the tray and
        // reaches the listener instead.
        deliver("title", "Seen in the app", "notif_id", "5");
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals("Seen in the app", Host.answer(a, listener).getJSONObject("data").getJSONObject("data").getString("title"));
    }

    @Test
    public void newTokenIsForwardedToThePushPlugin() throws Exception {
        MainActivity a = Host.start(Host.launcher()).get();
        // The token arrives before any listener exists, and the registration listener still
        // receives it once added.
        service.onNewToken("tok-1");
        JSONObject r = Host.call(a, "PushNotifications", "addListener", new JSObject().put("eventName", "registration"));
        assertEquals("tok-1", r.getJSONObject("data").getString("value"));
    }

    @Test
    public void appLockShowsOnlyThePublicVersion() {
        // With app lock on, the alert's content is private and the lock screen shows only the
        // generic public version.
        BiometricPlugin.prefs(app).edit().putBoolean(BiometricPlugin.P_APP_LOCK, true).commit();
        deliver("title", "AAPL up 5%", "notif_id", "42");
        Notification n = alert(42);
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertEquals("New SydeLin alert", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unlock to view", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void largeIconComesFromTheMessageAndABrokenOneStillPosts() {
        // The icon path is resolved against the Site's URL. A missing image gives no large icon,
        // but the alert is still posted.
        deliver("title", "With icon", "notif_id", "1", "icon", "/img/ic_launcher_round.png");
        assertNotNull(alert(1).getLargeIcon());
        deliver("title", "Broken icon", "notif_id", "2", "icon", "/img/missing.png");
        assertNotNull(alert(2));
        assertNull(alert(2).getLargeIcon());
    }

    @Test
    public void pastTheCapTheOldestOrdinaryAlertsGoIntoAMoreEntry() throws Exception {
        // Seeds 1 priority alert and its summary, then 41 price alerts and their summary: 44
        // entries, which the assertion below requires to equal MAX_ACTIVE. The priority alert is
        // seeded first, so it is the oldest entry.
        seed("tp_alert", 100, SydeLinMessagingService.PRIORITY_GROUP, false);
        seed("tp_summary", SydeLinMessagingService.PRIORITY_GROUP.hashCode(), SydeLinMessagingService.PRIORITY_GROUP, true);
        for (int i = 1; i <= 41; i++) seed("tp_alert", i, "tp_group_price", false);
        seed("tp_summary", "tp_group_price".hashCode(), "tp_group_price", true);
        assertEquals(SydeLinMessagingService.MAX_ACTIVE, nm.getActiveNotifications().length);

        // One alert past the cap removes the two oldest ordinary alerts, 1 and 2, while the older
        // priority alert 100 stays; the number removed is kept in tp_push under "overflow".
        deliver("title", "One more", "alert_type", "price", "notif_id", "500");
        assertNull(alert(1));
        assertNull(alert(2));
        assertNotNull(alert(3));
        assertNotNull(alert(100));
        assertNotNull(alert(500));
        assertEquals(2, app.getSharedPreferences("tp_push", 0).getInt("overflow", 0));

        // The "+n more" entry is posted only after MORE_DELAY_MS, and Host.soon waits for it
        // because it may come from work off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SydeLinMessagingService.MORE_DELAY_MS));
        Host.soon(() -> assertNotNull(shadowOf(nm).getNotification("tp_more", 1)));
        assertEquals("+2 more alerts",
                shadowOf(nm).getNotification("tp_more", 1).extras.getString(Notification.EXTRA_TITLE));

        // Alert 1 and the "+n more" entry each keep the place their tap opens.
        deliver("title", "Filled", "notif_id", "1", "url", "/orders");
        // Delivering id 1 again with a url makes its tap open /orders, while the more entry keeps
        // /?open_notifs=1.
        assertEquals("/orders", shadowOf(alert(1).contentIntent).getSavedIntent().getStringExtra("tp_url"));
        assertEquals("/?open_notifs=1", shadowOf(shadowOf(nm).getNotification("tp_more", 1).contentIntent)
                .getSavedIntent().getStringExtra("tp_url"));
    }

    private void press(int alertId, String button) throws Exception {
        // Sends the pending intent of each action with the given title, then idles the main looper
        // so the receiver runs; a title that isn't present sends nothing.
        for (Notification.Action a : alert(alertId).actions) {
            if (button.equals(a.title.toString())) a.actionIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markReadAndMuteDismissTheAlertAndTellTheSite() throws Exception {
        deliver("title", "AAPL up", "alert_type", "price", "notif_id", "42", "ticker", "AAPL", "mutable", "1");
        deliver("title", "TSLA down", "alert_type", "price", "notif_id", "43", "ticker", "TSLA", "mutable", "1");
        // Alert 43 is still in tp_group_price, so the group's summary stays after 42 goes.
        press(42, "Mark read");
        assertNull(alert(42));
        assertNotNull(summary("tp_group_price"));
        // The site call runs on the receiver's own thread, so the recorded read is polled for.
        Host.soon(() -> assertTrue(site.readIds.contains("42")));

        press(43, "Mute 24h");
        assertNull(alert(43));
        // Muting 43 emptied the group, so dropEmptySummary cancelled its summary.
        assertNull(summary("tp_group_price"));
        Host.soon(() -> assertTrue(site.mutedUntil.containsKey("TSLA")));
        // Integer division rounds down, so a mute set a moment before now reads 23: 24 h minus 50
        // ms is 86,399,950 ms, which divides to 23.
        long hours = (site.mutedUntil.get("TSLA") - System.currentTimeMillis()) / 3_600_000L;
        assertTrue(hours >= 23 && hours <= 24);
    }

    @Test
    public void signedOutTheButtonStillDismissesTheAlert() throws Exception {
        // With no cookie TpApi.session gives null, so the post goes out without a Cookie header.
        CookieManager.getInstance().removeAllCookies(null);
        deliver("title", "AAPL up", "notif_id", "42");
        press(42, "Mark read");
        assertNull(alert(42));
        // The post runs on its own thread; 300 ms later the Site still has no read recorded.
        Thread.sleep(300);
        assertTrue(site.readIds.isEmpty());
    }

    @Test
    public void badgeSyncTrimsOverflowFirstThenTheOldestAlerts() throws Exception {
        MainActivity a = Host.start(Host.launcher()).get();
        // Overflow of 2 and a more entry, plus two groups: b holds alert 1, the oldest, and a
        // holds alerts 2 and 3.
        a.getSharedPreferences("tp_push", 0).edit().putInt("overflow", 2).commit();
        seed("tp_more", 1, "tp_group_more", false);
        seed("tp_alert", 1, "tp_group_b", false);
        seed("tp_summary", "tp_group_b".hashCode(), "tp_group_b", true);
        seed("tp_alert", 2, "tp_group_a", false);
        seed("tp_alert", 3, "tp_group_a", false);
        seed("tp_summary", "tp_group_a".hashCode(), "tp_group_a", true);

        // Syncing to 2 zeroes the overflow and cancels the more entry, then cancels the oldest
        // alert, 1, along with b's emptied summary; alert 2 and a's summary stay.
        assertTrue(Host.call(a, "TPBadge", "sync", new JSObject().put("count", 2)).getBoolean("success"));
        assertEquals(0, a.getSharedPreferences("tp_push", 0).getInt("overflow", -1));
        assertNull(shadowOf(nm).getNotification("tp_more", 1));
        assertNull(alert(1));
        assertNull(summary("tp_group_b"));
        assertNotNull(alert(2));
        assertNotNull(summary("tp_group_a"));

        // A count of -1 clears every entry in the tray.
        assertTrue(Host.call(a, "TPBadge", "sync", new JSObject().put("count", -1)).getBoolean("success"));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void badgeClearCancelsOneAlertAndItsEmptiedSummary() throws Exception {
        MainActivity a = Host.start(Host.launcher()).get();
        seed("tp_alert", 1, "tp_group_a", false);
        seed("tp_alert", 2, "tp_group_a", false);
        seed("tp_summary", "tp_group_a".hashCode(), "tp_group_a", true);

        // Clearing alert 1 leaves its summary, since alert 2 is still in the group.
        assertTrue(Host.call(a, "TPBadge", "clear", new JSObject().put("id", 1)).getBoolean("success"));
        assertNull(alert(1));
        assertNotNull(summary("tp_group_a"));
        // A non-numeric id still resolves with success but cancels nothing.
        assertTrue(Host.call(a, "TPBadge", "clear", new JSObject().put("id", "two")).getBoolean("success"));
        assertNotNull(alert(2));
        // Clearing the last alert also cancels its summary, which empties the tray.
        assertTrue(Host.call(a, "TPBadge", "clear", new JSObject().put("id", 2)).getBoolean("success"));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void resumeClearsTheOverflowAndItsMoreEntry() {
        // Starting the activity resets this counter to 0 and cancels the more entry.
        app.getSharedPreferences("tp_push", 0).edit().putInt("overflow", 3).commit();
        seed("tp_more", 1, "tp_group_more", false);
        Host.start(Host.launcher());
        assertEquals(0, app.getSharedPreferences("tp_push", 0).getInt("overflow", -1));
        assertNull(shadowOf(nm).getNotification("tp_more", 1));
        assertFalse(nm.getActiveNotifications().length > 0);
    }
}
