package ge.activi.drive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the reminder list pushed from the app and arms an alarm for each
 * reminder still in the future, so it fires while the app is not in the foreground.
 *
 * Alarms are inexact ({@code setAndAllowWhileIdle}); no exact-alarm permission is needed.
 */
final class Reminders {
    private static final String PREFS = "reminders";
    /**
     * Alarms use request codes BASE to BASE+MAX-1.
     */
    private static final int BASE = 5000; // first alarm request code
    private static final int MAX = 64;    // most alarms armed at once

    private Reminders() { }

    /** Replace the whole schedule. JSON: [{id,title,body,route,at(ms)}] */
    static synchronized void replace(Context ctx, String json) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putString("list", json == null ? "[]" : json).apply();
        reschedule(ctx);
    }

    /** Cancels the previously armed alarms and arms those still in the future. */
    static synchronized void reschedule(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;

        // Previous set must be cancelled by the exact intent that was scheduled.
        int prev = p.getInt("count", 0);
        // At least MAX slots are checked, so alarms left from a larger earlier count are still
        // found. FLAG_NO_CREATE returns null for a slot that has none. Intent matching ignores
        // extras, so a bare intent matches the armed one.
        for (int i = 0; i < Math.max(prev, MAX); i++) {
            PendingIntent old = PendingIntent.getBroadcast(ctx,
                    BASE + i, new Intent(ctx, ReminderReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (old != null) {
                am.cancel(old);
                old.cancel();
            }
        }

        int n = 0;
        try {
            JSONArray list = new JSONArray(p.getString("list", "[]"));
            long now = System.currentTimeMillis();
            // At most MAX future reminders are armed, in list order. Later ones wait for the next
            // reschedule.
            for (int i = 0; i < list.length() && n < MAX; i++) {
                JSONObject it = list.getJSONObject(i);
                // A missing "at" reads as 0 and is skipped as past.
                long at = it.optLong("at");
                if (at <= now) continue; // already past
                Intent intent = new Intent(ctx, ReminderReceiver.class);
                intent.putExtra("id", it.optString("id"));
                intent.putExtra("title", it.optString("title"));
                intent.putExtra("body", it.optString("body"));
                intent.putExtra("route", it.optString("route"));
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                        PendingIntent.getBroadcast(ctx, BASE + n, intent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                n++;
            }
        } catch (Exception ignored) { }
        // The count is saved even if parsing stopped partway, so it matches the alarms actually
        // armed.
        p.edit().putInt("count", n).apply();
    }
}
