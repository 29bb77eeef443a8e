/*
 * Drives MainActivity under Robolectric the way the launcher reaches it: open() sets up a
 * logged-in or guest session, runs LoginActivity, and replays the intent it starts. The tests then
 * switch bottom sections through section(), which waits until the fragment container holds the
 * requested fragment type. The SessionManager singleton carries login state, cookies and the
 * chosen serial from one activity to the next. end(), tap() and pulls() act as a user who scrolls,
 * taps or pulls to refresh on a section's RecyclerView. offline(), withoutNetwork() and dialog()
 * fake a lost connection, and the search tests reuse open(), offline() and dialog(). Several tests
 * compare the screen with pages fetched directly through Jsoup using the session's cookies.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubsite.StandInSite;

/** The main screen as the launcher opens it with a saved state, and its five sections. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Logged in as alisa (state 1) or a guest (state 2); the launcher then hands on to MainActivity. */
    static MainActivity open(int state) throws Exception {
        // State 1 goes through the real login flow with the test account's credentials. Any other
        // value starts StandInSite and passes the value straight to setLogged, with no
        // credentials.
        if (state == 1) {
            Ui.logIn("alisa@example.org", "harbor-17");
        } else {
            StandInSite.start();
            SessionManager.getInstance().setLogged(state);
        }
        // LoginActivity is built only to see what it launches. The intent it starts must target
        // MainActivity, and that same intent, extras included, builds the main screen.
        Intent next = shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * The cast below is unchecked for the compiler, but it follows a wait that has already found
     * an instance of type in the container.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T section(MainActivity a, int item, Class<T> type) {
        // Item 0 keeps the section the screen opened on, so the first section needs no selection.
        // Any other value is a bottom navigation menu id.
        if (item != 0) a.bnb.setSelectedItemId(item);
        Ui.await(() -> type.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.bnb_cont)));
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.bnb_cont);
    }

    /** Scrolls to the last row, as a user reaching the list's end, and waits until the load has ended with that count. */
    private static void end(RecyclerView list, List<?> rows, int expected) {
        // This is a one-element array so that the anonymous observer can set the flag, because
        // captured locals must be effectively final.
        boolean[] shown = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        });
        // With a first page of 30 rows, this targets position 29.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Both conditions are needed. The row count alone may match before the adapter announces
        // the change, and an announcement alone may be the clear of a pull.
        Ui.await(() -> shown[0] && rows.size() == expected);
    }

    /** Taps the row at the position and gives the activity it started. */
    private static Intent tap(MainActivity a, RecyclerView list, int position) {
        Ui.row(list, position).performClick();
        // This returns null when the click started nothing, and pulls() relies on that.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String opened(Intent i) {
        // The short name is relative to the package, which is why comparisons use a leading dot,
        // as in ".SerialActivity".
        return i.getComponent().getShortClassName();
    }

    /** A tap on the second row opens SerialActivity with that serial's address. */
    private static void opensSerial(MainActivity a, RecyclerView list, String scheme) {
        assertEquals(".SerialActivity", opened(tap(a, list, 1)));
        // The chosen address is read back from SessionManager, not from the intent. Schedule rows
        // give https, while bookmark and all-serials rows give http.
        assertTrue(SessionManager.getInstance().getURLSerial().matches(scheme + "://www\\.fenvanix\\.tv/series/[a-z-]+"));
    }

    /** Takes the device offline and starts the screen. */
    static <T extends Activity> ActivityController<T> offline(Class<T> screen, Intent intent) {
        // A null active network makes ConnectivityManager report no connection. Requests
        // themselves are not blocked by this.
        shadowOf((ConnectivityManager) SessionManager.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // setup() runs create, start and resume, so a dialog shown during startup already exists
        // when this returns.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the steps while the network is down after the online check: every request fails. */
    static void withoutNetwork(Runnable steps) {
        // The default selector is restored in finally, so later tests in the same JVM get their
        // network back even if the steps throw.
        ProxySelector net = ProxySelector.getDefault();
        // An unresolved proxy in the reserved .invalid domain, used for every URI, makes each
        // connection that asks ProxySelector fail. ConnectivityManager still reports a network.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("offline.invalid", 80)));
        try {
            steps.run();
        } finally {
            ProxySelector.setDefault(net);
        }
    }

    /** The offline dialog that the screen shows. */
    static AlertDialog dialog() {
        // This takes the latest dialog, so it must run after the offline dialog appears and before
        // any other dialog opens.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Отсутствует подключение к интернету!", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The dialog cannot be cancelled, so it can be closed only through the buttons the tests
        // press.
        assertFalse(shadowOf(d).isCancelable());
        return d;
    }

    /** The bottom sections, + shown, - hidden. */
    private static String tabs(MainActivity a) {
        StringBuilder b = new StringBuilder();
        // The five items are read in menu order. For example, "++--+" means the third and fourth
        // items are hidden.
        for (int i = 0; i < 5; i++) b.append(a.bnb.getMenu().getItem(i).isVisible() ? '+' : '-');
        return b.toString();
    }

    @Test
    public void loggedInMainScreen() throws Exception {
        MainActivity a = open(1);
        assertEquals("+++++", tabs(a));
        SessionManager sm = SessionManager.getInstance();
        // The nickname and session arrive asynchronously after login, so the test waits for both
        // before reading the view and the stored "nick".
        Ui.await(() -> "Alisa_K".equals(sm.getNick()) && !sm.getSession().isEmpty());
        assertEquals("Alisa_K", a.nicknameView.getText().toString());
        assertEquals("Alisa_K", sm.getSharedPreferences("prefs", 0).getString("nick", ""));
        // The home page is fetched outside the app with the app's cookies. It embeds the session
        // in a script assignment, which proves the stored cookies and session match.
        String home = Jsoup.connect("https://www.fenvanix.tv/").cookies(sm.getCookies()).get().html();
        assertTrue(home.contains("UserData.session = '" + sm.getSession() + "';"));
        // The next start shows the stored nickname in the logout item.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toolbar menu can be inflated after setup, so the test waits for the exit item before
        // reading its title.
        Ui.await(() -> again.toolbar.getMenu().findItem(R.id.menu_exit) != null);
        assertEquals("Выйти(Alisa_K)", again.toolbar.getMenu().findItem(R.id.menu_exit).getTitle().toString());

        // Opening the main screen leaves a repeating RTC_WAKEUP alarm every 60000 ms (one minute),
        // whose PendingIntent targets AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(60000, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void guestSeesThreeSections() throws Exception {
        // For a guest (state 2), the third and fourth items are hidden. Those are the schedule and
        // bookmark sections, which later tests open only while logged in.
        assertEquals("++--+", tabs(open(2)));
    }

    @Test
    public void menuStoreSettingsAndLogout() throws Exception {
        MainActivity a = open(1);
        // clickMenuItem returns true when the activity handled the item. The store item must then
        // start an ACTION_VIEW intent for the app's page.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_market));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=tv.fenvanix.client", store.getData().toString());
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        assertEquals(".NotifySettings", opened(shadowOf(a).getNextStartedActivity()));

        // Logout must start LoginActivity, finish this screen, reset the login flag to 0, empty
        // the "prefs" file and drop the "map" key from the default preferences.
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        assertEquals(".LoginActivity", opened(shadowOf(a).getNextStartedActivity()));
        assertTrue(a.isFinishing());
        SessionManager sm = SessionManager.getInstance();
        assertEquals(0, sm.getInLogin());
        assertTrue(sm.getSharedPreferences("prefs", 0).getAll().isEmpty());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(sm).contains("map"));
    }

    @Test
    public void guestLogoutAfterARestartClearsTheSession() {
        SessionManager sm = SessionManager.getInstance();
        // After setLogged(2), removeAll runs with no cookie stored, as in a fresh process. The
        // flag must still drop to 0 rather than stay at 2.
        sm.setLogged(2);
        // A new process: no cookie has been added or loaded yet.
        sm.removeAll();
        assertEquals(0, sm.getInLogin());
    }

    @Test
    public void offlineDialogRetriesAndCloses() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        // The intent is null here, as in a plain start with a logged-in user.
        ActivityController<MainActivity> c = offline(MainActivity.class, null);
        MainActivity a = c.get();
        AlertDialog d = dialog();
        // The stand-in site still answers offline: let the first load end before the retry recreates the screen.
        Series s = section(a, 0, Series.class);
        Ui.await(() -> s.check == 1);
        // The positive button retries. Because the device is still offline, a new dialog replaces
        // d, and this is detected by reference.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> ShadowDialog.getLatestDialog() != d);
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d2.isShowing());
        // The negative button closes the app. The controller then holds the recreated activity,
        // which must be finishing.
        d2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.await(() -> c.get() != a && c.get().isFinishing());
    }

    @Test
    public void failedProfileLoadIsTold() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        // Requests fail only after the online check has passed. The profile load therefore fails
        // and must be reported by a toast, not by the offline dialog.
        withoutNetwork(() -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            Ui.await(() -> ShadowToast.showedToast("Не удалось загрузить профиль!"));
        });
    }

    @Test
    public void newEpisodesPageRefreshAndOpen() throws Exception {
        MainActivity a = open(2);
        Series s = section(a, 0, Series.class);
        // A guest's first page of new episodes has 30 rows, and the newest row's name and episode
        // are saved in "prefs" as "name" and "serie".
        Ui.await(() -> s.check == 1 && s.la.getItemCount() == 30);
        SharedPreferences p = a.getSharedPreferences("prefs", 0);
        assertEquals(s.nameSerieA.get(0), p.getString("name", ""));
        assertEquals(s.serieA.get(0), p.getString("serie", ""));
        String first = s.url.get(0);
        // After one more page there are 50 rows, and 50 distinct addresses, so the second page
        // repeated nothing.
        end(s.list, s.serials, 50);
        assertEquals(50, new HashSet<>(s.url).size());
        Ui.pull(s.swipeContainer);
        // The pull brings the list back to one page of 30 with the same first address, so a
        // refresh replaces the rows instead of appending to them.
        Ui.await(() -> !s.swipeContainer.isRefreshing() && s.serials.size() == 30);
        assertEquals(first, s.url.get(0));

        Intent i = tap(a, s.list, 1);
        assertEquals(".SerieActivity", opened(i));
        // The episode text is built from the address. For example, season_3/episode_7 must give "3
        // сезон 7 серия".
        Matcher m = Pattern.compile("http://www\\.fenvanix\\.tv/series/[a-z-]+/season_(\\d+)/episode_(\\d+)").matcher(i.getStringExtra("url"));
        assertTrue(m.matches());
        assertEquals(m.group(1) + " сезон " + m.group(2) + " серия", i.getStringExtra("serie"));
        assertEquals(s.serials.get(1).name, i.getStringExtra("name"));
        assertEquals(s.serials.get(1).comments, i.getStringExtra("comments"));
    }

    @Test
    public void newsPageRefreshAndOpen() throws Exception {
        MainActivity a = open(2);
        News n = section(a, R.id.action_item2, News.class);
        // News starts at 24 rows, and reaching the end adds only 2 more, all with distinct
        // addresses.
        Ui.await(() -> n.check == 1 && n.RVadapter.getItemCount() == 24);
        end(n.rv, n.news, 26);
        assertEquals(26, new HashSet<>(n.aurl).size());
        Ui.pull(n.swipeContainer);
        Ui.await(() -> !n.swipeContainer.isRefreshing() && n.news.size() == 24);

        Intent i = tap(a, n.rv, 1);
        assertEquals(".NewsAbout", opened(i));
        Matcher m = Pattern.compile("http://www\\.fenvanix\\.tv/news/id(\\d+)").matcher(i.getStringExtra("url"));
        assertTrue(m.matches());
        // The numeric id in the article address, such as 326, names the folder of the picture
        // address passed as "tim".
        assertEquals("http://static.fenvanix.tv/News/" + m.group(1) + "/t.jpg", i.getStringExtra("tim"));
        assertEquals(n.news.get(1).cmnt, i.getStringExtra("comments"));
    }

    @Test
    public void scheduleRowsAndOpen() throws Exception {
        MainActivity a = open(1);
        DateActive d = section(a, R.id.action_item3, DateActive.class);
        Ui.await(() -> d.check == 1 && !d.swipeContainer.isRefreshing());
        // The schedule shows 35 rows for the logged-in user, and each poster address has a numeric
        // folder.
        assertEquals(35, d.DAadapter.getItemCount());
        for (DateCard c : d.dates) assertTrue(c.imageserial.matches("http://static\\.fenvanix\\.tv/Images/\\d+/Posters/image\\.jpg"));
        opensSerial(a, d.recycler, "https");
    }

    @Test
    public void bookmarksTenAtATimeAndOpen() throws Exception {
        MainActivity a = open(1);
        ProxySelector was = ProxySelector.getDefault();
        List<String> plain = SerieTest.plainHttp(was);
        BookMarkFragment b = section(a, R.id.action_item4, BookMarkFragment.class);
        Ui.await(() -> b.check == 1 && !b.swipeContainer.isRefreshing());
        // The saved default selector is put back once the first page has loaded, before the checks
        // on what was recorded.
        ProxySelector.setDefault(was);
        // The bookmarks request carries the session's cookies, so it goes over https only.
        assertFalse(plain.toString(), plain.contains("/series/"));
        assertEquals(10, b.lsadapter.getItemCount());
        // The rest of alisa's follows, as the site has them now (other tests may change them).
        int rest = Jsoup.connect("https://www.fenvanix.tv/series/").cookies(SessionManager.getInstance().getCookies())
                .data("act", "serial").data("type", "search").data("o", "10").data("s", "1").data("t", "99")
                .post().select("div.row div.name-ru").size();
        // rest must be positive so that the end() call below really waits for a second page,
        // fetched from offset 10.
        assertTrue(rest > 0);
        end(b.rec, b.aller, 10 + rest);
        // 10 + rest distinct names show that the page at offset 10 does not overlap the first ten.
        assertEquals(10 + rest, new HashSet<>(b.names).size());
        // Bookmark rows open http addresses, even though the bookmark list itself is fetched over
        // https.
        opensSerial(a, b.rec, "http");
        assertEquals(b.aller.get(1).nameserial, SessionManager.getInstance().getNameSerial());
    }

    @Test
    public void allSerialsTenAtATimeAndOpen() throws Exception {
        MainActivity a = open(2);
        AllSerials s = section(a, R.id.action_item5, AllSerials.class);
        Ui.await(() -> s.check == 1 && !s.swipeContainer.isRefreshing());
        assertEquals(10, s.lsadapter.getItemCount());
        // Two full pages of 10 then a last page of 3 give 20 and then 23 rows. The second end()
        // shows that a short page still loads.
        end(s.rec, s.aller, 20);
        end(s.rec, s.aller, 23);
        assertEquals(23, new HashSet<>(s.names).size());
        opensSerial(a, s.rec, "http");
        assertEquals(s.aller.get(1).nameserial, SessionManager.getInstance().getNameSerial());
    }

    /**
     * At the list's end (a next page starts loading where there are pages), two pulls in a row: a
     * fling and a tap on an old row bind and open nothing, the new rows reach the list only on the
     * main thread, the old loads' rows never land, and the first page comes back first.
     */
    private static void pulls(MainActivity a, SwipeRefreshLayout swipe, RecyclerView list, Supplier<AsyncTask<?, ?, ?>> task, Supplier<String> first, int count) throws Exception {
        RecyclerView.Adapter<?> rows = list.getAdapter();
        Ui.await(() -> rows.getItemCount() == count && !swipe.isRefreshing());
        String top = first.get();
        // The last row's view is taken before the pulls. Clicking it afterwards tests that a row
        // whose data was cleared opens nothing.
        View old = Ui.row(list, count - 1);
        // Earlier starts are cleared so that the null check below sees only what the stale click
        // started.
        shadowOf(a).clearNextStartedActivities();
        Ui.pull(swipe);
        Ui.pull(swipe);
        // A large upward scroll binds rows near the top, which would fail if stale data were still
        // bound.
        list.scrollBy(0, -5000);
        old.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // task.get() is read again so it returns the task of the second pull, and get() blocks
        // until that task's background work ends. Its result is still queued on the main looper.
        task.get().get();
        // At this point the clear from the pulls is visible, and nothing from the background
        // result has been applied yet.
        assertEquals(0, rows.getItemCount());
        Ui.await(() -> task.get().getStatus() == AsyncTask.Status.FINISHED);
        // Exactly count rows arrive, not a multiple of count.
        assertEquals(count, rows.getItemCount());
        // The first value matches what was shown before, so page one came back, not a next page.
        assertEquals(top, first.get());
    }

    @Test
    public void pullsWhileLoadingLandOnce() throws Exception {
        MainActivity a = open(1);
        Series s = section(a, 0, Series.class);
        // Each section is checked with its own first-page size: 30 new episodes, 24 news items, 35
        // schedule rows, 10 bookmarks and 10 catalogue serials.
        pulls(a, s.swipeContainer, s.list, () -> s.task, () -> s.url.get(0), 30);
        News n = section(a, R.id.action_item2, News.class);
        pulls(a, n.swipeContainer, n.rv, () -> n.task, () -> n.aurl.get(0), 24);
        DateActive d = section(a, R.id.action_item3, DateActive.class);
        pulls(a, d.swipeContainer, d.recycler, () -> d.task, () -> d.listurls.get(0), 35);
        BookMarkFragment b = section(a, R.id.action_item4, BookMarkFragment.class);
        pulls(a, b.swipeContainer, b.rec, () -> b.task, () -> b.aurl.get(0), 10);
        AllSerials l = section(a, R.id.action_item5, AllSerials.class);
        pulls(a, l.swipeContainer, l.rec, () -> l.task, () -> l.aurl.get(0), 10);
        // The screen is recreated while a first load runs: it ends on a detached fragment.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Series again = section(c.get(), 0, Series.class);
        c.recreate();
        // The test passes only if the old Series task reaches FINISHED after recreate, without an
        // exception reaching the main looper.
        Ui.await(() -> again.task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
