/*
 * Opens NewsAbout with the extras a news row passes, then checks the parsed article: title, date,
 * body text, one inline picture, two link spans, the header picture, the comments button and the
 * share chooser. The inline picture is an ImageSpan whose NewsAbout.URLDrawable is filled later.
 * The test also builds a URLImageParser's ImageGetterAsyncTask by hand and calls its onPostExecute
 * directly to check how a picture is scaled. A second test opens an address whose load fails and
 * expects the spinner to stop and a toast to appear.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubsite.StandInSite;

/** A news article (NewsAbout, its links made clickable by MakeLinksClicable), opened as the news lists open it. */
@RunWith(RobolectricTestRunner.class)
public class NewsAboutTest {

    @Test
    public void articleShowsTextPicturesLinksCommentsAndShare() {
        StandInSite.start();
        // The extras the News list puts for a row.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsAbout.class)
                .putExtra("url", "http://www.fenvanix.tv/news/id326")
                .putExtra("tim", "http://static.fenvanix.tv/News/326/t.jpg").putExtra("comments", "14");
        NewsAbout news = Robolectric.buildActivity(NewsAbout.class, open).setup().get();
        // The article loads asynchronously, so a non-empty title marks the parsed page as present
        // before anything else is read.
        Ui.await(() -> news.titleView.getText().length() > 0);
        assertEquals("«Тёмная гавань» продлена на третий сезон", news.titleView.getText().toString());
        assertEquals("14.03.2018", news.dateView.getText().toString());
        assertTrue(news.articleView.getText().toString().contains("Съёмки начнутся летом."));

        Spanned text = (Spanned) news.articleView.getText();
        ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        NewsAbout.URLDrawable picture = (NewsAbout.URLDrawable) pictures[0].getDrawable();
        Ui.await(() -> picture.drawable != null);
        // Once loaded, the inline picture's bounds are stretched to the display width.
        assertEquals(news.getResources().getDisplayMetrics().widthPixels, picture.getBounds().width());
        // Picasso hands its results on in batches after a delay: let the clock run.
        Ui.await(() -> {
            // Each pass moves the paused main looper 50 ms forward, until the header picture has a
            // drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return news.im.getDrawable() != null;
        });

        // A link that is not to a static picture (here the serial's page) opens in the browser.
        MakeLinksClicable.CustomerTextClick[] links = text.getSpans(0, text.length(), MakeLinksClicable.CustomerTextClick.class);
        // The body must hold exactly two link spans, with the first one covering the serial's
        // name. Clicking it must produce ACTION_VIEW for the series page.
        assertEquals(2, links.length);
        assertEquals("«Тёмной гавани»", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(news.articleView);
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.fenvanix.tv/series/dark-harbor", browser.getDataString());

        news.comment.performClick();
        Intent comments = shadowOf(news).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen gets the article address with a trailing slash, the id taken from
        // that address, and "news" as "sub". The button shows the count from the "comments" extra,
        // which is 14 here.
        assertEquals("http://www.fenvanix.tv/news/id326/", comments.getStringExtra("url"));
        assertEquals("326", comments.getStringExtra("id"));
        assertEquals("news", comments.getStringExtra("sub"));
        assertEquals("Комментарии(14)", news.comment.getText().toString());

        assertTrue(shadowOf(news).clickMenuItem(R.id.action_share));
        Intent[] chooser = new Intent[1];
        // The chooser may start after a delay. The assignment inside the lambda goes into a
        // one-element array because captured locals must be effectively final.
        Ui.await(() -> (chooser[0] = shadowOf(news).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title in quotes, " - ", the date, the site name in parentheses,
        // two spaces, and then the article address.
        assertEquals("\"«Тёмная гавань» продлена на третий сезон\" - 14.03.2018(FenvaNix.TV)  http://www.fenvanix.tv/news/id326",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // A picture as wide as the screen is shown at half the width: its placeholder is half its height.
        int w = news.getResources().getDisplayMetrics().widthPixels;
        NewsAbout.URLDrawable wide = news.new URLDrawable();
        news.new URLImageParser(news.articleView, news).new ImageGetterAsyncTask(wide)
                .onPostExecute(new BitmapDrawable(news.getResources(), Bitmap.createBitmap(w, 100, Bitmap.Config.ARGB_8888)));
        // A bitmap of width w and height 100 is shown at half width, so its height scales to 100 /
        // 2 = 50.
        assertEquals(50, wide.getBounds().height());
    }

    @Test
    public void failedLoadStopsAndSaysSo() {
        StandInSite.start();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsAbout.class)
                .putExtra("url", "http://www.fenvanix.tv/news/id999").putExtra("comments", "0");
        NewsAbout news = Robolectric.buildActivity(NewsAbout.class, open).setup().get();
        // The spinner stopping marks the end of the failed attempt, after which the latest toast
        // must report it.
        Ui.await(() -> !news.swipeContainer.isRefreshing());
        assertEquals("Не удалось загрузить новость", ShadowToast.getTextOfLatestToast());
    }
}
