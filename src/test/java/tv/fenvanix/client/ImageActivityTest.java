/*
 * Follows a link in text formatted by MakeLinksClicable through to the picture viewer: clicking
 * the span found on the text starts an activity, whose intent is checked and then used to launch
 * ImageActivity, which must end up showing the picture as a bitmap.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubsite.StandInSite;

/** The picture viewer, opened as MakeLinksClicable opens it for a link to a static picture. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Test
    public void staticPictureLinkOpensTheViewerWhichShowsThePicture() {
        StandInSite.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(host);
        Spanned text = MakeLinksClicable.reformatText(Html.fromHtml("<a href=\"//static.fenvanix.tv/News/326/pic.jpg\">фото</a>"));
        // The span is clicked directly with a TextView made in the host activity, so the host
        // records the intent the click starts.
        text.getSpans(0, text.length(), MakeLinksClicable.CustomerTextClick.class)[0].onClick(view);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.fenvanix.tv//static.fenvanix.tv/News/326/pic.jpg", open.getDataString());

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        Ui.await(() -> viewer.photoView.getDrawable() instanceof BitmapDrawable);
        // Width 40 is that of the picture the viewer loaded.
        assertEquals(40, ((BitmapDrawable) viewer.photoView.getDrawable()).getBitmap().getWidth());
    }
}
