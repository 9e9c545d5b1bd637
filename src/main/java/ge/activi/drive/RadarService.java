/*
 * Runs the radar as a location foreground service: each GPS fix goes into a RadarEngine, and its
 * result drives sound, voice and vibration alerts through Alerts, heads-up notifications while the
 * app is hidden, the ongoing notification, and a JSON state snapshot. start() launches it as a
 * foreground service, and send() forwards later actions only while it runs. State is shared
 * through static volatile fields: lastState and listener carry snapshots out, and appVisible comes
 * in. The settings JSON is stored in the "radar" prefs and read again on the first start. When a
 * linked server is configured, a check-in POST goes out at most once a minute while fixes arrive,
 * and once more on teardown.
 */
package ge.activi.drive;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service that runs the radar: GPS -> {@link RadarEngine} -> voice alerts.
 *
 * The engine lives here, so the process keeps processing while the app is hidden
 * or the screen is off.
 */
public class RadarService extends Service implements LocationListener {

    /**
     * onStartCommand handles these actions; any other action, including a missing one or a null
     * intent, takes the start path.
     */
    static final String ACTION_START = "ge.activi.drive.radar.START";
    static final String ACTION_STOP = "ge.activi.drive.radar.STOP";
    static final String ACTION_SETTINGS = "ge.activi.drive.radar.SETTINGS";
    static final String ACTION_RELOAD = "ge.activi.drive.radar.RELOAD";
    /**
     * Intent extra holding the settings JSON, and also the key under which applySettings stores it
     * in the "radar" prefs.
     */
    static final String EXTRA_SETTINGS = "settings";

    /**
     * Gets every snapshot from publish, from the start errors and from teardown.
     */
    interface Listener {
        void onState(String json);
    }

    /** Latest state JSON, readable even when no listener is attached. */
    private static volatile String lastState = "{\"on\":false}";
    /**
     * Set only after location updates have been requested, and cleared in onDestroy; send() and
     * the repeated-start check both rely on it.
     */
    static volatile boolean running;
    /**
     * emit reads this once into a local, so clearing it in between cannot lead to a call on null.
     */
    static volatile Listener listener;
    /** While the app is visible, no alert notifications are posted. */
    static volatile boolean appVisible;

    /**
     * Returns the last snapshot published; onDestroy resets it to {"on":false}.
     */
    static String state() { return lastState; }

    /**
     * Because this uses startForegroundService, onStartCommand calls startForeground before it
     * loads cameras, checks permission or touches GPS.
     */
    static void start(Context ctx, String settingsJson) {
        Intent i = new Intent(ctx, RadarService.class).setAction(ACTION_START)
                .putExtra(EXTRA_SETTINGS, settingsJson);
        ctx.startForegroundService(i);
    }

    /**
     * Drops the intent while the service is not running, so settings and reload can never start
     * the radar; only start() does that. A null settingsJson sends the action alone.
     */
    static void send(Context ctx, String action, String settingsJson) {
        if (!running) return;
        Intent i = new Intent(ctx, RadarService.class).setAction(action);
        if (settingsJson != null) i.putExtra(EXTRA_SETTINGS, settingsJson);
        ctx.startService(i);
    }

    /**
     * One engine per service instance, fed in onLocationChanged and read by publish.
     */
    private final RadarEngine engine = new RadarEngine();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    private Alerts alerts;

    /**
     * Most recent fix, used for the position fields in publish and for the check-in sent on
     * teardown.
     */
    private Location last;
    private boolean autoStop = true;
    /**
     * Time of the last moving result, or of the start; auto-stop compares it with STILL_STOP_MS.
     */
    private long movingAt;
    private String gps = "wait"; // ok | wait | off
    /**
     * lastNotifAt and lastNotifText throttle updateOngoing.
     */
    private long lastNotifAt;
    private String lastNotifText = "";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long STILL_STOP_MS = 30 * 60 * 1000L; // stop-still > 30 min -> shut off
    /** Server check-in: ping at most once a minute while the radar runs. */
    private volatile String linkApi;
    /**
     * Sent as a bearer token; checkIn skips the call when it is null or empty.
     */
    private volatile String linkToken;
    /**
     * Starts at 0, so the first fix always passes the one-minute check.
     */
    private long lastPingAt;

    /**
     * Ongoing notification id, also the request code of its open intent; ALERT_ID serves heads-up
     * alerts, the auto-stop notice and the stop action's request code.
     */
    private static final int NOTIF_ID = 4100;
    private static final int ALERT_ID = 4101;

    private SharedPreferences prefs() {
        return getSharedPreferences("radar", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, counts as a start.
        String action = intent == null ? ACTION_START : String.valueOf(intent.getAction());

        // STOP is handled before settings are parsed, so settings sent with a stop are not stored.
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Applied for every other action. Before the first start alerts is null, so only engine
        // and link fields change here; the stored copy is read again at start.
        if (intent != null && intent.hasExtra(EXTRA_SETTINGS)) {
            applySettings(intent.getStringExtra(EXTRA_SETTINGS));
        }
        if (ACTION_RELOAD.equals(action)) {
            // RELOAD swaps the camera list and publishes without a result, so the snapshot drops
            // speed and next until the next fix.
            engine.setCameras(Cameras.load(this));
            publish(null, null);
            return START_NOT_STICKY;
        }
        if (ACTION_SETTINGS.equals(action)) {
            return START_NOT_STICKY; // applySettings above already stored + applied them
        }

        // Go foreground FIRST, before anything that can fail.
        Notification n0 = buildOngoing("რადარი ჩართულია", "ველოდები GPS-ს…");
        try {
            // From API 29 the location foreground type is passed.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n0, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n0);
            }
        } catch (RuntimeException e) {
            // Could not go foreground: report the error and stop.
            lastState = "{\"on\":false,\"error\":\"start\"}";
            emit(lastState);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeated START only passes through startForeground again; engine, GPS updates and the
        // auto-stop clock stay as they are.
        if (running) return START_NOT_STICKY;

        if (alerts == null) {
            alerts = new Alerts(this);
            // Prefs already hold any settings applied at 103, so the alert flags get the newest
            // stored values; "{}" falls back to every default.
            applySettings(prefs().getString(EXTRA_SETTINGS, "{}"));
        }
        engine.setCameras(Cameras.load(this));

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Without fine-location permission or a LocationManager the service reports the error and
        // stops before running is set.
        if (!permitted || lm == null) {
            lastState = "{\"on\":false,\"error\":\"permission\"}";
            emit(lastState);
            stopSelf();
            return START_NOT_STICKY;
        }
        gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "wait" : "off";
        try {
            // Fixes are asked for about every 1000 ms with no minimum distance, so they keep
            // arriving while standing still; callbacks come on the main looper, the same thread as
            // onStartCommand.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // The provider can throw even after the permission check; report GPS as off.
            gps = "off";
        }
        running = true;
        // The 30-minute still clock starts at launch, so a car that never moves still stops after
        // 30 minutes of fixes.
        movingAt = System.currentTimeMillis();
        publish(null, null);
        return START_NOT_STICKY;
    }

    /**
     * Prefs are written only after the JSON parses, so invalid input leaves the stored settings as
     * they were; each missing key takes its default.
     */
    private void applySettings(String json) {
        if (json == null) return;
        try {
            JSONObject s = new JSONObject(json);
            prefs().edit().putString(EXTRA_SETTINGS, json).apply();
            String dist = s.optString("dist", "normal");
            // For example, "near" gives 0.7, "far" 1.5, and "normal" or any other value 1.
            engine.distFactor = "near".equals(dist) ? 0.7f : "far".equals(dist) ? 1.5f : 1f;
            engine.tolerance = s.optInt("tol", 5);
            autoStop = s.optBoolean("autoStop", true);
            JSONObject link = s.optJSONObject("link");
            linkApi = (link != null && link.optString("api").startsWith("https://"))
                    ? link.optString("api") : null;
            linkToken = link != null ? link.optString("token", null) : null;
            if (alerts != null) {
                alerts.sound = s.optBoolean("sound", true);
                alerts.voice = s.optBoolean("voice", true);
                alerts.vibrate = s.optBoolean("vibrate", true);
            }
        } catch (Exception ignored) { /* keep defaults */ }
    }

    @Override
    public void onLocationChanged(Location loc) {
        last = loc;
        gps = "ok";
        // Missing speed or bearing is passed as -1.
        float spd = loc.hasSpeed() ? loc.getSpeed() : -1f;
        float heading = loc.hasBearing() ? loc.getBearing() : -1f;
        RadarEngine.Result r = engine.update(loc.getLatitude(), loc.getLongitude(),
                System.currentTimeMillis(), spd, heading);

        long now = System.currentTimeMillis();
        // Each moving result pushes the auto-stop deadline 30 minutes ahead.
        if (r.moving) movingAt = now;

        // The alert runs first, so its event name goes into the same snapshot.
        String ev = alert(r);
        publish(r, ev);

        // Heartbeat to the server at most once a minute.
        if (now - lastPingAt > 60_000) {
            // Stamped before the ping starts, so a failed ping is not retried until a minute
            // later.
            lastPingAt = now;
            checkIn(loc, Math.round(r.speedKmh), true);
        }

        // Auto-stop after 30 min standing still.
        if (autoStop && now - movingAt > STILL_STOP_MS) {
            // Checked only when a fix arrives. Example: last moving at t and a fix at t +
            // 1,800,001 ms, with autoStop on, posts this notice and stops.
            Notifications.show(this, "radar_alert", ALERT_ID,
                    "რადარი გამოირთო", "30 წუთი არ გიმოძრავია. ჩართე თავიდან, როცა გზას დაადგები.",
                    "#/radar");
            // onDestroy then sends the final check-in with radarOn false.
            stopSelf();
        }
    }

    /**
     * An enabled provider goes back to waiting, so the ongoing text reads as waiting until the
     * next fix.
     */
    @Override public void onProviderEnabled(String p) { gps = "wait"; publish(null, null); }

    @Override
    public void onProviderDisabled(String p) { gps = "off"; publish(null, null); }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    // ---------------- Alerts ----------------

    private String alert(RadarEngine.Result r) {
        // No event, or an unknown one, returns null.
        if (r.event == RadarEngine.EV_NONE || alerts == null) return null;
        // The camera behind the event; each max > 0 check treats 0 or below as no known limit.
        RadarEngine.Cam cam = r.eventCam;
        String suffix = cam != null && cam.max > 0 ? ", ლიმიტი " + cam.max : "";
        // Heads-up notifications only when the app is not on screen.
        switch (r.event) {
            case RadarEngine.EV_WARN:
                // Distances are spoken and shown rounded to 50 m.
                alerts.warn(type(cam) + " " + round50(r.dist) + " მეტრში" + suffix);
                // The last argument differs per event: 15000 for warn, 12000 for zone and 6000 for
                // over.
                if (!appVisible) Notifications.radarAlert(this, ALERT_ID,
                        type(cam) + " · " + round50(r.dist) + " მ",
                        cam.max > 0 ? "ლიმიტი " + cam.max + " კმ/სთ" : "ფრთხილად", 15000);
                return "warn";
            case RadarEngine.EV_ZONE:
                // Over the limit with a known max, the zone text asks the driver to slow down;
                // otherwise it gets the plain limit suffix.
                alerts.zone("კამერის ზონა" + (r.over && cam.max > 0
                        ? ". შეანელე, ლიმიტი " + cam.max : suffix));
                if (!appVisible) Notifications.radarAlert(this, ALERT_ID, "კამერის ზონაში ხარ",
                        type(cam) + (cam.max > 0 ? " · ლიმიტი " + cam.max + " კმ/სთ" : ""), 12000);
                return "zone";
            case RadarEngine.EV_OVER:
                alerts.over(cam.max > 0 ? "შეანელე. ლიმიტი " + cam.max : "შეანელე");
                if (!appVisible) Notifications.radarAlert(this, ALERT_ID,
                        "შეანელე! " + Math.round(r.speedKmh) + " კმ/სთ",
                        "ლიმიტი " + cam.max + " კმ/სთ · " + type(cam), 6000);
                return "over";
            // Leaving a zone only plays the exit alert; no notification and no heads-up.
            case RadarEngine.EV_EXIT:
                alerts.exit();
                return "exit";
        }
        return null;
    }

    /**
     * Maps the camera type to its label; unknown types get the generic one.
     */
    private static String type(RadarEngine.Cam c) {
        switch (c.type) {
            case RadarEngine.T_SPEED: return "სიჩქარის კამერა";
            case RadarEngine.T_REDLIGHT: return "შუქნიშნის კამერა";
            case RadarEngine.T_AVG: return "საშუალო სიჩქარის კონტროლი";
            case RadarEngine.T_LANE: return "ზოლის კამერა";
            case RadarEngine.T_POLICE: return "პატრული";
            default: return "კამერა";
        }
    }

    /**
     * Math.round rounds half up, so 174 m gives round(3.48) * 50 = 150, and 175 m gives round(3.5)
     * = 4, which is 200.
     */
    private static int round50(double m) {
        return (int) (Math.round(m / 50.0) * 50);
    }

    // ---------------- State -> page + notification ----------------

    private void publish(RadarEngine.Result r, String ev) {
        try {
            JSONObject s = new JSONObject();
            // "on" mirrors running, so the snapshot published during start already reads true.
            s.put("on", running);
            s.put("gps", gps);
            s.put("cams", engine.count());
            s.put("voice", alerts != null && alerts.hasVoice());
            // Position fields appear only once a first fix has arrived.
            if (last != null) {
                s.put("lat", last.getLatitude());
                s.put("lon", last.getLongitude());
                s.put("acc", Math.round(last.getAccuracy()));
            }
            // With no result, speed, zone and next are left out instead of being sent as zeros.
            if (r != null) {
                s.put("speed", Math.round(r.speedKmh));
                s.put("heading", Math.round(r.heading));
                s.put("zone", r.zone);
                s.put("over", r.over);
                if (r.next != null) {
                    JSONObject n = new JSONObject();
                    n.put("id", r.next.id);
                    n.put("type", r.next.type);
                    n.put("max", r.next.max);
                    n.put("dist", Math.round(r.dist));
                    n.put("lat", r.next.lat);
                    n.put("lon", r.next.lon);
                    s.put("next", n);
                }
            }
            if (ev != null) s.put("ev", ev);
            // If building the JSON throws, lastState keeps the previous snapshot and nothing is
            // emitted.
            lastState = s.toString();
            emit(lastState);
            // The notification is touched only while running, so error and teardown snapshots
            // never post it again.
            if (running) updateOngoing(r);
        } catch (Exception ignored) { }
    }

    private static void emit(String json) {
        Listener l = listener;
        if (l != null) l.onState(json);
    }

    private void updateOngoing(RadarEngine.Result r) {
        String title, text;
        // GPS off takes priority over any result; a null result means no fix yet.
        if ("off".equals(gps)) {
            title = "რადარი ჩართულია";
            text = "GPS გამორთულია — ჩართე მდებარეობა";
        } else if (r == null) {
            title = "რადარი ჩართულია";
            text = "ველოდები GPS-ს…";
        } else {
            title = Math.round(r.speedKmh) + " კმ/სთ";
            if (r.next == null) {
                text = "კამერა წინ არ არის";
            } else {
                text = type(r.next) + " " + round50(r.dist) + " მ"
                        + (r.next.max > 0 ? " · ლიმიტი " + r.next.max : "");
            }
        }
        // Coalesce: speed ticks every second, no need to rewrite the shade that fast.
        long now = System.currentTimeMillis();
        // The text key decides both the duplicate check and what is stored as last shown.
        String key = title + "|" + text;
        // A change that arrives within 2000 ms of the last rewrite is dropped until the next call
        // after that window; the GPS-off text is not held back, as no later fix would bring it.
        // Identical text is never rewritten.
        if (key.equals(lastNotifText) || (now - lastNotifAt < 2000 && !"off".equals(gps))) return;
        lastNotifAt = now;
        lastNotifText = key;
        // Posting with NOTIF_ID replaces the foreground notification in place.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, buildOngoing(title, text));
    }

    private Notification buildOngoing(String title, String text) {
        // The "radar" channel is made sure to exist before the builder refers to it.
        Notifications.ensureChannels(this);
        PendingIntent open = PendingIntent.getActivity(this, NOTIF_ID,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("route", "#/radar"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The stop button sends ACTION_STOP back into onStartCommand, which calls stopSelf.
        PendingIntent stop = PendingIntent.getService(this, ALERT_ID,
                new Intent(this, RadarService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "radar")
                .setSmallIcon(R.drawable.ic_stat_car)
                .setColor(0xFF2F6BFF)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "გამორთვა", stop).build());
        // From API 31 the foreground notification is asked to show at once instead of being
        // delayed.
        if (Build.VERSION.SDK_INT >= 31) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /**
     * Not bindable; other components talk to it through intents and the static fields.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ---------------- Check-in to the linked server ----------------

    /** Check-in POST; entirely fire-and-forget from a worker thread. */
    private void checkIn(final Location loc, final long speed, final boolean radarOn) {
        // The volatile link fields are read once, so a settings change during the call cannot pair
        // one api with another token.
        final String api = linkApi;
        final String token = linkToken;
        if (api == null || token == null || token.isEmpty()) return;
        final String body;
        try {
            JSONObject p = new JSONObject();
            p.put("consent", new JSONObject().put("location", true));
            p.put("radarOn", radarOn);
            // loc is null on teardown if no fix ever came, and then the loc object is left out.
            if (loc != null) {
                p.put("loc", new JSONObject()
                        .put("lat", loc.getLatitude()).put("lon", loc.getLongitude())
                        .put("acc", Math.round(loc.getAccuracy())).put("speed", speed));
            }
            body = p.toString();
        } catch (Exception e) { return; }
        // A new thread per ping keeps network I/O off the main looper; no result is reported back.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                URL u = new URL(api + "/device/ping");
                c = (HttpURLConnection) u.openConnection();
                // Connect and read each time out after 10 s.
                c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                // Reading the response code makes the request go out and waits for the reply; the
                // code itself is ignored.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }, "radar-ping").start();
    }

    // ---------------- Teardown ----------------

    @Override
    public void onDestroy() {
        // Runs before running is cleared, so only a service that really started reports that it
        // stopped.
        if (running) checkIn(last, 0, false); // tell the server the radar stopped
        running = false;
        if (lm != null) {
            // Removing updates can throw; teardown goes on regardless.
            try { lm.removeUpdates(this); } catch (RuntimeException ignored) { }
        }
        if (alerts != null) {
            alerts.release();
            alerts = null;
        }
        main.removeCallbacksAndMessages(null);
        // Removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        lastState = "{\"on\":false}";
        emit(lastState);
        super.onDestroy();
    }
}
