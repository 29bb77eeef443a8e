/*
 * Shows one episode page. A background Jsoup task scrapes the page into public fields, and
 * loadSerie copies them into the header views, description, poster and rating bar. Control runs
 * onCreate → Threadaboutserie → loadSerie, then ThreadTorrents for logged-in users, each step
 * reading fields the one before it filled. Moving the rating posts the new score through
 * ThreadRate. Tapping a torrent row opens a dialog to download it, hand it to a torrent app or
 * copy its link. Cookies, login state and the session token come from the SessionManager singleton
 * and are read once, when the activity object is built.
 */
package tv.fenvanix.client;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SerieActivity extends AppCompatActivity {

    public ListView listTorrents;
    public Context ct;

    /**
     * Captured when the activity is constructed; sent only with the requests made in logged-in
     * mode.
     */
    public Map<String, String> cook = SessionManager.getInstance().getCookies();

    /**
     * A value of 1 switches on logged-in mode: the rating bar is shown, the page is fetched over
     * https with cookies, the rating is scraped, and the torrent list is loaded.
     */
    public int logged = SessionManager.getInstance().getInLogin();
    public Elements torrents;
    /**
     * These fields carry data between the background tasks and the UI thread. rateInt first holds
     * the scraped rating text and is later overwritten with the "score,idRate" payload that
     * ThreadRate posts.
     */
    public String url, nameSerie, serie, markSerie, aboutSerie, aboutSerie2, imageSerie, id, nameSerial = "", rateInt, idRate = "", idComment, session = SessionManager.getInstance().getSession(), urlSerial;
    /**
     * Set by Threadaboutserie before loadSerie reads it on the UI thread.
     */
    public Boolean fail;


    public TextView nametv, marktv, abouttv, abouttv2, serieSeason;
    public ImageView image;
    public SwipeRefreshLayout swipe;
    public Button toSerial, toComments;
    public SimpleRatingBar ratingbar;
    public AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie);

        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID");
        AdView mAdView = findViewById(R.id.adView_serie);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        listTorrents = findViewById(R.id.listTorrents);
        ct = this;

        // ссылка из интента
        url = getIntent().getStringExtra("url");

        nametv = findViewById(R.id.nameSerie);
        marktv = findViewById(R.id.markSerie);
        abouttv = findViewById(R.id.aboutserie);
        abouttv2 = findViewById(R.id.aboutserie2);
        serieSeason = findViewById(R.id.SerieSeason);
        image = findViewById(R.id.imSerie);
        swipe = findViewById(R.id.refresh_serie_activity);
        toSerial = findViewById(R.id.toSerial);
        toComments = findViewById(R.id.toComment);
        ratingbar = findViewById(R.id.ratingbar);
        nameSerial = getIntent().getStringExtra("name");
        serie = getIntent().getStringExtra("serie");
        String comments = getIntent().getStringExtra("comments");

        // The comment count comes from the intent extras, not from the scraped page.
        toComments.setText("Комментарии(" + comments + ")");

        // INVISIBLE rather than GONE, so the layout keeps its space for guests.
        if (logged != 1) {
            ratingbar.setVisibility(View.INVISIBLE);
        }

        toComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SerieActivity.this, CommentsActivity.class);
                i.putExtra("id", idComment);
                // The comments screen receives the episode URL with a trailing slash added.
                i.putExtra("url", (url + "/"));
                i.putExtra("sub", "episode");
                startActivity(i);
            }
        });

        toSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipe.setRefreshing(true);
                // urlSerial is the site-relative breadcrumb href scraped by Threadaboutserie, so
                // it is prefixed with the host here. SerialActivity gets the URL and name through
                // the session manager rather than as intent extras.
                SessionManager.getInstance().addURLString("http://www.fenvanix.tv" + urlSerial);
                SessionManager.getInstance().setNameSerial(nameSerial);
                Intent i = new Intent(SerieActivity.this, SerialActivity.class);
                startActivity(i);
                // startActivity returns at once, so the refresh indicator shows only briefly.
                swipe.setRefreshing(false);
            }
        });


        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Installs a listener that does nothing before reloading, so rating changes made
                // during the reload do not post a score. loadSerie puts the posting listener back
                // after it has applied the scraped value.
                ratingbar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    }
                });
                new Threadaboutserie().execute();
            }
        });
        // Schema colors for refresh icon
        swipe.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        // Shows the spinner for the first load; it is cleared by loadSerie for guests, or
        // otherwise by ThreadTorrents.
        swipe.setRefreshing(true);


        // add actionBar title and back button
        Toolbar toolbar = findViewById(R.id.toolbar_serie);
        setSupportActionBar(toolbar);
        if (!nameSerial.isEmpty()) {
            toolbar.setTitle(nameSerial);
        } else toolbar.setTitle("FenvaNix.TV");
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // When offline, the dialog lets the user retry through recreate, which runs onCreate again
        // and checks the connection anew.
        if (!SessionManager.getInstance().isOnline()) dialog();
        else new Threadaboutserie().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.serie_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action with ID action_share was selected
        if (item.getItemId() == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The shared text joins the quoted series name, the episode label from the intent and
            // the episode URL.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Смотреть или скачать " + "\"" + nameSerial + "\" " + serie + " " + url);
            startActivity(Intent.createChooser(sendIntent, "Поделиться серией"));
            return true;
        }
        // Do nothing by default
        return super.onOptionsItemSelected(item);
    }


    public class Threadaboutserie extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {

            try {
                Document doc = null;
                if (logged == 1)
                    doc = Jsoup.connect(url.replaceFirst("^http:", "https:")).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").cookies(cook).get();
                else
                    doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();
                nameSerie = doc.select("div.wrapper div.content div.left-pane div.title-block h1.seria-header div.title-ru").text();
                // Elements.attr returns the href of the first breadcrumb link that has one; it is
                // a relative path.
                urlSerial = doc.select("div.wrapper div.content div.left-pane div.title-block div.breadcrumbs-pane a[href]").attr("href");
                markSerie = doc.select("div.wrapper div.content div.left-pane div.title-block div.overlay-pane div.episode-mark-pane").text();
                // data-code holds a hyphen-separated code that ThreadTorrents splits into three
                // query values.
                id = doc.select("div.wrapper div.content div.left-pane div.title-block div.isawthat-btn").attr("data-code");
                if (logged == 1) {
                    Elements rateInteger = doc.select("div.wrapper div.content div.left-pane div.title-block div.overlay-pane div.mark-rate-count");
                    Elements rateidElem = doc.select("div.wrapper div.content div.left-pane div.title-block div.overlay-pane div.mark-rate-pane");
                    idRate = rateidElem.attr("rel");
                    rateInt = rateInteger.text();
                }
                idComment = doc.select("div.wrapper div.content div.left-pane div.title-block div.isawthat-btn").attr("data-episode");
                if (markSerie.isEmpty())
                    markSerie = "--";
                // Takes the second link element with a rel attribute in the head as the poster
                // URL; with fewer than two such elements get(1) throws and the load counts as
                // failed.
                Element mark = doc.select("head link[rel]").get(1);
                imageSerie = mark.attr("href");

                aboutSerie = doc.select("div.wrapper div.content div.left-pane div.title-block div.details-pane div.left-box").html();
                // Uses the second div inside the details pane, next to the left-box read just
                // above.
                aboutSerie2 = doc.select("div.wrapper div.content div.left-pane div.title-block div.details-pane div").get(1).html();

                fail = false;
            } catch (Exception e) {
                Log.w("SerieActivity", e);
                Crashlytics.logException(e);
                // Any network, parsing or index error ends up here, so loadSerie takes the failure
                // branch.
                fail = true;
            }
            // The result is unused; onPostExecute works only from the fields set above.
            return null;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so loadSerie can touch views directly.
            loadSerie();
        }
    }

    public void loadSerie() {

        if(fail) {
            // The user is told, and a pull to refresh loads again.
            swipe.setRefreshing(false);
            Toast.makeText(ct, "Не удалось загрузить серию!", Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            nametv.setText(nameSerie);
            serieSeason.setText(serie);
            marktv.setText(markSerie);
            abouttv.setText(Html.fromHtml(aboutSerie));
            abouttv2.setText(Html.fromHtml(aboutSerie2));
            Picasso.with(this)
                    .load(imageSerie)
                    .into(image);

            if (logged == 1) {
                // An empty count leaves the bar as it is; otherwise text such as "4" sets 4.0
                // stars.
                if (!rateInt.isEmpty())
                    ratingbar.setRating(Float.parseFloat(rateInt));
                ratingbar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                        // A fractional rating is rounded, so 3.6 becomes 4, and with idRate "123"
                        // the posted value is "4,123".
                        int i = Math.round(rating);
                        rateInt = String.valueOf(i);
                        rateInt = rateInt + "," + idRate;
                        new ThreadRate().execute();
                    }
                });
            }
        }
        // ThreadTorrents clears the spinner itself when it finishes, so it is only cleared here
        // when no torrent fetch is started.
        if (logged == 1)
            new ThreadTorrents().execute();
        else
            swipe.setRefreshing(false);
    }


    public class ThreadRate extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
            try {
                // Posts the act, type, val and session form fields with the login cookies; the
                // response body is ignored.
                Jsoup.connect("https://www.fenvanix.tv/ajaxik.php").userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").data("act", "serial").data("type", "rate_episode").data("val", rateInt).data("session", session).cookies(cook).post();
            } catch (Exception e) {
                Log.w("SerieActivity", e);
                // A non-null result selects the error toast; null means the post went through.
                return "error";
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Toast.makeText(ct, result == null ? "Ваша оценка учтена!" : "Ошибка, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
        }

    }

    public class ThreadTorrents extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {

            try {

                // Splits on a hyphen that follows a word boundary, so a code such as "12-3-7"
                // gives "12", "3" and "7", sent below as c, s and e.
                String[] parts = id.split("\\b-");
                Document doc;
                doc = Jsoup
                        .connect("https://www.fenvanix.tv/v_search.php")
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("c", parts[0]).data("s", parts[1]).data("e", parts[2]).cookies(cook).get();

                // The search response is expected to hold a link; the first anchor's href is
                // logged and then fetched without cookies.
                String str = doc.select("body a").attr("href");
                Log.w("url", str);
                doc = Jsoup
                        .connect(str)
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .get();


                // Each matched anchor becomes one row: its text is the label, its href the
                // download link.
                torrents = doc
                        .select("div.inner-box div.container.clearfix div.inner-box.general div.inner-box--list div.inner-box--item div.inner-box--link.main a[href]");
            } catch (Exception e) {
                Log.w("SerieActivity", e);
                // On failure torrents keeps whatever value it already had, which is null on the
                // first load.
                Crashlytics.logException(e);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // torrent list could not be loaded
            if (torrents == null) {
                swipe.setRefreshing(false);
                return;
            }
            ArrayList<String> titles = new ArrayList<String>();
            for (Element title : torrents) {
                String txt = title.text();
                titles.add(txt);
            }
            String[] quality = new String[titles.size()];
            quality = titles.toArray(quality);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SerieActivity.this, android.R.layout.simple_list_item_1, quality);
            listTorrents.setAdapter(adapter);
            // position indexes torrents and finalQuality alike, since both are built in the same
            // order.
            final String[] finalQuality = quality;
            listTorrents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemClicked,
                                        int position, long id) {
                    String link = torrents.get(position).attr("href");
                    downloadActionsDialog(link, finalQuality[position]);
                }
            });
            swipe.setRefreshing(false);
        }
    }

    /**
     * The three options are matched by their index in the array: 0 downloads, 1 opens, 2 copies.
     */
    public void downloadActionsDialog(final String url, final String qual) {
        String s[] = {"Скачать торрент-файл", "Скачать через торрент-клиент", "Скопировать ссылку"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setItems(s, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (which == 0) {
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // The download may use mobile data or Wi-Fi, but not while roaming.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // For nameSerial "Show", serie "S1E2" and qual "720p" the file is saved as
                        // "Show S1E2 [720p].torrent" in the public Downloads folder.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nameSerial + " " + serie + " " + "[" + qual + "].torrent");
                        downloadManager.enqueue(request);
                    } else if (which == 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri d = Uri.parse(url);
                        // The torrent MIME type lets a torrent app take the link; if no app
                        // handles it, startActivity throws and the catch below shows the error
                        // toast.
                        intent.setDataAndType(d, "application/x-bittorrent");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    } else if (which == 2) {
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData myClip = ClipData.newPlainText("", url);
                        myClipboard.setPrimaryClip(myClip);
                        Toast.makeText(ct, "Ссылка скопирована в буфер обмена!", Toast.LENGTH_SHORT)
                                .show();
                    }

                } catch (Exception e) {
                    // Any failure of the three actions is reported to Crashlytics and shown to the
                    // user as a toast.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Toast.makeText(ct, "Ошибка, действие не выполнено!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    public void dialog() {
        builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ощибка!");
        builder.setMessage("Отсутствует подключение к интернету!");
        // Not cancelable, so the user has to choose either retry or close.
        builder.setCancelable(false);
        builder.setPositiveButton("Повторить еще!",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // пробуем еще раз!
                        recreate();
                    }
                });
        builder.setNegativeButton("Закрыть",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.show();
    }
}
