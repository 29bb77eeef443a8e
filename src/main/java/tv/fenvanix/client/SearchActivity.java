/*
 * Runs a site search for the text passed in the "query" extra and lists the matching serials as
 * cards. onCreate builds the search URL from the encoded query and sets up the list and
 * pull-to-refresh. It then starts ThreadSearch, or shows a blocking retry dialog when
 * SessionManager reports no connection. ThreadSearch scrapes the results page with Jsoup into two
 * parallel lists: the card data for the adapter and the relative links in aurl. A tap stores the
 * full link in SessionManager before opening SerialActivity.
 */
package tv.fenvanix.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends Activity {

    public ListAllSerialsAdapter adapter;
    public SwipeRefreshLayout swipe;
    public RecyclerView mRecyclerView;
    /**
     * Holds relative serial links, index-aligned with list so that a tapped position finds its
     * link.
     */
    public ArrayList<String> aurl = new ArrayList<>();
    public List<AllSerialsCard> list = new ArrayList<>();
    public Elements nameser, poster, aboutser, mark;
    /**
     * Holds the search address. It is rebuilt before each refresh because ThreadSearch writes each
     * result's href into this same field while parsing.
     */
    public String url = "http://www.fenvanix.tv/search/?q=", query;
    public AlertDialog.Builder builder;
    public LinearLayoutManager llm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        query = getIntent().getStringExtra("query");
        // For example, a query of "a&b c" becomes "a%26b+c", so the ampersand stays part of the q
        // parameter.
        url = url + encodedQuery();
        Toolbar toolbar = findViewById(R.id.toolbar_search);
        toolbar.setTitle("Поиск: " + query);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRecyclerView = findViewById(R.id.rvSearch);
        SpacesItemDecoration decoration = new SpacesItemDecoration(15);
        mRecyclerView.addItemDecoration(decoration);
        adapter = new ListAllSerialsAdapter(this, list);
        llm = new LinearLayoutManager(this);
        // Landscape uses a two-column grid. llm is kept in a field so portrait, and later
        // rotations, reuse the same instance.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager lm = new GridLayoutManager(this, 2);
            mRecyclerView.setLayoutManager(lm);
        } else {
            mRecyclerView.setLayoutManager(llm);
        }
        mRecyclerView.setAdapter(adapter);
        swipe = findViewById(R.id.refresh_search);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts again from the bare search prefix, since the previous run left the last
                // result's href in url.
                url = "http://www.fenvanix.tv/search/?q=";
                url = url + encodedQuery();
                aurl.clear();
                list.clear();
                adapter.notifyDataSetChanged();
                new ThreadSearch().execute();
            }
        });
        swipe.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipe.setRefreshing(true);
        adapter.SetOnItemClickListener(new ListAllSerialsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // aurl holds site-relative paths, so the host is prepended. The URL is passed to
                // SerialActivity through SessionManager, not as an intent extra. A row tapped while the
                // rows change has no position, or one past the list.
                if (position < 0 || position >= aurl.size()) return;
                String link = "http://www.fenvanix.tv" + aurl.get(position);
                SessionManager.getInstance().addURLString(link);
                Intent i = new Intent(SearchActivity.this, SerialActivity.class);
                startActivity(i);
            }
        });
        // When offline, no request is made and the spinner keeps running behind the dialog.
        if (!SessionManager.getInstance().isOnline()) {
            dialog();
        } else {
            new ThreadSearch().execute();
        }
    }

    // The search text is URL-encoded so characters like '&' or '#' stay part of the query.
    private String encodedQuery() {
        // With no extra, the literal text "null" is searched instead of failing.
        if (query == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return query;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Retry recreates the activity, which
     * repeats the connectivity check in onCreate; close finishes the activity.
     */
    public void dialog() {
        builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ощибка!");
        builder.setMessage("Отсутствует подключение к интернету!");
        builder.setCancelable(false);
        builder.setPositiveButton("Повторить еще!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                recreate();
            }
        });
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The position is read before the layout manager is swapped and restored afterwards with
        // scrollToPositionWithOffset.
        int position = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager lm = new GridLayoutManager(this, 2);
            mRecyclerView.setLayoutManager(lm);
            mRecyclerView.setAdapter(adapter);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(llm);
            mRecyclerView.setAdapter(adapter);
        }
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /**
     * Scrapes the search results off the main thread into its own lists, which onPostExecute
     * appends to the activity's lists on the UI thread.
     */
    public class ThreadSearch extends AsyncTask<String, Void, String> {
        ArrayList<String> hrefs = new ArrayList<>();
        ArrayList<AllSerialsCard> rows = new ArrayList<>();
        boolean fail;

        @Override
        protected String doInBackground(String... strings) {
            try {
                Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();
                nameser = doc.select("div.wrapper div.content div.left-pane div.search-result div.text-block.serials-list div.row-search div.body div.name-ru");
                poster = doc.select("div.wrapper div.content div.left-pane div.search-result div.text-block.serials-list div.row-search div.picture-box img.thumb");
                aboutser = doc.select("div.wrapper div.content div.left-pane div.search-result div.text-block.serials-list div.row-search div.body div.details-pane");
                mark = doc.select("div.wrapper div.content div.left-pane div.search-result div.text-block.serials-list div.row-search div.mark-green-box");
                Elements links = doc.select("div.wrapper div.content div.left-pane div.search-result div.text-block.serials-list div.row-search a[href]");
                Iterator<Element> nameserit = nameser.iterator();
                Iterator<Element> posterit = poster.iterator();
                Iterator<Element> aboserit = aboutser.iterator();
                Iterator<Element> markit = mark.iterator();
                Iterator<Element> linkit = links.iterator();
                // The names drive the loop, and the poster, details, mark and link iterators are
                // advanced once per pass, pairing the nth of each. A selection with fewer matches
                // makes next() throw, and the catch keeps the rows parsed so far.
                while (nameserit.hasNext()) {
                    Element nameEl = nameserit.next();
                    Element posterEl = posterit.next();
                    Element aboutEl = aboserit.next();
                    Element markEl = markit.next();
                    Element linkEl = linkit.next();
                    url = linkEl.attr("href");
                    hrefs.add(url);
                    String name = nameEl.text();
                    String img = posterEl.attr("src");
                    String aboutser = aboutEl.text();
                    String markser = markEl.text();
                    // The poster src is protocol-relative, so the scheme is prepended.
                    String posterUrl = "http:" + img;
                    rows.add(new AllSerialsCard(name, posterUrl, aboutser, markser));
                }
            } catch (Exception ex) {
                // Failures are reported to Crashlytics, to logcat and to the user. onPostExecute
                // still refreshes the list with whatever was collected.
                fail = true;
                Crashlytics.logException(ex);
                Log.w("SearchActivity", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            aurl.addAll(hrefs);
            list.addAll(rows);
            adapter.notifyDataSetChanged();
            swipe.setRefreshing(false);
            if (fail) {
                Toast.makeText(SearchActivity.this, "Не удалось выполнить поиск", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
