/*
 * Runs the app under Robolectric as a scripted phone. launch grants permissions, turns GPS on,
 * offers a Georgian voice and opens MainActivity from the launcher. Each script line then acts as
 * the user or the phone, and settle runs everything the app queued before report prints what
 * changed. Android's own part is done by hand: started services go to one RadarService, started
 * activities to the single MainActivity, and a service that stopped itself is destroyed. The
 * printed lines, kept in log, are both the script's output and what the tests assert.
 */
package ge.activi.drive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app run as Android runs it, under Robolectric: the README's start command
 * (mvn -q test -Dtest=Start -Dscript=FILE). It launches MainActivity from the launcher, then plays
 * each line of FILE, the part of the user or the phone, and prints what the app shows and does.
 * The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Every line printed, for the tests to read. */
    final List<String> log = new ArrayList<>();
    Application app;
    ActivityController<MainActivity> ui;
    /**
     * Null whenever no RadarService is alive: set on its first start and cleared when it stops
     * itself or on quit.
     */
    ServiceController<RadarService> radar;

    /**
     * Whether the activity is in the foreground, so open knows whether to restart it first.
     */
    private boolean shown;
    private int startId;
    /**
     * The last Notification object seen for each id, so only new or changed ones are printed.
     */
    private final Map<Integer, Notification> posted = new HashMap<>();
    private StatusBarNotification newest;
    /**
     * The last page address and script seen, compared by reference to detect changes.
     */
    private String url, js;
    private long[] buzz;
    /**
     * How many tones and spoken phrases have already been printed, so only new ones appear.
     */
    private int tones, spoken;
    private TextToSpeech tts;

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped.
            if (!line.isBlank() && !line.startsWith("#")) does(line.trim());
        }
        quit();
        // The last check-in goes out on its own thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("radar-ping")) t.join(15000);
    }

    /** The phone with the location and notification permissions granted, GPS on, a Georgian voice. */
    void launch() {
        app = RuntimeEnvironment.getApplication();
        // Reminder times in tests come from System.currentTimeMillis, so the phone's clock must
        // match it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock shows today
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Makes setLanguage report Georgian as available, so Alerts can become ready.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ka", "GE"));
        // Alarms then fire on their own as the looper's clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        settle();
    }

    /** Lines of a script, one after another. */
    void does(String... lines) throws Exception {
        for (String line : lines) does(line);
    }

    /** The last line printed that starts with prefix, or null. */
    String last(String prefix) {
        // Searches from the end, so the most recent match wins.
        for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).startsWith(prefix)) return log.get(i);
        return null;
    }

    /** One line of the script. */
    void does(String line) throws Exception {
        say("> " + line);
        // Splits into at most three parts, so a page call's JSON argument keeps its spaces.
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "page": page(w[1], w.length > 2 ? w[2] : null); break;
            // Split on runs of spaces: latitude, longitude, and optionally speed and bearing.
            case "fix": fix(line.split(" +")); break;
            case "gps": gps().setProviderEnabled(LocationManager.GPS_PROVIDER, "on".equals(w[1])); break;
            // Moves the main looper's clock forward by that many seconds, running the tasks and
            // alarms that fall due.
            case "wait": looper().idleFor(Duration.ofSeconds(Long.parseLong(w[1]))); break;
            // Pausing and stopping runs onStop, which sets RadarService.appVisible to false.
            case "home": ui.pause().stop(); shown = false; break;
            case "open": ui.restart().resume(); shown = true; break;
            case "job": job(); break;
            case "tap": tap(line.length() > 4 ? line.substring(4).trim() : null); break;
            default: throw new IllegalArgumentException("unknown line: " + line);
        }
        // Every line ends with settle, so its effects are printed before the next line runs.
        settle();
    }

    /** The user leaves the app: its screen and a running radar end. */
    void quit() {
        if (radar != null) radar.destroy();
        radar = null;
        ui.pause().stop().destroy();
    }

    private void page(String name, String arg) throws Exception {
        // Finds the interface registered as Native by reflection and calls the first method with
        // that name and @JavascriptInterface, passing the argument when the method takes one; a
        // return value is printed after "= ".
        Object bridge = shadowOf(web()).getJavascriptInterface("Native");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object out = m.getParameterCount() == 0 ? m.invoke(bridge) : m.invoke(bridge, arg);
            if (m.getReturnType() != void.class) say("= " + out);
            return;
        }
        throw new IllegalArgumentException("the page has no call " + name);
    }

    /** GPS fixes arrive a second apart. */
    private void fix(String[] w) {
        // Moves the clock one second first, so consecutive fixes are a second apart.
        looper().idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(w[1]));
        l.setLongitude(Double.parseDouble(w[2]));
        l.setAccuracy(5);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Speed and bearing are set only when both are given; otherwise the fix has neither.
        if (w.length > 4) {
            l.setSpeed(Float.parseFloat(w[3]));
            l.setBearing(Float.parseFloat(w[4]));
        }
        gps().simulateLocation(l);
    }

    /** The job scheduler runs the update job that the app scheduled, and waits for it to finish. */
    private void job() throws InterruptedException {
        boolean scheduled = false;
        for (JobInfo j : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            scheduled |= j.getService().getClassName().equals(UpdateJobService.class.getName());
        }
        if (!scheduled) { say("no update job is scheduled"); return; }
        // A fresh service each time; it is polled up to 30 s (1500 × 20 ms) for jobFinished.
        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        job.onStartJob(null);
        for (int i = 0; i < 1500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
    }

    /** Taps the newest notification, or its action button with that title. */
    private void tap(String action) throws PendingIntent.CanceledException {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        PendingIntent pi = null;
        // Without a title, the newest notification's tap intent is used, and the notification is
        // cancelled when it auto-cancels, as a tap would do.
        if (action == null && newest != null) {
            pi = newest.getNotification().contentIntent;
            if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(newest.getId());
        }
        for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            Notification.Action[] buttons = s.getNotification().actions;
            for (Notification.Action a : buttons == null ? new Notification.Action[0] : buttons) {
                // With a title, the last matching button among the active notifications wins.
                if (String.valueOf(a.title).equals(action)) pi = a.actionIntent;
            }
        }
        if (pi == null) say("no such notification");
        else pi.send();
    }

    /** Runs what the app left to do, handing each service and activity start to Android's part. */
    private void settle() {
        // Repeats until a whole pass does nothing, because a task can start a service and a start
        // command can queue more tasks.
        boolean busy = true;
        while (busy) {
            busy = false;
            while (!looper().isIdle()) {
                // One task at a time, so a service that stopped itself is destroyed right after
                // the task that stopped it.
                looper().runOneTask();
                reap();
                busy = true;
            }
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // The first start builds and creates the service from its intent; later starts go
                // to the same instance.
                if (radar == null) radar = Robolectric.buildService(RadarService.class, i).create();
                radar.get().onStartCommand(i, 0, ++startId);
                reap();
                busy = true;
            }
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                open(i);
                busy = true;
            }
        }
        report();
    }

    private void open(Intent i) {
        if (ui == null) {
            // setup creates, starts and resumes the activity with this intent.
            ui = Robolectric.buildActivity(MainActivity.class, i).setup();
        } else {
            // A hidden activity is restarted before the new intent and resumed after it, as when a
            // notification brings it to the front.
            if (!shown) ui.restart();
            ui.newIntent(i);
            if (!shown) ui.resume();
        }
        shown = true;
        report();
    }

    /** Android destroys a service that stopped itself. */
    private void reap() {
        report();
        // isStoppedBySelf reports a stopSelf; the controller then destroys the service.
        if (radar != null && shadowOf(radar.get()).isStoppedBySelf()) {
            radar.destroy();
            radar = null;
            report();
        }
    }

    /** Prints what changed: the page's address and state, notifications, tones, speech, vibration. */
    private void report() {
        ShadowWebView w = shadowOf(web());
        if (w.getLastLoadedUrl() != url) say("page " + (url = w.getLastLoadedUrl()));
        if (w.getLastEvaluatedJavascript() != js) {
            js = w.getLastEvaluatedJavascript();
            // Strips "onRadarState(" and the closing bracket, leaving only the JSON that was sent.
            say("state " + js.substring("onRadarState(".length(), js.length() - 1));
        }
        for (StatusBarNotification s : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = s.getNotification();
            // put returns the previous object for that id; the same object means the notification
            // has not changed.
            if (posted.put(s.getId(), n) == n) continue;
            newest = s;
            say("notification " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
        for (; tones < played.size(); tones++) {
            say("tone " + played.get(tones).type() + " " + played.get(tones).duration().toMillis() + " ms");
        }
        // A new TextToSpeech instance restarts the spoken count and gets onInit with SUCCESS,
        // which Alerts needs before it speaks.
        if (ShadowTextToSpeech.getLastTextToSpeechInstance() != tts) {
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            spoken = 0;
            // The phone's speech engine has started.
            if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spoken < said.size(); spoken++) say("speak " + said.get(spoken));
        long[] pattern = shadowOf(app.getSystemService(Vibrator.class)).getPattern();
        // A different pattern object is printed as a new vibration.
        if (pattern != buzz) say("vibrate " + Arrays.toString(buzz = pattern));
    }

    private void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    private WebView web() {
        // setContentView(web) makes the WebView the only child of the content view.
        return (WebView) ((ViewGroup) ui.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private ShadowLocationManager gps() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }
}
