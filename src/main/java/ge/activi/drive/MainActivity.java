/*
 * Shows the bundled page in a WebView and connects it to the native side. The page calls Bridge to
 * start, stop and set up RadarService and to hand over cameras and reminders; RadarService sends
 * its state back through the static listener, which calls onRadarState on the page. The activity
 * also tells RadarService whether it is visible, asks for permissions, schedules the update job,
 * and reloads the page at the route of any intent it gets, including notification taps.
 */
package ge.activi.drive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** The app's screen: the bundled page in a WebView, with the native calls it makes. */
public class MainActivity extends Activity {
    private static final String PAGE = "file:///android_asset/index.html";

    private WebView web;
    private RadarService.Listener states;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Native");
        setContentView(web);
        open(getIntent());

        // Posted to the UI thread because a WebView may only be used there; json is pasted in as a
        // JavaScript literal, so it has to be valid JSON.
        states = json -> runOnUiThread(() -> web.evaluateJavascript("onRadarState(" + json + ")", null));
        RadarService.listener = states;
        askPermissions();
        UpdateJobService.schedule(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest route.
        setIntent(intent);
        open(intent);
    }

    /** The page, at the route that the intent names ("#/radar", "#/settings", a reminder's). */
    private void open(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra("route");
        web.loadUrl(route == null ? PAGE : PAGE + route);
    }

    private void askPermissions() {
        List<String> need = new ArrayList<>();
        need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
        // Only permissions not yet granted are asked for; when all are granted, no dialog appears.
        need.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RadarService.appVisible = true;
    }

    @Override
    protected void onStop() {
        RadarService.appVisible = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Another MainActivity may have installed its own listener since; clearing only this one's
        // leaves that one working.
        if (RadarService.listener == states) RadarService.listener = null;
        web.destroy();
        super.onDestroy();
    }

    /** window.Native on the page. */
    final class Bridge {
        /**
         * The page calls these on a WebView background thread, not the UI thread; each only
         * forwards to a static helper.
         */
        @JavascriptInterface
        public void radarStart(String settings) { RadarService.start(MainActivity.this, settings); }

        @JavascriptInterface
        public void radarStop() { RadarService.send(MainActivity.this, RadarService.ACTION_STOP, null); }

        @JavascriptInterface
        public void radarSettings(String settings) {
            RadarService.send(MainActivity.this, RadarService.ACTION_SETTINGS, settings);
        }

        @JavascriptInterface
        public String radarState() { return RadarService.state(); }

        @JavascriptInterface
        public void setCameras(String json) {
            Cameras.save(MainActivity.this, json);
            // The list is saved first, so the reload the service performs reads the new list.
            RadarService.send(MainActivity.this, RadarService.ACTION_RELOAD, null);
        }

        @JavascriptInterface
        public void setReminders(String json) { Reminders.replace(MainActivity.this, json); }
    }
}
