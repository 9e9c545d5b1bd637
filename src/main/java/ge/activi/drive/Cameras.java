/*
 * Keeps the camera list as raw JSON text in private shared preferences and turns it back into
 * RadarEngine.Cam objects. save stores the text unchecked, so a bad list only shows up when load
 * parses it.
 */
package ge.activi.drive;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera list that the page handed over last.
 * JSON: [{id,lat,lon,type,max(km/h, 0 = none),dir(degrees, -1 = every direction)}]
 */
final class Cameras {
    private static final String PREFS = "cameras";

    private Cameras() { }

    /** Stores the list as given; a running radar takes it on ACTION_RELOAD. */
    static void save(Context ctx, String json) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", json).apply();
    }

    /** No list yet, or one that doesn't parse, gives an empty list. */
    static List<RadarEngine.Cam> load(Context ctx) {
        List<RadarEngine.Cam> cams = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.getJSONObject(i);
                // id, lat and lon must be present or getString and getDouble throw; type, max and
                // dir fall back to T_OTHER, 0 and -1.
                cams.add(new RadarEngine.Cam(c.getString("id"), c.getDouble("lat"), c.getDouble("lon"),
                        c.optInt("type", RadarEngine.T_OTHER), c.optInt("max", 0),
                        (float) c.optDouble("dir", -1)));
            }
        } catch (Exception e) {
            // One bad entry empties the whole list instead of dropping just that camera, so
            // [{"lat":41.7}] loads as zero cameras.
            cams.clear();
        }
        return cams;
    }
}
