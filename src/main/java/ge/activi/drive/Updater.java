/*
 * Fetches the update manifest over HTTP from the address in a system property and compares its
 * versionCode with this build's. The connection is closed whatever happens, and every failure
 * reaches the caller as an exception.
 */
package ge.activi.drive;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the update manifest {versionCode, versionName, notes}. */
final class Updater {
    /** This build's versionCode: the one in AndroidManifest.xml, changed with it. */
    static final int VERSION_CODE = 1;
    /** The setting that holds the update manifest's address. */
    static final String URL_PROPERTY = "update.url";

    private Updater() { }

    /** Throws when the address is unset, the server can't be reached or the answer isn't JSON. */
    static JSONObject fetchManifest() throws IOException, JSONException {
        String url = System.getProperty(URL_PROPERTY);
        // There is no default address, so an unset property fails the check instead of going to
        // some other server.
        if (url == null) throw new IOException(URL_PROPERTY + " is not set");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000); c.setReadTimeout(10000);
            // Any status other than 200 counts as a failure, and no body is read.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }

    /**
     * A missing or non-numeric versionCode reads as 0, so it is never newer; 2 > 1 is newer, 1 is
     * not.
     */
    static boolean isNewer(JSONObject m) { return m.optInt("versionCode") > VERSION_CODE; }
}
