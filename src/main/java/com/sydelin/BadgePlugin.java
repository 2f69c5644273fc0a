/*
 * Keeps the app's notifications in step with the web layer's unread state. sync takes an unread
 * count and trims the posted "tp_alert" notifications and an overflow counter (stored in the
 * "tp_push" preferences) down to it. clear cancels one alert and lets the messaging service remove
 * a group summary left with no children. Both calls check the page origin before touching
 * anything. trimTo is static, so other code holding a context can run the same trimming.
 */
package com.sydelin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unread management for the app's own notifications: sync()/clear() let the web layer keep the
 * tray in step with what the user has read in the app.
 */
@CapacitorPlugin(name = "TPBadge")
public class BadgePlugin extends Plugin {

    /** Trim the tray down to the remaining unread count: the newest alerts stay visible, and
     *  counted overflow entries are dropped before visible alerts. */
    @PluginMethod
    public void sync(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not available here"); return; }
        // A missing count is treated as zero and a negative one is clamped to zero, so either case
        // clears everything through the keep <= 0 branch of trimTo.
        int unread = call.getInt("count", 0);
        if (unread < 0) unread = 0;
        Context ctx = getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service the tray is left as it is, but the call still resolves.
        if (nm != null) trimTo(ctx, nm, unread);
        call.resolve();
    }

    /** Remove one alert by id. Cancelling the last alert of a group also drops that group's
     *  summary. A non-numeric id resolves without doing anything. */
    @PluginMethod
    public void clear(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not available here"); return; }
        final int id;
        try {
            // The id is read as raw JSON and turned into a string. A missing id becomes "null" and
            // a number like 5.0 fails to parse, so both end in a quiet resolve.
            id = Integer.parseInt(String.valueOf(call.getData().opt("id")));
        } catch (NumberFormatException e) { call.resolve(); return; }
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            String group = null;
            // The group is read before cancelling, because once the alert is cancelled it is no
            // longer listed and its group can't be recovered.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (SydeLinMessagingService.TAG_ALERT.equals(sbn.getTag()) && sbn.getId() == id) {
                    group = sbn.getNotification().getGroup();
                }
            }
            nm.cancel(SydeLinMessagingService.TAG_ALERT, id);
            if (group != null) SydeLinMessagingService.dropEmptySummary(nm, group, id);
        }
        call.resolve();
    }

    /** Keep at most keep alerts (visible plus overflow): the oldest go first.
     *  keep <= 0 clears the overflow along with every alert, summary and overflow notification. */
    static void trimTo(Context ctx, NotificationManager nm, int keep) {
        SharedPreferences p = ctx.getSharedPreferences(SydeLinMessagingService.PREFS, Context.MODE_PRIVATE);
        if (keep <= 0) {
            p.edit().putInt(SydeLinMessagingService.KEY_OVERFLOW, 0).apply();
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                String tag = sbn.getTag();
                if (SydeLinMessagingService.TAG_ALERT.equals(tag)
                        || SydeLinMessagingService.TAG_SUMMARY.equals(tag)
                        || SydeLinMessagingService.TAG_MORE.equals(tag)) {
                    nm.cancel(tag, sbn.getId());
                }
            }
            return;
        }
        List<StatusBarNotification> alerts = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (SydeLinMessagingService.TAG_ALERT.equals(sbn.getTag())) alerts.add(sbn);
        }
        int overflow = p.getInt(SydeLinMessagingService.KEY_OVERFLOW, 0);
        // Worked case: 3 visible alerts, overflow 4 and keep 5 give over 2. Both come out of
        // overflow, leaving 2, and no visible alert is cancelled.
        int over = (alerts.size() + overflow) - keep;
        if (over <= 0) return;
        // Overflow entries aren't on screen, so they are dropped before any visible alert.
        if (overflow > 0) {
            int drop = Math.min(over, overflow);
            overflow -= drop;
            over -= drop;
            p.edit().putInt(SydeLinMessagingService.KEY_OVERFLOW, overflow).apply();
            // Once the counter reaches zero the more notice, id MORE_ID, is cancelled. Otherwise
            // postMore runs again after the lowered count has been stored.
            if (overflow == 0) nm.cancel(SydeLinMessagingService.TAG_MORE, SydeLinMessagingService.MORE_ID);
            else SydeLinMessagingService.postMore(ctx, nm);
        }
        if (over <= 0) return;
        // Oldest first, so the oldest alerts are the ones cancelled.
        Collections.sort(alerts, (a, b) -> Long.compare(a.getPostTime(), b.getPostTime()));
        Set<String> touched = new HashSet<String>();
        // Cancels the first over entries of the sorted list and records each cancelled alert's
        // group so its summary can be checked afterwards.
        for (int i = 0; i < over && i < alerts.size(); i++) {
            StatusBarNotification sbn = alerts.get(i);
            nm.cancel(SydeLinMessagingService.TAG_ALERT, sbn.getId());
            String g = sbn.getNotification().getGroup();
            if (g != null) touched.add(g);
        }
        Set<String> stillThere = new HashSet<String>();
        // Alerts from index over onward survive, and any group still present among them keeps its
        // summary.
        for (int i = over; i < alerts.size(); i++) {
            String g = alerts.get(i).getNotification().getGroup();
            if (g != null) stillThere.add(g);
        }
        for (String g : touched) {
            // Summaries are addressed by the group's hashCode as id, so a group whose alerts were
            // all cancelled loses its summary here.
            if (!stillThere.contains(g)) nm.cancel(SydeLinMessagingService.TAG_SUMMARY, g.hashCode());
        }
    }
}
