/*
 * Builds and posts the app's notifications on four channels. Every post creates the channels
 * first, then attaches a tap intent that reopens MainActivity at a page route. show serves
 * reminders and updates; radarAlert serves the heads-up camera alerts, which expire on their own.
 */
package ge.activi.drive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The app's notification channels, and the notifications posted outside the radar's ongoing one. */
final class Notifications {
    private Notifications() { }

    /** Creating a channel that exists again only updates its name, so this is safe on every post. */
    static void ensureChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The ongoing radar channel is low importance with no sound or vibration, so its frequent
        // status updates stay silent.
        NotificationChannel radar = new NotificationChannel("radar", "რადარი",
                NotificationManager.IMPORTANCE_LOW);
        radar.setSound(null, null);
        radar.enableVibration(false);
        nm.createNotificationChannel(radar);
        // High importance is what lets camera alerts appear as heads-up banners.
        nm.createNotificationChannel(new NotificationChannel("radar_alert", "კამერის გაფრთხილებები",
                NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("reminders", "შეხსენებები",
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("updates", "განახლებები",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Posts a notification whose tap opens the page at route and clears it. */
    static void show(Context ctx, String channel, int id, String title, String body, String route) {
        post(ctx, id, builder(ctx, channel, id, title, body, route));
    }

    /** A heads-up camera alert that opens the radar page and goes by itself after timeoutMs. */
    static void radarAlert(Context ctx, int id, String title, String text, long timeoutMs) {
        post(ctx, id, builder(ctx, "radar_alert", id, title, text, "#/radar").setTimeoutAfter(timeoutMs));
    }

    private static Notification.Builder builder(Context ctx, String channel, int id, String title,
                                                String body, String route) {
        // Channels have to exist before building on them. In the tap intent, UPDATE_CURRENT
        // overwrites the route of an earlier intent with the same id, and SINGLE_TOP sends it to a
        // running MainActivity's onNewIntent instead of stacking a new one.
        ensureChannels(ctx);
        // The request code is the notification id, so each notification keeps its own route.
        PendingIntent open = PendingIntent.getActivity(ctx, id,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("route", route),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // With auto-cancel, a tap also removes the notification.
        return new Notification.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_car)
                .setColor(0xFF2F6BFF)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(open);
    }

    private static void post(Context ctx, int id, Notification.Builder b) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Posting under an id that is already shown replaces that notification instead of adding
        // one.
        if (nm != null) nm.notify(id, b.build());
    }
}
