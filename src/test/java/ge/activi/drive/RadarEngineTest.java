/*
 * Feeds RadarEngine.update fixes of latitude, longitude, time in ms, GPS speed in m/s and GPS
 * bearing, with -1 for none. It then checks the speed, heading, chosen camera, distance and event
 * that come back. Each test gets a fresh engine, so smoothing and the memory of passed cameras
 * start empty.
 */
package ge.activi.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

/** RadarEngine's rules, on coordinates near 41.7 N 44.8 E (0.001° of latitude is 111 m). */
public class RadarEngineTest {
    private final RadarEngine engine = new RadarEngine();
    /**
     * 0.003° north of the start at 41.7, about 333 m away: a speed camera with limit 60 that
     * watches every direction.
     */
    private final RadarEngine.Cam north = new RadarEngine.Cam("n", 41.703, 44.8, RadarEngine.T_SPEED, 60, -1);

    @Test
    public void speedComesFromCoordinatesWhenGpsHasNoneOrReadsStillWhileMoving() {
        engine.update(41.700, 44.8, 0, -1, -1);
        // 111 m in 5 s is 22.2 m/s, smoothed with the 0 before: 13.3 m/s.
        assertEquals(48.0, engine.update(41.701, 44.8, 5000, -1, -1).speedKmh, 0.5);
        // GPS reading 0.2 m/s while the coordinates move 22 m/s is not trusted.
        assertEquals(67.2, engine.update(41.702, 44.8, 10000, 0.2f, -1).speedKmh, 0.5);
        // A GPS speed of 10 m/s that fits the movement is taken as it is: exactly 36 km/h, with no
        // smoothing.
        assertEquals(36.0, engine.update(41.703, 44.8, 15000, 10, -1).speedKmh, 0.01);
        // A gap of 15 s or more counts as standing still.
        assertEquals(0, engine.update(41.704, 44.8, 30000, -1, -1).speedKmh, 0.01);
        // Fixes 0.3 s apart: the speed comes from the last fix at least 0.5 s back, 22 m in 0.6 s.
        assertEquals(0, engine.update(41.7041, 44.8, 30300, -1, -1).speedKmh, 0.01);
        // 0.0002° is 22.2 m in 0.6 s, or 37 m/s. The expected values fit a weight of 0.6 on each
        // new reading: 0.6 × 37 = 22.2 m/s = 80 km/h here; 0.6 × 22.2 = 13.3 m/s = 48 km/h above;
        // and 0.6 × 22.2 + 0.4 × 13.3 = 18.7 m/s = 67.2 km/h.
        assertEquals(80.1, engine.update(41.7042, 44.8, 30600, -1, -1).speedKmh, 0.5);
    }

    @Test
    public void headingComesFromGpsWhenMovingElseFromMoreThan12MetresOfTravel() {
        engine.update(41.7, 44.8, 0, 0, -1);
        // 0.00005° is about 5.6 m with GPS speed 0, too short a move to give a heading.
        assertEquals(-1f, engine.update(41.70005, 44.8, 1000, 0, -1).heading, 0);
        // From the first fix the travel is now 0.0002°, about 22 m north, which is over 12 m, so
        // the heading is 0.
        assertEquals(0f, engine.update(41.7002, 44.8, 2000, 0, -1).heading, 1);
        // With GPS speed 10, the GPS bearing 270 is used as it is.
        assertEquals(270f, engine.update(41.7002, 44.8, 3000, 10, 270).heading, 0);
    }

    @Test
    public void onlyCamerasAheadAndWatchingThisWayAreChosen() {
        RadarEngine.Cam behind = new RadarEngine.Cam("b", 41.699, 44.8, RadarEngine.T_SPEED, 60, -1);
        RadarEngine.Cam facingAway = new RadarEngine.Cam("f", 41.702, 44.8, RadarEngine.T_SPEED, 60, 180);
        // The cameras lie 111 m south, 222 m north and 333 m north of the start.
        engine.setCameras(List.of(behind, facingAway, north));
        // No heading yet: only cameras within 400 m, the nearest first.
        assertSame(behind, engine.update(41.7, 44.8, 0, 0, -1).next);
        // With heading 0, behind is south and facingAway watches direction 180, so north, at 333.6
        // m, is the choice.
        RadarEngine.Result r = engine.update(41.7, 44.8, 1000, 20, 0);
        assertSame(north, r.next);
        assertEquals(333.6, r.dist, 1);
        engine.setCameras(List.of(behind));
        // The only camera left is south of a northward heading, so nothing is chosen.
        assertNull(engine.update(41.7001, 44.8, 2000, 20, 0).next);
    }

    @Test
    public void aPassedCameraIsNotChosenAgainFor90Seconds() {
        engine.setCameras(List.of(north));
        int zone = 0, exit = 0;
        for (int i = 0; i <= 6; i++) {
            // Moves 111 m north each second at 20 m/s; it reaches the camera at i = 3 and is past
            // it from i = 4.
            RadarEngine.Result r = engine.update(41.7 + i * 0.001, 44.8, i * 1000, 20, 0);
            if (r.event == RadarEngine.EV_ZONE) zone++;
            if (r.event == RadarEngine.EV_EXIT) exit++;
        }
        assertEquals(1, zone);
        assertEquals(1, exit);
        // Turned back toward it: ahead again, but passed.
        assertNull(engine.update(41.705, 44.8, 8000, 20, 180).next);
        // 100 s is more than 90 s after the pass, so the camera counts again.
        assertSame(north, engine.update(41.705, 44.8, 100000, 20, 180).next);
    }

    @Test
    public void overTheLimitRepeatsEveryFourSecondsAndNeverReplacesAWarning() {
        engine.setCameras(List.of(north));
        // 0.0025° short of the camera, about 278 m, at 25 m/s (90 km/h): a warning.
        assertEquals(RadarEngine.EV_WARN, engine.update(41.7005, 44.8, 0, 25, 0).event);
        int[] events = new int[6];
        // Fixes from 41.7013 to 41.7017, about 189 to 144 m away, a second apart, still at 90
        // km/h.
        for (int i = 1; i <= 5; i++) events[i] = engine.update(41.7012 + i * 0.0001, 44.8, i * 1000, 25, 0).event;
        assertEquals(RadarEngine.EV_ZONE, events[1]);
        assertEquals(RadarEngine.EV_NONE, events[4]);
        // Over the limit from 1 s on, but that fix reports ZONE; 4 s gives nothing and the first
        // OVER comes at 5 s. Below, 17.9 m/s is 64.4 km/h, under 60 + 5.
        assertEquals(RadarEngine.EV_OVER, events[5]);
        // Within the tolerance of 5 km/h: not over.
        assertEquals(false, engine.update(41.7018, 44.8, 10000, 17.9f, 0).over);
    }
}
