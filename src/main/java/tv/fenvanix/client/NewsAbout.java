/*
 * Shows one news article whose page URL, header image URL and comment count come as intent extras
 * from the list screen. onCreate wires the views and starts Threadaboutnews, which downloads the
 * page with Jsoup in the background, cuts the overlay title and details blocks out of the article
 * HTML and turns the rest into a Spanned through URLImageParser; its onPostExecute calls loadNews,
 * which shows the article or a failure toast. Each inline image loads on its own task and redraws
 * the text when it arrives. The share item runs ThreadShare, which fetches the title and date
 * again and opens a share chooser. The fields span, titlenews, date and fail are written by the
 * background work and read afterwards on the UI thread.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsAbout extends AppCompatActivity {
    public String titlenews;
    public SwipeRefreshLayout swipeContainer;
    public Button comment;
    public ImageView im;
    public Document newsurl;
    public Elements delTitles,delDetails;
    public Context ct;
    public TextView articleView,titleView,dateView;
    public String date;
    /**
     * urls is the article page, urlimg the header image and comments the count text, all taken
     * from the intent in onCreate; text holds the article HTML while it is being trimmed.
     */
    public String urls,urlimg,comments,idComment,text;
    /**
     * Set on every run of Threadaboutnews before loadNews reads it; true means the page could not
     * be loaded or parsed.
     */
    public Boolean fail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_about);
        ct = this;
        Toolbar toolbar = findViewById(R.id.toolbar_news_about);
        setSupportActionBar(toolbar);
        toolbar.setTitle("FenvaNix.TV");

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        articleView = findViewById(R.id.textn1);
        titleView = findViewById(R.id.tit);

        comment = findViewById(R.id.toCommentNews);
        dateView = findViewById(R.id.tdate);
        im = findViewById(R.id.im1);
        urls = getIntent().getStringExtra("url");
        urlimg = getIntent().getStringExtra("tim");
        comments = getIntent().getStringExtra("comments");
        // The button shows the count as it came from the list row, for example a count of 12 gives
        // the label followed by "(12)".
        comment.setText("Комментарии" + "(" + comments + ")");
        // The comment id is the article URL with the site's news-id prefix removed, so a page
        // ending in "/news/id123" yields "123".
        idComment = urls.replaceAll("http://www\\.fenvanix\\.tv/news/id","");

        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ct, CommentsActivity.class);
                // The comments screen gets the page URL with a trailing slash, the id derived
                // above and "news" as the section.
                i.putExtra("url", urls + "/");
                i.putExtra("id", idComment);
                i.putExtra("sub", "news");
                startActivity(i);
            }
        });

        swipeContainer = findViewById(R.id.refresh_news_about);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(true);
                // A pull starts a fresh load of the same URL; loadNews stops the spinner when it
                // finishes.
                new Threadaboutnews().execute();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The first load starts as soon as the activity is created; the spinner runs until
        // loadNews shows the article or the failure.
        swipeContainer.setRefreshing(true);
        new Threadaboutnews().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.serie_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_share){
            new ThreadShare().execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class Threadaboutnews extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            try {
                // Connect to the web site
                newsurl = Jsoup.connect(urls).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();
                // Unindented, so that each block's own HTML reads the same as inside the article.
                newsurl.outputSettings().prettyPrint(false);
                text = newsurl.select("div.wrapper div.content div.left-pane div.white-background.clearfix div.padding.news_text_block").html();
                delTitles = newsurl.select("div.padding.news_text_block div.overlay-box div.body div.title");
                delDetails = newsurl.select("div.padding.news_text_block div.overlay-box div.body div.details");
                titlenews = newsurl.select("div.wrapper div.content div.left-pane div.white-background.clearfix div.title-block div.news-header.clearfix div.body h1.title").text();
                date = newsurl.select("div.wrapper div.content div.left-pane div.white-background.clearfix div.title-block div.news-header.clearfix div.body div.date").text();
                // A space right after an opening guillemet or bracket is dropped, so the HTML
                // matches the same change made to each removed block below.
                text = text.replaceAll("«\\s","«");
                text = text.replaceAll("\\(\\s","\\(");
                // The title and details blocks inside overlay boxes are removed from the HTML
                // string by their own HTML, spaced as above, so the same words elsewhere in the
                // article stay.
                for (Element elem : delTitles) {
                    // The same two replacements are applied to the block's own HTML, otherwise its
                    // text would no longer match the trimmed article and the block would stay.
                    String s = elem.outerHtml().replaceAll("«\\s","«").replaceAll("\\(\\s","\\(");
                    text = text.replace(s,"");
                }
                for (Element elem : delDetails) {
                    String s = elem.outerHtml().replaceAll("«\\s","«").replaceAll("\\(\\s","\\(");
                    text = text.replace(s,"");
                }
                URLImageParser p = new URLImageParser(articleView, ct);
                // The Spanned is built off the UI thread and kept in span; inline images only get
                // empty placeholders here and fill in later.
                span = Html.fromHtml(text,p,null);
                fail = false;
            } catch (Exception e) {
                // On failure loadNews stops the spinner and tells the user, who can pull to retry.
                fail = true;
                Crashlytics.logException(e);
                Log.w("NewsAbout", e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadNews();
        }
    }
    public Spanned span;
    /**
     * Placeholder handed to Html.fromHtml for each inline image; it draws nothing until
     * ImageGetterAsyncTask puts a loaded drawable into it.
     */
    public class URLDrawable extends BitmapDrawable {
        // the drawable that you need to set
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if(drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public class URLImageParser implements Html.ImageGetter {
        TextView  container;
        Context context;
        /**
         * width and height are shared by all image tasks of one parser and hold the size of the
         * image handled last.
         */
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width;
        int height;


        public URLImageParser(TextView t, Context c) {
            this.context = c;
            this.container = t;
        }

        /**
         * The img src lacks a scheme, so "http:" is prefixed; the placeholder is returned at once
         * while the download runs on its own task.
         */
        public Drawable getDrawable(final String source) {
            String src = "http:" + source;
            URLDrawable d = new URLDrawable();
            new ImageGetterAsyncTask(d).execute(src);
            return d;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                if (result == null) {
                    return;
                }
                // A null result means the download or decode failed; the placeholder then keeps
                // zero size and the image is left out.
                width = result.getIntrinsicWidth();
                height= result.getIntrinsicHeight();
                // The image is shown at half the screen width: with a 1080 px screen and a 300 px
                // wide image, scale = 1080 / 300 / 2 = 1.8; a 1080 px wide image gives 0.5.
                float scale = (float) metrics.widthPixels / width / 2;

                // The placeholder spans the whole screen width and the scaled height: a 300 by 200
                // image on a 1080 px screen gives bounds of 1080 by 360, while the inner drawable
                // keeps 540 by 360 from fetchDrawable.
                urlDrawable.setBounds(0, 0, metrics.widthPixels, (int) (height * scale));
                urlDrawable.drawable = result;
                // Setting the same text again makes the TextView lay itself out anew, so the line
                // grows to the image's new bounds.
                container.setText(container.getText());
            }

            public Drawable fetchDrawable(String urlString) {
                try {
                    InputStream is = fetch(urlString);
                    Drawable drawable = Drawable.createFromStream(is, "src");
                    is.close();
                    width= drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    // Same scale as in onPostExecute; an image that could not be read is null
                    // here, which the catch turns into null and the image is skipped.
                    float scale = (float) metrics.widthPixels / width / 2;
                    drawable.setBounds(0, 0, (int) (width * scale), (int) (height * scale));
                    return drawable;
                } catch (Exception e) {
                    return null;
                }
            }

            private InputStream fetch(String urlString) throws MalformedURLException, IOException {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(urlString);
                HttpResponse response = httpClient.execute(request);
                // The stream is read by Drawable.createFromStream in fetchDrawable, which closes
                // it afterwards.
                return response.getEntity().getContent();
            }
        }
    }
    /**
     * Called only from Threadaboutnews.onPostExecute, so it runs on the UI thread after fail,
     * span, titlenews and date are set.
     */
    public void loadNews (){
        if (fail){
            swipeContainer.setRefreshing(false);
            Toast.makeText(ct, "Не удалось загрузить новость", Toast.LENGTH_SHORT).show();
        }else{
            // Links are made clickable first; the text is then read back and passed through
            // MakeLinksClicable.reformatText before being shown.
            articleView.setText(span);
            articleView.setLinksClickable(true);
            articleView.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence sequence = articleView.getText();
            articleView.setText(MakeLinksClicable.reformatText(sequence));
            titleView.setText(titlenews);
            dateView.setText(date);
            // The header image comes from the URL passed by the list, not from the fetched page.
            Picasso.with(ct).load(urlimg).into(im);
            swipeContainer.setRefreshing(false);
        }
    }
    /**
     * Fetches the page again only to read its title and date for the shared text; if the fetch
     * fails the fields keep what the last load left and the chooser still opens.
     */
    public class ThreadShare extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            try {
                // Connect to the web site
                newsurl = Jsoup.connect(urls).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();
                titlenews = newsurl.select("div.wrapper div.content div.left-pane div.white-background.clearfix div.title-block div.news-header.clearfix div.body h1.title").text();
                date = newsurl.select("div.wrapper div.content div.left-pane div.white-background.clearfix div.title-block div.news-header.clearfix div.body div.date").text();

            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.w("NewsAbout", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // The shared text reads as the quoted title, a dash, the date, the site name in
            // brackets and the page URL, for example "Title" - 01.01(FenvaNix.TV) followed by the
            // link.
            intent.putExtra(android.content.Intent.EXTRA_TEXT,"\""+titlenews + "\" - " +date+ "(FenvaNix.TV)  " + urls);
            NewsAbout.this.startActivity(Intent.createChooser(intent, "Поделиться новостью"));
        }
    }
}
