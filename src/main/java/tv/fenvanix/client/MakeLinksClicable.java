/*
 * Rewrites the spans of rendered HTML text so that taps are handled here. Every link span becomes
 * a CustomerTextClick, with the site's base address put in front of a site-relative address, and
 * every image span gets a plain URL span over the same range. A CustomerTextClick opens links on
 * the static-content host in ImageActivity and sends every other address out through an
 * ACTION_VIEW intent.
 */
package tv.fenvanix.client;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

public class MakeLinksClicable {
    private static final String LOG = "MakeLinksClicable";

    public static class CustomerTextClick extends ClickableSpan {
        String mUrl;

        public CustomerTextClick(String url) {
            this.mUrl = url;
        }

        @Override
        public void onClick(View view) {
            // This is a substring test on the whole URL, so any address that contains the static
            // host name anywhere opens ImageActivity.
            if (!mUrl.contains("static.fenvanix.tv")) {
                Log.i(LOG, "url clicked: " + mUrl);
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(mUrl));
                view.getContext().startActivity(browser);
            } else {
                Intent dialog = new Intent(view.getContext(), ImageActivity.class);
                dialog.setData(Uri.parse(mUrl));
                view.getContext().startActivity(dialog);
            }
        }
    }

    /**
     * text must already be a Spannable, or the cast throws. Span positions are read from the
     * original text and applied to the copy, which has the same length. For example, an href
     * "/series/x" becomes the base address followed by that path.
     */
    public static SpannableStringBuilder reformatText(CharSequence text) {
        int end = text.length();
        Spannable sp = (Spannable) text;
        final URLSpan[] spans = sp.getSpans(0, end, URLSpan.class);
        final SpannableStringBuilder style = new SpannableStringBuilder(text);

        for (URLSpan span : spans) {
            style.removeSpan(span);
            CustomerTextClick click;
            click = new CustomerTextClick(span.getURL().startsWith("http") ? span.getURL() : "http://www.fenvanix.tv" + span.getURL());
            style.setSpan(click, sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ImageSpan[] imagespans = style.getSpans(0, end, ImageSpan.class);


        for (ImageSpan imagesp : imagespans) {


            int flags = style.getSpanFlags(imagesp);
            final int start = style.getSpanStart(imagesp);
            final int ended = style.getSpanEnd(imagesp);
            Log.w("msg",imagesp.getSource());
            style.setSpan(new URLSpan("http:"+imagesp.getSource()) {

            }, start, ended, flags);

        }

        return style;
    }
}
