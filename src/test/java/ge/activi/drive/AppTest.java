/*
 * Drives the app through Start the way a user would. After each launch the tests check the printed
 * log and what the Robolectric shadows of JobScheduler and AlarmManager hold.
 */
package ge.activi.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app, and its reminders, through the start command. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Start phone = new Start();

    @Before
    public void open() { phone.launch(); }

    @After
    public void close() { phone.quit(); }

    @Test
    public void theLauncherLoadsThePageAndSchedulesTheUpdateCheck() {
        // The launcher intent has no route, so the first line printed is the bare page address.
        assertEquals("page file:///android_asset/index.html", phone.log.get(0));
        List<JobInfo> jobs = phone.app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(UpdateJobService.class.getName(), jobs.get(0).getService().getClassName());
        // Six hours: 6 × 60 × 60,000 ms = 21,600,000 ms.
        assertEquals(6 * 60 * 60_000L, jobs.get(0).getIntervalMillis());
    }

    @Test
    public void remindersInTheFutureAreArmedShownAtTheirTimeAndOpenTheirRoute() throws Exception {
        long now = System.currentTimeMillis();
        // Three reminders: one a minute in the past, one a minute ahead with a body and a route,
        // and one ten minutes ahead.
        phone.does("page setReminders [{\"id\":\"old\",\"title\":\"ძველი\",\"at\":" + (now - 60_000) + "},"
                + "{\"id\":\"a\",\"title\":\"ტექდათვალიერება\",\"body\":\"ხვალ 10:00\",\"route\":\"#/car\",\"at\":" + (now + 60_000) + "},"
                + "{\"id\":\"b\",\"title\":\"დაზღვევა\",\"route\":\"#/ins\",\"at\":" + (now + 600_000) + "}]");
        AlarmManager alarms = phone.app.getSystemService(AlarmManager.class);
        // The past reminder gets no alarm, which leaves two.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Leaving the app and idling 70 s passes the one-minute reminder, and its auto-scheduled
        // alarm posts the notification.
        phone.does("home", "wait 70");
        assertEquals("notification reminders: ტექდათვალიერება | ხვალ 10:00", phone.last("notification "));
        phone.does("tap");
        assertEquals("page file:///android_asset/index.html#/car", phone.last("page "));
        // The empty list cancels the remaining alarm, so waiting past the ten-minute mark shows
        // nothing for it.
        phone.does("page setReminders []", "wait 600");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(phone.log.stream().noneMatch(l -> l.contains("დაზღვევა") && l.startsWith("notification")));
    }
}
