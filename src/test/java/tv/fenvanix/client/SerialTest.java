/*
 * Drives SerialActivity under Robolectric against the site that StandInSite.start() brings up,
 * which Ui.logIn also starts. The tests cover the about tab, the guide of seasons and episodes,
 * the news tab, the star that follows the serial, sharing, downloads and lifecycle cases. The
 * helpers open the screen and wait with Ui.await until its first text is filled, and find tabs
 * among the child fragments of content_frame. When a test must choose when the loads run, they are
 * held in a PausedExecutorService. checkDownloadChoices is shared with SerieTest: the caller's
 * opener brings up the quality list and returns the expected .torrent address, and the helper then
 * takes each of three actions.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.util.List;
import java.util.function.Function;

import stubsite.StandInSite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialTest.ShadowPicasso.class)
public class SerialTest {
    /**
     * P is the http address of the serial page, put into SessionManager before each screen is
     * built; NAME is the title the about tab must show.
     */
    static final String P = "http://www.fenvanix.tv/series/dark-harbor", NAME = "Тёмная гавань";
    /**
     * The order matters: QUALITIES[i] is expected at row i of the quality list.
     */
    static final String[] QUALITIES = {"1080p", "720p", "SD"};

    /** Records the address the app gives Picasso and loads nothing. */
    @Implements(Picasso.class)
    public static class ShadowPicasso {
        /**
         * Static, so it keeps the last address until the next load; tests read it right after the
         * screen has loaded.
         */
        static String last;
        /**
         * The Picasso instance being shadowed, so load can still hand back a real RequestCreator.
         */
        @RealObject
        Picasso real;

        @Implementation
        protected RequestCreator load(String path) {
            last = path;
            // With a null Uri, Picasso builds a request that has nothing to fetch, so no picture
            // is downloaded.
            return real.load((Uri) null);
        }
    }

    /**
     * Throws ClassCastException if the view with the id is not a TextView, and
     * NullPointerException if it is absent.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the serial as the catalogue, search, schedule, bookmarks or an episode do. */
    static SerialActivity open(Intent intent) {
        // Stored before the activity is built, because callers may pass a null intent.
        SessionManager.getInstance().addURLString(P);
        SessionManager.getInstance().setNameSerial(NAME);
        SerialActivity a = Robolectric.buildActivity(SerialActivity.class, intent).setup().get();
        // A non-empty title is the sign that the serial page has been loaded and shown; Ui.await
        // fails after 30 seconds.
        Ui.await(() -> !text(a.getWindow().getDecorView(), R.id.textAboutSerial).isEmpty());
        return a;
    }

    static Fragment tab(SerialActivity a, Class<?> type) {
        // The tabs are child fragments of the fragment in content_frame, not fragments of the
        // activity's own manager.
        for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return f;
        // Null while no tab of that type exists; the news test waits for its tab to appear.
        return null;
    }

    /** Opens the serial with its loads held until tasks.runAll(). */
    static ActivityController<SerialActivity> held(PausedExecutorService tasks) {
        StandInSite.start();
        // Must come before buildActivity: AsyncTasks that start during setup go to tasks and stay
        // queued until tasks.runAll().
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        SessionManager.getInstance().addURLString(P);
        // There is no wait here, unlike open, since nothing has loaded; the controller is returned
        // so callers can drive the lifecycle.
        return Robolectric.buildActivity(SerialActivity.class).setup();
    }

    /** The guide's list once loaded. */
    static RecyclerView guide(SerialActivity a) {
        GuideSeries guide = (GuideSeries) tab(a, GuideSeries.class);
        // Two rows means the seasons have arrived, collapsed: row 0 is season 1 and row 1 is
        // season 2.
        Ui.await(() -> guide.list.size() == 2);
        return guide.mRecyclerView;
    }

    /** The row at the position, scrolled into view. */
    static AlertDialog dialogAfter(Dialog old) {
        // Waits for an AlertDialog other than old, so a dialog from an earlier step is not taken
        // for the new one; old may be null before any dialog.
        Ui.await(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Takes each download choice in turn; opener offers them for quality i and gives its .torrent address. */
    static void checkDownloadChoices(Activity a, Function<Integer, String> opener) {
        // Choice 0 downloads through DownloadManager, 1 opens the torrent with a view intent and 2
        // copies the address. The opener gets the same index as its quality, so 1080p is
        // downloaded, 720p is opened and SD is copied.
        for (int choice = 0; choice < 3; choice++) {
            // Taken before opener runs, so that dialogAfter looks for a dialog opened by opener's
            // taps.
            Dialog old = ShadowDialog.getLatestDialog();
            String torrent = opener.apply(choice);
            dialogAfter(old).getListView().performItemClick(null, choice, choice);
            if (choice == 0) {
                ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
                // The newest enqueued request must point at the .torrent address.
                assertEquals(torrent, shadowOf(dm.getRequest(dm.getRequestCount() - 1)).getUri().toString());
            } else if (choice == 1) {
                Intent view = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(torrent, view.getDataString());
                // The MIME type lets an app that handles torrents receive the view intent.
                assertEquals("application/x-bittorrent", view.getType());
            } else {
                ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                assertEquals(torrent, clip.getPrimaryClip().getItemAt(0).getText().toString());
                assertEquals("Ссылка скопирована в буфер обмена!", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Whether the site's bookmarks list (POST /series/, t=99) holds the serial. */
    static boolean followed() throws Exception {
        // Asks the site directly with the session's cookies rather than through the screen; true
        // when the result page links to the serial's path.
        return !Jsoup.connect("http://www.fenvanix.tv/series/").data("act", "serial").data("type", "search")
                .data("o", "0").data("s", "1").data("t", "99").cookies(SessionManager.getInstance().getCookies())
                .post().select("a[href=/series/dark-harbor]").isEmpty();
    }

    @Test
    public void siteLinkOpensSerialForGuestAndShares() {
        // No logIn, so the screen is opened as a guest without cookies.
        StandInSite.start();
        // The https link must resolve to SerialActivity through the manifest: this is the first
        // match of queryIntentActivities.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fenvanix.tv/series/dark-harbor"));
        assertEquals(SerialActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, 0).get(0).activityInfo.name);
        SerialActivity a = open(link);
        View v = a.getWindow().getDecorView();
        assertEquals(NAME, text(v, R.id.textAboutSerial));
        assertEquals("8.7", text(v, R.id.textAboutSerial2));
        assertTrue(text(v, R.id.textAboutSerial3).contains("Год: 2016"));
        assertEquals("http://static.fenvanix.tv/Images/1/Posters/poster.jpg", ShadowPicasso.last);
        TextView description = a.findViewById(R.id.textAboutSerial4);
        // The links in the description are spans: index 0 leads to another serial and index 1 to a
        // picture.
        MakeLinksClicable.CustomerTextClick[] links = ((Spanned) description.getText())
                .getSpans(0, description.length(), MakeLinksClicable.CustomerTextClick.class);
        links[0].onClick(description);
        assertEquals("http://www.fenvanix.tv/series/north-wind", shadowOf(a).getNextStartedActivity().getDataString());
        links[1].onClick(description);
        Intent picture = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), picture.getComponent().getClassName());
        // The expected address is the site root followed by the image's //-prefixed path.
        assertEquals("http://www.fenvanix.tv//static.fenvanix.tv/Images/1/Posters/map.jpg", picture.getDataString());

        // A guest has no star and no download buttons.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.fab).getVisibility());
        // Row 0 is season 1; for a guest its download button stays invisible.
        assertEquals(View.INVISIBLE, Ui.row(guide(a), 0).findViewById(R.id.downloadSeason).getVisibility());

        shadowOf(a).clickMenuItem(R.id.action_share);
        // Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Смотреть или скачать \"" + NAME + "\" https://www.fenvanix.tv/series/dark-harbor",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void starShowsAndTogglesFollowing() throws Exception {
        // Logging in first lets followed() send the session's cookies.
        Ui.logIn("alisa@example.org", "harbor-17");
        // The starting state is whatever the site holds, so the test works whether or not the
        // serial is already followed.
        boolean on = followed();
        FloatingActionButton star = open(null).findViewById(R.id.fab);
        assertEquals(View.VISIBLE, star.getVisibility());
        // Pass 0 only checks the icon for the starting state; passes 1 and 2 toggle it and toggle
        // back, so the site ends as it began. For example, with on=false, tap 1 adds the serial
        // and tap 2 removes it.
        for (int tap = 0; tap < 3; tap++) {
            if (tap > 0) {
                on = !on;
                String toast = on ? "Добавлено в избранные!" : "Удалено из избранных!";
                star.performClick();
                // Waits for the toast that matches the new state before asking the site, so the
                // request has finished.
                Ui.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(on, followed());
            }
            // A filled star when followed and an outline when not, told apart by the drawable's
            // resource id.
            assertEquals(on ? R.drawable.outline_star_rate_white_48 : R.drawable.outline_star_border_white_36,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void guideExpandsAndOpensAiredEpisodesOnly() {
        StandInSite.start();
        SerialActivity a = open(null);
        RecyclerView rv = guide(a);
        assertEquals("2 сезон", text(Ui.row(rv, 1), R.id.seasonid));
        Ui.row(rv, 1).performClick();
        // 14 = 2 seasons + 12 episodes of season 2, inserted after row 1 as rows 2 to 13.
        Ui.await(() -> rv.getAdapter().getItemCount() == 14);
        // Row 11 holds episode 10, because row 2 holds episode 1.
        assertEquals("2 сезон 10 серия", text(Ui.row(rv, 11), R.id.seriesid));
        Ui.row(rv, 11).performClick();
        Intent episode = shadowOf(a).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), episode.getComponent().getClassName());
        assertEquals(P + "/season_2/episode_10", episode.getStringExtra("url"));
        assertEquals("2 сезон 10 серия", episode.getStringExtra("serie"));
        assertEquals(NAME, episode.getStringExtra("name"));

        // Row 12 is episode 11, which has not aired: it gives a toast and starts no activity.
        Ui.row(rv, 12).performClick();
        assertEquals("Эта серия еще не вышла!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A second tap collapses the season back to two rows.
        Ui.row(rv, 1).performClick();
        Ui.await(() -> rv.getAdapter().getItemCount() == 2);
    }

    @Test
    public void guideDownloadsSeasonsAndEpisodes() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        // Kept so the default selector can be put back after plainHttp replaces it.
        ProxySelector was = ProxySelector.getDefault();
        // From here on, every plain http path except pictures and torrent lists is recorded.
        List<String> plain = SerieTest.plainHttp(was);
        SerialActivity a = open(null);
        RecyclerView rv = guide(a);
        // Season 2 and its 11th episode are not out yet: their buttons are off.
        assertFalse(Ui.row(rv, 1).findViewById(R.id.downloadSeason).isClickable());
        Ui.row(rv, 1).performClick();
        Ui.await(() -> rv.getAdapter().getItemCount() == 14);
        assertFalse(Ui.row(rv, 12).findViewById(R.id.downloadSerie).isClickable());

        // Position 0 is season 1's download and position 11 is season 2, episode 10; each goes
        // through all three choices.
        for (int position : new int[] {0, 11}) {
            checkDownloadChoices(a, quality -> {
                // The row is looked up again on each call, since scrolling may bind a different
                // view to it.
                View button = Ui.row(rv, position).findViewById(position == 0 ? R.id.downloadSeason : R.id.downloadSerie);
                assertTrue(button.isClickable());
                Dialog old = ShadowDialog.getLatestDialog();
                button.performClick();
                ListView list = dialogAfter(old).getListView();
                assertEquals(QUALITIES[quality], list.getAdapter().getItem(quality));
                list.performItemClick(null, quality, quality);
                // A season's torrent is named with 1-999 and an episode's with 2-10.
                return "http://www.fenvanix.tv/files/DarkHarbor-" + (position == 0 ? "1-999-" : "2-10-") + QUALITIES[quality] + ".torrent";
            });
        }
        // Restored before the check below, so later tests get the previous selector.
        ProxySelector.setDefault(was);
        // The serial page, the guide and the torrent lookup carry the session's cookies: https only.
        plain.removeIf(path -> path.endsWith("/news/"));
        // Comparing the string form puts any stray paths into the failure message.
        assertEquals("[]", plain.toString());
    }

    @Test
    public void newsTabListsTheSerialsNewsAndOpensOne() {
        StandInSite.start();
        SerialActivity a = open(null);
        ((ViewPager) a.findViewById(R.id.viewpagerSerial)).setCurrentItem(2);
        // The test takes check == 1 as the sign that the news has loaded.
        Ui.await(() -> tab(a, NewsSerial.class) != null && ((NewsSerial) tab(a, NewsSerial.class)).check == 1);
        NewsSerial news = (NewsSerial) tab(a, NewsSerial.class);
        assertEquals(3, news.news.size());
        View first = Ui.row(news.rv, 0);
        assertEquals("«Тёмная гавань» продлена на третий сезон", text(first, R.id.title));
        first.performClick();
        Intent article = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsAbout.class.getName(), article.getComponent().getClassName());
        assertEquals("http://www.fenvanix.tv/news/id326", article.getStringExtra("url"));
    }

    @Test
    public void failedLoadShowsTheErrorOnceAndTheStarWaitsForALoad() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        // Nothing exists at the -gone address, so the load fails.
        SessionManager.getInstance().addURLString(P + "-gone");
        // The page is missing: the error is told, no spinner, and the star ignores taps.
        SerialActivity a = Robolectric.buildActivity(SerialActivity.class).setup().get();
        // showedToast matches any toast shown so far, not only the latest.
        Ui.await(() -> ShadowToast.showedToast("Не удалось загрузить страницу сериала!"));
        SwipeRefreshLayout swipe = a.findViewById(R.id.refresh_about_serial);
        assertFalse(swipe.isRefreshing());
        a.findViewById(R.id.fab).performClick();
        // Before any successful load, a tap on the star starts no refresh.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tabsShowAgainWhenTheScreenIsRecreated() {
        StandInSite.start();
        SessionManager.getInstance().addURLString(P);
        // recreate destroys the activity and builds a new one; c.get() returns the new instance,
        // which must show the title again.
        ActivityController<SerialActivity> c = Robolectric.buildActivity(SerialActivity.class).setup().recreate();
        Ui.await(() -> NAME.equals(text(c.get().getWindow().getDecorView(), R.id.textAboutSerial)));
    }

    @Test
    public void leavingWhileTheSerialLoadsIsQuiet() {
        PausedExecutorService tasks = new PausedExecutorService();
        // The activity is destroyed while its first load is still queued.
        held(tasks).pause().stop().destroy();
        // The load fails after the user has left: nothing is shown on the closed screen.
        SessionManager.getInstance().addURLString(P + "-gone");
        // Runs the held load and then delivers whatever it posted; the test passes if nothing
        // throws.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideAndNewsRowsLandOnTheUiThreadAndRefreshDropsTheOldLoad() throws Exception {
        PausedExecutorService tasks = new PausedExecutorService();
        // Not awaited: the first loads stay queued.
        SerialActivity a = held(tasks).get();
        ((ViewPager) a.findViewById(R.id.viewpagerSerial)).setCurrentItem(2);
        GuideSeries guide = (GuideSeries) tab(a, GuideSeries.class);
        NewsSerial news = (NewsSerial) tab(a, NewsSerial.class);
        // Pulled while the first loads run: only the new loads' rows show, once on the UI thread.
        Ui.pull(guide.swipe);
        Ui.pull(news.swipe);
        tasks.runAll();
        // Right after runAll the lists are still empty: the rows arrive only when the main looper
        // delivers them.
        assertEquals(0, guide.list.size() + news.news.size());
        // Ui.await idles the main looper, which delivers the queued results.
        Ui.await(() -> news.check == 1);
        // Exactly 2 and 3 rather than doubled: the old loads' rows are dropped.
        assertEquals(2, guide.list.size());
        assertEquals(3, news.news.size());
        // Pulled with rows shown: they go at once, and a tap on one opens nothing.
        Ui.row(guide.mRecyclerView, 1);
        View row = Ui.row(news.rv, 0);
        Ui.pull(guide.swipe);
        Ui.pull(news.swipe);
        // A tap on a row that was shown before the pull.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the executor still held, the new loads have not run, so no rows are left on screen.
        assertEquals(0, guide.mRecyclerView.getChildCount() + news.rv.getChildCount());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
