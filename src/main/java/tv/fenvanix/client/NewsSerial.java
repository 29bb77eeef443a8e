/*
 * Shows a pull-to-refresh list of news cards scraped from the serial's news page, whose address is
 * SessionManager's current serial URL plus "/news/". A background Threadnews task downloads the
 * page with Jsoup and pairs six CSS selections item by item into lists of its own. onPostExecute
 * appends them to four parallel lists: the card data for the adapter, and the article URL, image URL
 * and comment text that the click handler reads by the same position. onViewCreated wires the views
 * and starts the first load, and onPostExecute marks the data loaded, refreshes the adapter and
 * stops the spinner. In landscape the list is a two-column grid; otherwise it is a single column.
 */
package tv.fenvanix.client;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsSerial extends Fragment {

    public SwipeRefreshLayout swipe;
    public RecyclerView rv;
    public NewsListAdapter RVadapter;
    public LinearLayoutManager managenews;
    /**
     * Set to 1 once a load has finished. While it is 0, onViewCreated fetches the page; otherwise
     * it reattaches the lists this fragment instance already holds, without a new request.
     */
    public int check = 0;
    /**
     * Shared with RVadapter, so items added here appear after notifyDataSetChanged. It is kept
     * index-aligned with aurl, imageUrls and comments.
     */
    public List<CardNewsArrayList> news = new ArrayList<>();
    public Elements dateNews, titleNews, urlsNews, imageNews, aboutNews;
    public Document newsurl;
    public String urlnews, urlnewsBase, imageUrl;
    public ArrayList<String> aurl = new ArrayList<>(), imageUrls = new ArrayList<>(), comments = new ArrayList<>();
    public Iterator url, titles, date, imagesNews, about, comentit;
    public Elements coment;
    /** The load started last; a pull to refresh cancels it, so its rows never land. */
    public AsyncTask<String, Void, String> load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_serial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv = view.findViewById(R.id.rv_news_serial);
        managenews = new LinearLayoutManager(getActivity());
        RVadapter = new NewsListAdapter(getActivity(), news);
        swipe = view.findViewById(R.id.refresh_news_serial);
        urlnews = SessionManager.getInstance().getURLSerial() + "/news/";
        urlnewsBase = urlnews;
        // GridLayoutManager extends LinearLayoutManager, so managenews can hold either one.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managenews = new GridLayoutManager(getActivity(), 2);
        } else {
            managenews = new LinearLayoutManager(getActivity());
        }
        rv.setLayoutManager(managenews);
        SpacesItemDecoration decoration = new SpacesItemDecoration(15);
        rv.addItemDecoration(decoration);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // All four lists are cleared together before reloading, so positions in them keep
                // matching the adapter's rows, and the adapter is told at once.
                comments.clear();
                imageUrls.clear();
                aurl.clear();
                news.clear();
                RVadapter.notifyDataSetChanged();
                if (load != null) load.cancel(true);
                load = new Threadnews().execute();
            }
        });
        swipe.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The spinner starts on; either the finished task or the already-loaded branch below turns
        // it off.
        swipe.setRefreshing(true);
        RVadapter.SetOnItemClickListener(new NewsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes aurl, imageUrls and comments in parallel with news, so the
                // detail screen gets the URL, image URL and comment text of the tapped card.
                if (position == RecyclerView.NO_POSITION || position >= aurl.size()) return;
                String link = aurl.get(position);
                imageUrl = imageUrls.get(position);
                Intent i = new Intent(getActivity(), NewsAbout.class);
                i.putExtra("url", link);
                i.putExtra("tim", imageUrl);
                i.putExtra("comments", comments.get(position));
                startActivity(i);
            }
        });
        if (check == 0) {
            rv.setAdapter(RVadapter);
            load = new Threadnews().execute();
        } else {
            rv.setAdapter(RVadapter);
            swipe.setRefreshing(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The first visible position is read from the old manager before it is replaced, then
        // restored on the new one. For example, item 7 at the top of the list stays at the top of
        // the grid after rotation.
        int position = managenews.findFirstVisibleItemPosition();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managenews = new GridLayoutManager(getActivity(), 2);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            managenews = new LinearLayoutManager(getActivity());
        }
        rv.setLayoutManager(managenews);
        managenews.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Scrapes the news page off the main thread into the task's own lists. It takes no
     * parameters and returns no result.
     */
    public class Threadnews extends AsyncTask<String, Void, String> {
        List<CardNewsArrayList> cards = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>(), images = new ArrayList<>(), texts = new ArrayList<>();
        boolean failed;

        @Override
        protected String doInBackground(String... strings) {
            try {
                newsurl = Jsoup.connect(urlnews).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();
                titleNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.text-block.news-box div.body a.row.no-decoration div.body div.news-title");
                dateNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.text-block.news-box div.body a.row.no-decoration div.body div.news-date");
                coment = newsurl.select("div.wrapper div.content div.left-pane div.content div.text-block.news-box div.body a.row.no-decoration div.body div.comment-blue-box");
                imageNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.text-block.news-box div.body a.row.no-decoration div.image img.thumb");
                aboutNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.text-block.news-box div.body a.row.no-decoration div.body div.news-text");
                urlsNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.text-block.news-box div.body a.row.no-decoration");
                url = urlsNews.iterator();
                titles = titleNews.iterator();
                date = dateNews.iterator();
                comentit = coment.iterator();
                imagesNews = imageNews.iterator();
                about = aboutNews.iterator();
                // The image selection drives the loop, and every other iterator is advanced once
                // per pass, so the nth title, date, comment, text and link are paired with the nth
                // thumbnail. If any selection has fewer matches, next() throws and the catch below
                // ends parsing with the rows added so far.
                while (imagesNews.hasNext()) {
                    Element titleEl = (Element) titles.next();
                    Element commentEl = (Element) comentit.next();
                    Element dateEl = (Element) date.next();
                    Element imageEl = (Element) imagesNews.next();
                    Element aboutEl = (Element) about.next();
                    Element linkEl = (Element) url.next();
                    String imageSrc = imageEl.attr("src");
                    String dateText = dateEl.text();
                    String commentText = commentEl.text();
                    texts.add(commentText);
                    // The link's href is site-relative, so the host is prepended. The thumbnail
                    // src is protocol-relative, so only "http:" is prepended to it.
                    String articleUrl = "http://www.fenvanix.tv" + linkEl.attr("href");
                    String aboutText = aboutEl.text();
                    String titleText = titleEl.text();
                    imageUrl = "http:" + imageSrc;
                    cards.add(new CardNewsArrayList(titleText, dateText, commentText, imageUrl, aboutText));
                    urls.add(articleUrl);
                    images.add(imageUrl);
                }
            } catch (Exception ex) {
                // onPostExecute still runs, shows whatever was collected and tells of the failure.
                failed = true;
                Log.w("NewsSerial", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // This runs on the main thread, which is why the rows are added and the adapter is
            // notified here and not in doInBackground. A failed load that gave no rows is not marked
            // done, so the view asks again when it is rebuilt.
            if (!failed || !cards.isEmpty()) check = 1;
            if (failed) {
                Toast.makeText(rv.getContext(), "Не удалось загрузить новости!", Toast.LENGTH_SHORT).show();
            }
            comments.addAll(texts);
            imageUrls.addAll(images);
            aurl.addAll(urls);
            news.addAll(cards);
            RVadapter.notifyDataSetChanged();
            swipe.setRefreshing(false);
        }
    }
}
