/*
 * Turns an alarm broadcast into one reminder notification, whose id comes from the reminder id, so
 * the same reminder always maps to the same notification id, from 100 to 1,000,099.
 */
package ge.activi.drive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows one scheduled reminder. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        int notifId = id == null ? 100 : 100 + (id.hashCode() & 0x7fffffff) % 1_000_000;
        Notifications.show(ctx, "reminders", notifId,
                intent.getStringExtra("title"),
                intent.getStringExtra("body"),
                intent.getStringExtra("route"));
    }
}
