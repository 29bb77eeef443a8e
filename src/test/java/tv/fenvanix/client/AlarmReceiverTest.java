package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubsite.StandInSite;

/** New-episode notifications: the alarm MainActivity schedules, the /new/ scan down to the marker. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final SessionManager app = (SessionManager) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /** /new/ page 1, newest first (page 1 has stone-forest's "1 сезон 1 серия" at row 5 and far-shore at rows 0 and 6). */
    private List<Element> rows;

    @Before
    public void readNewPage() throws Exception {
        StandInSite.start();
        rows = Jsoup.connect("http://www.fenvanix.tv/new/").get().select("div.serials-list div.row");
    }

    private String name(int row) {
        return rows.get(row).selectFirst("div.name-ru").text();
    }

    private String label(int row) {
        return rows.get(row).selectFirst("div.left-part").text();
    }

    /** Stores row's name and label as the marker, fires intent and waits until the marker moves to the newest entry. */
    private List<String> check(int row, Intent fired) {
        nm.cancelAll();
        prefs.edit().putString("name", name(row)).putString("serie", label(row)).commit();
        new AlarmReceiver().onReceive(app, fired);
        Ui.await(() -> name(0).equals(prefs.getString("name", "")) && label(0).equals(prefs.getString("serie", "")));
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            posted.add(n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return posted;
    }

    private List<String> check(int row, int mode, boolean newSerials, String... chosen) {
        app.setNotify(mode);
        app.setNNS(newSerials);
        app.setNotSer(new ArrayList<>(Arrays.asList(chosen)));
        return check(row, new Intent(app, AlarmReceiver.class));
    }

    @Test
    public void alarmNotifiesNewEpisodeAndTapOpensIt() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Series stores the newest entry as the marker
        Ui.await(() -> name(0).equals(prefs.getString("name", "")) && label(0).equals(prefs.getString("serie", "")));
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        Intent fired = shadowOf(alarm).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // one entry newer than the marker, mode 0 (the default)
        assertEquals(Arrays.asList("channel_1: " + name(0) + " / " + label(0)), check(1, fired));
        shadowOf(app).clearNextStartedActivities();
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.fenvanix.tv" + rows.get(0).selectFirst("a[style]").attr("href"), open.getStringExtra("url"));
        assertEquals(name(0), open.getStringExtra("name"));
    }

    @Test
    public void modesMarkerAndNewSerialNotice() {
        String farShore = name(0), stoneForest = name(5);
        assertEquals("1 сезон 1 серия", label(5));
        assertEquals(farShore, name(6));
        // mode 0: every newer entry, chosen or not
        assertEquals(Arrays.asList("channel_1: " + farShore + " / " + label(0)), check(1, 0, false, stoneForest));
        // the marker is one row: a newer episode of the marker's serial is notified, the marker row is not
        assertEquals(Arrays.asList("channel_1: " + farShore + " / " + label(0)), check(6, 1, false, farShore));
        // mode 1: only the chosen serials, through all rows newer than the marker
        assertEquals(Arrays.asList("channel_1: " + stoneForest + " / " + label(5)), check(6, 1, false, stoneForest));
        // a new serial's first episode on channel_2 when new-serial notices are on, chosen or not
        assertEquals(Arrays.asList("channel_2: Вышел новый сериал! / " + stoneForest), check(6, 1, true));
        // mode 1 with no serials ever chosen: nothing is notified, and the marker still moves on
        app.setNNS(false);
        app.setNotSer(null);
        assertEquals(Arrays.asList(), check(6, new Intent(app, AlarmReceiver.class)));
    }
}
