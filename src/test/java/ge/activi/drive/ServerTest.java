/*
 * Starts a separate server process and checks what the radar's check-ins and the update job send
 * to it. The process is started once per class on a free port with the token T, and a daemon
 * thread collects its output lines into a queue. Tests then poll printed with a timeout for each
 * expected line. Tests that expect nothing listen on a fresh socket that must time out.
 */
package ge.activi.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check-in and the update check against the stand-in server, run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static Process server;
    private static int port;
    /**
     * Shared by every test in the class; lines a test does not consume remain for the next one.
     */
    private static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    private final Start phone = new Start();

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding to port 0 picks a free port; the socket is closed again so the server can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The java launcher runs the single source file directly; its errors are merged into its
        // output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Server.java",
                String.valueOf(port), "T").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks on the first line, which must announce the https address on that port.
        assertEquals("ready https://localhost:" + port, out.readLine());
        // Later lines are queued in the background for tests to poll.
        Thread reader = new Thread(() -> out.lines().forEach(printed::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() { server.destroy(); }

    @Before
    public void open() { phone.launch(); }

    @After
    public void close() { phone.quit(); }

    private String link(String api, String token) {
        // Nests the link's api and token in the radarStart settings; the values are pasted in
        // without escaping.
        return "page radarStart {\"link\":{\"api\":\"" + api + "\",\"token\":\"" + token + "\"}}";
    }

    @Test
    public void checkInsReachTheLinkedServerOnceAMinuteAndAtStop() throws Exception {
        phone.does(link("https://localhost:" + port, "T"), "fix 41.7 44.8 10 0", "fix 41.7001 44.8 10 0");
        // acc 5 is the accuracy Start gives every fix; speed 36 is 10 m/s in km/h.
        assertEquals("ping {\"consent\":{\"location\":true},\"radarOn\":true,"
                + "\"loc\":{\"lat\":41.7,\"lon\":44.8,\"acc\":5,\"speed\":36}}", printed.poll(20, TimeUnit.SECONDS));
        // A minute later, the next fix brings the second check-in.
        phone.does("wait 60", "fix 41.7002 44.8 10 0");
        assertTrue(printed.poll(20, TimeUnit.SECONDS).contains("\"lat\":41.7002"));
        phone.does("page radarStop");
        assertTrue(printed.poll(20, TimeUnit.SECONDS).contains("\"radarOn\":false"));
    }

    @Test
    public void aPlainHttpApiOrNoTokenSendsNothing() throws Exception {
        try (ServerSocket plain = new ServerSocket(0)) {
            plain.setSoTimeout(3000);
            // Two runs: one against plain http with a token, one against https with an empty
            // token.
            phone.does(link("http://localhost:" + plain.getLocalPort(), "T"), "fix 41.7 44.8 10 0", "page radarStop",
                    link("https://localhost:" + plain.getLocalPort(), ""), "fix 41.7 44.8 10 0", "page radarStop");
            // accept waits up to 3 s, so getting past it means something connected.
            plain.accept();
            fail("a check-in was sent");
        } catch (SocketTimeoutException expected) {
            // The timeout means the test passed; the real server must also have printed nothing.
            assertTrue(printed.isEmpty());
        }
    }

    @Test
    public void aNewerVersionIsToldOnceAndOpensTheSettings() throws Exception {
        System.setProperty(Updater.URL_PROPERTY, "https://localhost:" + port + "/update.json");
        phone.does("home", "job");
        assertTrue(phone.last("notification ").startsWith("notification updates: Activi Drive — ახალი ვერსია 2.0 | "));
        // A second job run posts nothing new, and tapping the first notification opens the
        // settings route.
        phone.does("job", "tap");
        assertEquals(1, phone.log.stream().filter(l -> l.startsWith("notification updates:")).count());
        assertEquals("page file:///android_asset/index.html#/settings", phone.last("page "));
        // A versionCode equal to this build's is not newer.
        assertFalse(Updater.isNewer(new JSONObject("{\"versionCode\":1}")));
    }

    @Test
    public void anUnreachableUpdateServerPostsNothing() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes at the end of the block, so nothing is listening on that port when
            // the job runs.
            System.setProperty(Updater.URL_PROPERTY, "https://localhost:" + closed.getLocalPort() + "/update.json");
        }
        phone.does("job");
        assertNull(phone.last("notification "));
    }
}
