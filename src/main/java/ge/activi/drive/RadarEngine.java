package ge.activi.drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * კამერა-ლოგიკის ბირთვი: იღებს პოზიციების ნაკადს და ადგენს —
 * წინ მდებარე კამერა, მანძილი, სიჩქარე, გადაჭარბება, ზონაში შესვლა/გასვლა.
 * SDK-ზე დამოუკიდებელია.
 *
 *  - სიჩქარე კოორდინატებიდანაც იზომება, როცა GPS-ის მნიშვნელობა არასანდოა.
 *  - კამერები ინახება spatial grid-ში (0.02°), ძიება მხოლოდ მეზობელ უჯრებში.
 *  - გავლილი კამერები დროებით ინახება, რომ ხელახლა არ შეირჩეს.
 */
final class RadarEngine {

    static final int EV_NONE = 0;
    /** კამერასთან მიახლოება, ზონამდე (ადრეული გაფრთხილება) */
    static final int EV_WARN = 1;
    /** ზონაში შემოვიდა */
    static final int EV_ZONE = 2;
    /** ლიმიტი გადაჭარბებულია */
    static final int EV_OVER = 3;
    /** ზონა დატოვა */
    static final int EV_EXIT = 4;

    /** კამერის ტიპები */
    static final int T_SPEED = 1;
    static final int T_REDLIGHT = 2;
    static final int T_AVG = 3;
    static final int T_LANE = 4;
    static final int T_POLICE = 5;
    static final int T_OTHER = 9;

    private static final double CELL = 0.02;   // ~2.2კმ
    private static final long PASSED_MS = 90000L;

    static final class Cam {
        final String id;
        final double lat, lon;
        final int type, max;
        final float dir;
        Cam(String id, double lat, double lon, int type, int max, float dir) {
            this.id = id; this.lat = lat; this.lon = lon;
            this.type = type; this.max = max; this.dir = dir;
        }
    }

    static final class Result {
        double speedKmh;
        float heading = -1f;
        boolean moving;
        Cam next;              // შემდეგი კამერა წინ
        double dist = -1;      // მანძილი კამერამდე (მ), -1 თუ კამერა არ არის
        boolean zone;          // მომხმარებელი კამერის ზონაშია
        boolean over;          // სიჩქარე აჭარბებს კამერის ლიმიტს (+ დაშვება)
        int event = EV_NONE;
        Cam eventCam;
    }

    volatile float distFactor = 1.0f;
    volatile int tolerance = 5;
    /** კამერის ძიების მაქს. რადიუსი (მ) */
    static final double SEARCH_M = 1500;
    static final double ZONE_M = 200;

    private final HashMap<Long, ArrayList<Cam>> grid = new HashMap<>();
    private int count;

    // ფილტრის/ისტორიის მდგომარეობა
    private double prevLat, prevLon;
    private long prevT;
    private boolean hasPrev;
    private double speed;
    private float heading = -1f;
    private double anchorLat, anchorLon;
    private boolean hasAnchor;

    // გავლილი კამერები და მიმდინარე მიზანი
    private final HashMap<String, Long> passed = new HashMap<>();
    private Cam target;
    private boolean inZone;
    private boolean warned;
    private long lastOverAt;
    private double targetDist = 1e9;

    synchronized void setCameras(List<Cam> cams) {
        grid.clear();
        for (Cam c : cams) {
            grid.computeIfAbsent(key(cell(c.lat), cell(c.lon)),
                    k -> new ArrayList<Cam>()).add(c);
        }
        count = cams.size();
        // Passed history and speed/heading state survive a camera reload.
        target = null; inZone = false; warned = false;
    }

    synchronized int count() { return count; }

    private static long cell(double v) { return (long) Math.floor(v / CELL); }

    /**
     * მთავარი გამოძახება ყოველი ნაბიჯისთვის.
     * @param gpsSpeed GPS-ის სიჩქარე (მ/წმ) ან უარყოფითი, თუ მიუწვდომელია
     * @param gpsBearing GPS-ის მიმართულება ან უარყოფითი
     */
    synchronized Result update(double lat, double lon, long t, float gpsSpeed, float gpsBearing) {
        Result r = new Result();

        // 1) გამოანგარიშებული სიჩქარე (მ/წმ)
        double calc = -1;
        if (hasPrev) {
            double dt = (t - prevT) / 1000.0;
            // Fixes under 0.5 s apart are too close for a stable distance-over-time value, so no
            // speed is computed from them; the earlier fix is kept until 0.5 s have passed.
            if (dt >= 0.5 && dt < 15) {
                calc = dist(prevLat, prevLon, lat, lon) / dt;  // მ/წმ
            } else if (dt >= 15) {
                calc = 0; // დიდი ხნის გაწყვეტა = გაჩერებული
            }
        }

        // ფილტრი: GPS-ის თითქმის ნულოვან სიჩქარეს არ ვენდობით, როცა
        // კოორდინატები მოძრაობას აჩვენებს; მაშინ ვიყენებთ გამოთვლილს.
        double useMps;
        // GPS speed is used when present, unless it reads under 0.5 m/s while the coordinates
        // imply more than 3 m/s.
        boolean hasGps = gpsSpeed >= 0 && !(gpsSpeed < 0.5f && calc > 3);
        if (hasGps) {
            useMps = gpsSpeed;
        } else if (calc >= 0) {
            // Computed speed is smoothed with the previous value, e.g. 10 m/s computed and 20 m/s
            // before gives 14 m/s. A zero after a long gap is taken as is.
            useMps = (calc == 0) ? 0 : calc * 0.6 + speed * 0.4;
        } else {
            useMps = -1;
        }
        // With no usable source the previous speed is kept.
        if (useMps < 0) useMps = speed;
        speed = useMps;
        if (!hasPrev || calc >= 0 || t < prevT) { prevLat = lat; prevLon = lon; prevT = t; hasPrev = true; }

        // 2) მიმართულება: GPS-იდან, თუ საკმარისი სიჩქარეა; სხვაგვარად 12მ-ზე მეტი გადაადგილებიდან
        if (hasGps && gpsBearing >= 0 && speed > 2.0) {
            heading = gpsBearing;
            anchorLat = lat; anchorLon = lon; hasAnchor = true;
        } else if (!hasAnchor) {
            anchorLat = lat; anchorLon = lon; hasAnchor = true;
        } else {
            double moved = dist(anchorLat, anchorLon, lat, lon);
            // Needs 12 m of movement so that GPS jitter does not swing the heading.
            if (moved > 12) {
                heading = (float) bearing(anchorLat, anchorLon, lat, lon);
                anchorLat = lat; anchorLon = lon;
            }
        }

        r.speedKmh = speed * 3.6;
        r.heading = heading;
        r.moving = speed > 2.8; // ~10 კმ/სთ

        // 3) ისტორიის გაწმენდა
        Iterator<Map.Entry<String, Long>> it = passed.entrySet().iterator();
        while (it.hasNext()) if (t - it.next().getValue() > PASSED_MS) it.remove();

        // 4) ძიება გრიდში
        long lx = cell(lat), ly = cell(lon);
        Cam best = null;
        double bestD = 1e9;
        // A 3x3 block of 0.02° cells spans about 2.2 km of latitude either side, which covers the
        // 1500 m search radius.
        for (long gx = lx - 1; gx <= lx + 1; gx++)
            for (long gy = ly - 1; gy <= ly + 1; gy++) {
                ArrayList<Cam> lst = grid.get(key(gx, gy));
                if (lst == null) continue;
                for (Cam c : lst) {
                    if (passed.containsKey(c.id)) continue;
                    double d = dist(lat, lon, c.lat, c.lon);
                    // Strict comparison keeps the first camera found when distances tie.
                    if (d > SEARCH_M || d >= bestD) continue;
                    if (!ahead(c, d, lat, lon)) continue;
                    bestD = d; best = c;
                }
            }

        // 5) target-ის გამოცვლა ან გაქრობა
        if (target != null && best != target) {
            // target-ი გასცდა ან ახლოს იყო — ითვლება გავლილად
            double td = dist(lat, lon, target.lat, target.lon);
            boolean beyond = td > SEARCH_M || !ahead(target, td, lat, lon);
            // A target is marked passed only if the zone was entered or it came within 80 m.
            // Otherwise it is just dropped and can be chosen again.
            if (beyond && (inZone || (targetDist < 80))) {
                passed.put(target.id, t);
                if (inZone) { r.event = EV_EXIT; r.eventCam = target; }
            }
            target = null; inZone = false; warned = false; targetDist = 1e9;
        }

        // 6) საძიებელი თუ ახალი target
        if (best != null) {
            target = best;
            targetDist = bestD;
            r.next = best; r.dist = bestD;

            // გაფრთხილება: zone-მდე (ადრე)
            double warnDist = Math.max(250, Math.min(700, speed * 15)) * distFactor;
            if (r.moving && !warned && bestD <= warnDist) {
                warned = true;
                r.event = EV_WARN; r.eventCam = best;
            }
            // ზონა
            boolean zoneNow = r.moving && bestD <= ZONE_M * Math.max(1.0f, distFactor);
            if (r.moving && !inZone && zoneNow) {
                inZone = true; warned = true;
                r.event = EV_ZONE; r.eventCam = best;
            }
            r.zone = inZone;

            // Over-limit is judged only once a warning or zone entry has happened. A limit of 0 or
            // less disables it.
            boolean over = best.max > 0 && (warned || inZone)
                    && r.speedKmh > best.max + tolerance;
            r.over = over;
            // The over-limit event repeats at most every 4 s and never replaces a WARN, ZONE or
            // EXIT event from the same step.
            if (over && t - lastOverAt > 4000) {
                lastOverAt = t;
                if (r.event == EV_NONE) { r.event = EV_OVER; r.eventCam = best; }
            }
        }
        return r;
    }

    private boolean ahead(Cam c, double d, double lat, double lon) {
        // With no known heading, only cameras within 400 m count as ahead.
        if (heading < 0) return d < 400; // მიმართულება უცნობი — მცირე რადიუსი
        // A negative camera direction means it applies in every direction.
        if (c.dir >= 0 && angleDiff(heading, c.dir) > 70) return false;
        if (d <= 35) return true;          // ძალიან ახლო — თანხვდენა მთავარია
        double b = bearing(lat, lon, c.lat, c.lon);
        return angleDiff(heading, b) <= 40;
    }

    // ---------- გეო-მათემატიკა ----------
    static double dist(double la1, double lo1, double la2, double lo2) {
        double R = 6371000;
        double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2);
        double dp = p2 - p1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // Clamping to 1 keeps asin in its domain despite rounding.
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double bearing(double la1, double lo1, double la2, double lo2) {
        double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2);
        double dl = Math.toRadians(lo2 - lo1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double b = Math.toDegrees(Math.atan2(y, x));
        // Maps atan2's range to 0–360.
        return (b + 360) % 360;
    }

    static double angleDiff(double a, double b) {
        double d = Math.abs(a - b) % 360;
        // Smallest angle between headings, e.g. 350 and 10 give 20.
        return d > 180 ? 360 - d : d;
    }

    /**
     * x fills the high 32 bits and the masked y the low 32, so different cell pairs give different
     * keys.
     */
    private static long key(long x, long y) { return (x << 32) ^ (y & 0xffffffffL); }
}
