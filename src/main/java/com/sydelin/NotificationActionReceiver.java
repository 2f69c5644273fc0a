/*
 * Handles the alert buttons Mark read and Mute 24h that SydeLinMessagingService.actionIntent
 * builds. Both dismiss the alert and let the messaging service drop a group summary left empty,
 * then tell the site off the main thread with the signed-in session, as the widgets do.
 */
package com.sydelin;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {

    static final String MARK_READ = "com.sydelin.MARK_READ";
    static final String MUTE_24H = "com.sydelin.MUTE_24H";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        final String path;
        final JSONObject body = new JSONObject();
        try {
            if (MARK_READ.equals(intent.getAction())) {
                path = "/api/notifications/read";
                body.put("id", intent.getStringExtra("notif_id"));
            } else if (MUTE_24H.equals(intent.getAction())) {
                path = "/api/alerts/mute";
                body.put("ticker", intent.getStringExtra("ticker")).put("hours", 24);
            } else {
                return;
            }
        } catch (Exception e) {
            return;
        }
        int id = intent.getIntExtra("tray_id", 0);
        String group = intent.getStringExtra("group");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(SydeLinMessagingService.TAG_ALERT, id);
            if (group != null) SydeLinMessagingService.dropEmptySummary(nm, group, id);
        }
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                TpApi.post(path, TpApi.session(), body);
            } catch (Exception ignored) {
                // Offline or signed out: the alert is dismissed all the same.
            } finally {
                pending.finish();
            }
        }).start();
    }
}
