/*
 * Tests the radar end to end through Start. Page calls start, stop and set up RadarService, and
 * simulated GPS fixes move the phone. Each test then reads the log for the state sent to the page,
 * the notifications, and the tone, speech and vibration. from slices the log at a script line's
 * echo, so assertions see only what that line and later ones caused.
 */
package ge.activi.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The radar's jobs, from the page's calls and the phone's GPS, through the start command. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * One camera at 41.7, 44.8 with limit 60; with no dir it watches every direction.
     */
    static final String CAMERA = "page setCameras [{\"id\":\"a\",\"lat\":41.7,\"lon\":44.8,\"type\":1,\"max\":60}]";
    /** Northward at 72 km/h to the camera and past it. */
    static final String[] DRIVE = {"fix 41.6960 44.8 20 0", "fix 41.6975 44.8 20 0", "fix 41.6985 44.8 20 0",
            "fix 41.6988 44.8 20 0", "fix 41.6991 44.8 20 0", "fix 41.6994 44.8 20 0", "fix 41.6997 44.8 20 0",
            "fix 41.7010 44.8 15 0"};

    private final Start phone = new Start();

    @Before
    public void open() { phone.launch(); }

    @After
    public void close() { phone.quit(); }

    private List<String> from(String line) {
        // indexOf finds the first echo of the line, so a line sent twice in one test slices from
        // its first use.
        return phone.log.subList(phone.log.indexOf(line), phone.log.size());
    }

    @Test
    public void driveWarnsEntersOverAndExitsWithToneVoiceVibrationAndHeadsUp() throws Exception {
        phone.does(CAMERA, "page radarStart {}");
        assertTrue(phone.last("state ").contains("\"on\":true"));
        assertEquals("notification radar: რადარი ჩართულია | ველოდები GPS-ს…", phone.last("notification radar:"));
        phone.does("home");
        phone.does(DRIVE);
        // At 41.6975 the camera is about 278 m ahead, inside the normal warning range. get(1) is
        // the first line after the echo: the state sent to the page.
        List<String> warn = from("> fix 41.6975 44.8 20 0");
        assertTrue(warn.get(1), warn.get(1).contains("\"ev\":\"warn\""));
        // 20 m/s reads as 72 km/h, and the distance appears as 300 m in the ongoing notification,
        // the heads-up alert and the speech.
        assertTrue(warn.contains("notification radar: 72 კმ/სთ | სიჩქარის კამერა 300 მ · ლიმიტი 60"));
        assertTrue(warn.contains("notification radar_alert: სიჩქარის კამერა · 300 მ | ლიმიტი 60 კმ/სთ"));
        assertTrue(warn.contains("speak სიჩქარის კამერა 300 მეტრში, ლიმიტი 60"));
        assertTrue(warn.contains("vibrate [0, 200]"));
        // At 41.6985 the camera is about 167 m ahead, where the zone message is spoken.
        assertTrue(from("> fix 41.6985 44.8 20 0").contains("speak კამერის ზონა. შეანელე, ლიმიტი 60"));
        // At 41.6997, 33 m out at 72 km/h against a limit of 60, the over alert brings the
        // three-pulse vibration.
        List<String> over = from("> fix 41.6997 44.8 20 0");
        assertTrue(over.contains("notification radar_alert: შეანელე! 72 კმ/სთ | ლიმიტი 60 კმ/სთ · სიჩქარის კამერა"));
        assertTrue(over.contains("vibrate [0, 500, 150, 500, 150, 500]"));
        // 41.7010 is 111 m past the camera: the exit event gives a tone but no speech or
        // vibration.
        List<String> exit = from("> fix 41.7010 44.8 15 0");
        assertTrue(exit.get(1).contains("\"ev\":\"exit\""));
        assertTrue(exit.stream().anyMatch(l -> l.startsWith("tone ")));
        assertFalse(exit.stream().anyMatch(l -> l.startsWith("speak ") || l.startsWith("vibrate ")));
    }

    @Test
    public void settingsChangedWhileRunningSilenceAlertsWidenWarningAndStayForNextStart() throws Exception {
        // Settings changed while running are kept. The second radarStart passes no settings, yet
        // it still warns at 444 m, with every alert switched off.
        phone.does(CAMERA, "page radarStart {}",
                "page radarSettings {\"dist\":\"far\",\"sound\":false,\"voice\":false,\"vibrate\":false}",
                "page radarStop", "page radarStart", "fix 41.6960 44.8 20 0");
        // 445 m away: beyond the normal 300 m warning, within the far one.
        assertTrue(phone.last("state ").contains("\"ev\":\"warn\""));
        // No tone, speech or vibration was printed at any point, not even during the first run.
        assertFalse(phone.log.stream().anyMatch(l -> l.matches("(tone|speak|vibrate) .*")));
    }

    @Test
    public void aCameraListHandedOverReloadsTheRunningRadar() throws Exception {
        phone.does(CAMERA, "page radarStart {}");
        assertTrue(phone.last("state ").contains("\"cams\":1"));
        phone.does("page setCameras [{\"id\":\"a\",\"lat\":41.7,\"lon\":44.8},{\"id\":\"b\",\"lat\":41.8,\"lon\":44.8}]");
        assertTrue(phone.last("state ").contains("\"cams\":2"));
        // An entry without id fails the whole parse, which leaves zero cameras.
        phone.does("page setCameras [{\"lat\":41.7}]");
        assertTrue(phone.last("state ").contains("\"cams\":0"));
    }

    @Test
    public void withoutLocationPermissionTheRadarDoesNotStart() throws Exception {
        // Only fine location is denied; coarse stays granted.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.does("page radarStart {}");
        assertTrue(phone.log.contains("state {\"on\":false,\"error\":\"permission\"}"));
        // No RadarService is left running.
        assertNull(phone.radar);
    }

    @Test
    public void stopFromThePageOrTheNotificationEndsTheRadar() throws Exception {
        phone.does("page radarStart {}", "page radarState");
        assertTrue(phone.last("= ").contains("\"on\":true"));
        phone.does("page radarStop");
        assertEquals("state {\"on\":false}", phone.last("state "));
        // Stopping also removes the ongoing notification.
        assertEquals(0, shadowOf(phone.app.getSystemService(NotificationManager.class)).size());
        // tap with a title presses the notification's action button of that title, which ends the
        // radar too.
        phone.does("page radarStart {}", "tap გამორთვა", "page radarState");
        assertEquals("= {\"on\":false}", phone.last("= "));
        assertNull(phone.radar);
    }

    @Test
    public void halfAnHourWithoutMovingStopsTheRadar() throws Exception {
        // 1801 s is just over 30 minutes without moving, and the next fix brings the stop and the
        // alert.
        phone.does("page radarStart {}", "fix 41.7 44.8 0 0", "wait 1801", "fix 41.7 44.8 0 0");
        assertTrue(phone.log.contains("notification radar_alert: რადარი გამოირთო | 30 წუთი არ გიმოძრავია. ჩართე თავიდან, როცა გზას დაადგები."));
        assertEquals("state {\"on\":false}", phone.last("state "));
    }

    @Test
    public void gpsSwitchedOffAndOnIsShown() throws Exception {
        phone.does("page radarStart {}", "wait 3", "gps off");
        assertTrue(phone.last("state ").contains("\"gps\":\"off\""));
        assertEquals("notification radar: რადარი ჩართულია | GPS გამორთულია — ჩართე მდებარეობა",
                phone.last("notification radar:"));
        phone.does("gps on");
        // Once the provider is back on, the state waits for a fix again.
        assertTrue(phone.last("state ").contains("\"gps\":\"wait\""));
    }
}
