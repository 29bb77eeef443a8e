/*
 * Drives SerieActivity, the episode screen, opened with the extras url, serie, name and comments.
 * It checks a guest's view with comments, back-to-serial and share, a logged-in user who rates and
 * downloads, and a page that fails to load. open waits until the name is shown and the spinner has
 * stopped. plainHttp swaps the default ProxySelector for one that records http paths, so a test
 * can assert that requests carrying cookies go over https; SerialTest uses it as well.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import stubsite.StandInSite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialTest.ShadowPicasso.class)
public class SerieTest {
    /**
     * The same episode as guide row 11 in SerialTest, with that row's label.
     */
    static final String URL = SerialTest.P + "/season_2/episode_10", LABEL = "2 сезон 10 серия";

    /** Opens the episode with the extras the guide and the new-episodes list put. */
    static SerieActivity open() {
        // The comments extra is a string, shown as the count in Комментарии(5).
        Intent i = new Intent().putExtra("url", URL).putExtra("serie", LABEL)
                .putExtra("name", SerialTest.NAME).putExtra("comments", "5");
        SerieActivity a = Robolectric.buildActivity(SerieActivity.class, i).setup().get();
        // Both a name and a stopped spinner are needed before the page counts as fully loaded.
        Ui.await(() -> !a.nametv.getText().toString().isEmpty() && !a.swipe.isRefreshing());
        return a;
    }

    static String text(SerieActivity a, int id) {
        return SerialTest.text(a.getWindow().getDecorView(), id);
    }

    /** Until the selector is put back, notes each http:// page asked for, but pictures and torrent lists, which go without cookies. */
    static List<String> plainHttp(ProxySelector was) {
        // The same list the selector fills; the caller reads it after putting back the old
        // selector.
        List<String> asked = new ArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // HttpURLConnection asks the default selector before each connection, so every
                // plain-http fetch passes through here; paths under /torrents/ and .jpg files are
                // skipped.
                if (uri.getScheme().equals("http") && !uri.getPath().matches("/torrents/.*|.*\\.jpg")) asked.add(uri.getPath());
                // Passing the call on to the previous selector leaves routing unchanged.
                return was.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return asked;
    }

    @Test
    public void guestSeesTheEpisodeAndMovesOn() throws Exception {
        StandInSite.start();
        SerieActivity a = open();
        assertEquals("Серия 10", text(a, R.id.nameSerie));
        assertEquals(LABEL, text(a, R.id.SerieSeason));
        // The mark is compared with the page's own text, fetched without cookies.
        assertEquals(Jsoup.connect(URL).get().select("div.episode-mark-pane").text(), text(a, R.id.markSerie));
        assertTrue(text(a, R.id.aboutserie).startsWith("Дата выхода: "));
        assertEquals("10-я серия 2-го сезона сериала «Тёмная гавань».", text(a, R.id.aboutserie2));
        assertEquals("http://static.fenvanix.tv/Images/1/Posters/e2_10.jpg", SerialTest.ShadowPicasso.last);
        // A guest can neither rate nor download.
        assertEquals(View.INVISIBLE, a.ratingbar.getVisibility());
        // A null adapter means no torrent list was built.
        assertNull(((ListView) a.findViewById(R.id.listTorrents)).getAdapter());

        assertEquals("Комментарии(5)", text(a, R.id.toComment));
        a.findViewById(R.id.toComment).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments address gets a trailing slash, with the id and sub extras beside it.
        assertEquals(URL + "/", comments.getStringExtra("url"));
        assertEquals("10210", comments.getStringExtra("id"));
        assertEquals("episode", comments.getStringExtra("sub"));

        a.findViewById(R.id.toSerial).performClick();
        assertEquals(SerialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Going to the serial stores its address and name in SessionManager.
        assertEquals(SerialTest.P, SessionManager.getInstance().getURLSerial());
        assertEquals(SerialTest.NAME, SessionManager.getInstance().getNameSerial());

        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Смотреть или скачать \"Тёмная гавань\" " + LABEL + " " + URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void userRatesAndDownloads() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        // This user's stored rating, read from the site with the session's cookies.
        String stored = Jsoup.connect(URL).cookies(SessionManager.getInstance().getCookies()).get()
                .select("div.mark-rate-count").text();
        ProxySelector was = ProxySelector.getDefault();
        List<String> plain = plainHttp(was);
        SerieActivity a = open();
        // 0 when the user has no rating yet.
        assertEquals(stored.isEmpty() ? 0 : Float.parseFloat(stored), a.ratingbar.getRating(), 0);
        // A value unlike the stored one, so the change shows: 7, or 8 if 7 is already stored.
        int rating = "7".equals(stored) ? 8 : 7;
        SimpleRatingBar bar = a.ratingbar;
        // The x is the middle of the rating-th of ten equal slots: for 7 it is 6.5 × width / 10.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (rating - 0.5f) * bar.getWidth() / 10, 1, 0));
        Ui.await(() -> "Ваша оценка учтена!".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh screen loads the rating from the site, which proves the site stored it.
        assertEquals(rating, open().ratingbar.getRating(), 0);

        ListView torrents = a.findViewById(R.id.listTorrents);
        // One torrent per quality.
        assertEquals(3, torrents.getAdapter().getCount());
        SerialTest.checkDownloadChoices(a, quality -> {
            assertEquals(SerialTest.QUALITIES[quality], torrents.getAdapter().getItem(quality));
            torrents.performItemClick(null, quality, quality);
            return "http://www.fenvanix.tv/files/DarkHarbor-2-10-" + SerialTest.QUALITIES[quality] + ".torrent";
        });
        ProxySelector.setDefault(was);
        // The session's cookies and token go over https only.
        assertEquals("[]", plain.toString());
    }

    @Test
    public void failedLoadStopsAndIsTold() {
        StandInSite.start();
        // Episode 99 does not exist, and no serie extra is given.
        Intent i = new Intent().putExtra("url", SerialTest.P + "/season_2/episode_99").putExtra("name", SerialTest.NAME);
        SerieActivity a = Robolectric.buildActivity(SerieActivity.class, i).setup().get();
        Ui.await(() -> ShadowToast.showedToast("Не удалось загрузить серию!"));
        assertFalse(a.swipe.isRefreshing());
    }
}
