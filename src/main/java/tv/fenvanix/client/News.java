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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class News extends Fragment{

    /**
     * Rows here line up by index with aurl, imageUrls and comments; all four are only appended
     * together and cleared together, so a click at position N reads entry N from each.
     */
    public List<CardNewsArrayList> news = new ArrayList<>();
    public NewsListAdapter RVadapter;
    public ArrayList<String> aurl = new ArrayList<>();
    public Elements urlsNews,titleNews,dateNews,coment;
    public Iterator url,titles,date,comentit,imagesNews;
    public SwipeRefreshLayout swipeContainer;
    /**
     * urlnewsBase and urlpagePrefix keep the base URL and page prefix so each page URL is rebuilt
     * from them rather than appended to the last one, e.g. base + "page_" + 3.
     */
    public String urlnews = "http://www.fenvanix.tv/news/",urlnewsBase = "http://www.fenvanix.tv/news/",urlpage = "page_",urlpagePrefix = "page_",imageUrl;
    /**
     * check is 0 until a first fetch has brought rows; it decides both the number of pages to
     * fetch and whether the view starts a load itself.
     */
    public int numpage = 1,check = 0;
    public Document newsurl;
    public RecyclerView rv;
    public ArrayList<String> imageUrls = new ArrayList<>();
    public ArrayList<String> comments = new ArrayList<>();
    public Elements aboutNews;
    public Elements imageNews;
    public Iterator about;
    public LinearLayoutManager managenews;
    /**
     * The load started last; a pull to refresh cancels it, so its rows never land after the clear.
     */
    public Threadnews task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_news,container,false);
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v,savedInstanceState);
        rv = v.findViewById(R.id.rv);
        RVadapter = new NewsListAdapter(getActivity(),news);
        // Landscape shows two cards per row, portrait one; listener() and onConfigurationChanged
        // repeat the same choice.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managenews = new GridLayoutManager(getActivity(),2);
        }
        else{
            managenews = new LinearLayoutManager(getActivity());
        }
        rv.setLayoutManager(managenews);
        rv.addItemDecoration(new SpacesItemDecoration(15));
        // The scroll listener holds the layout manager it was built with, so it is recreated
        // wherever the manager is swapped.
        rv.setOnScrollListener(new EndlessRecyclerOnScrollListener(managenews) {
                @Override
                public void onLoadMore() {
                    task = new Threadnews();
                    task.execute();
                }
            });

        swipeContainer = v.findViewById(R.id.refresh_news);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh resets paging to page 1 and empties all four parallel lists before
                // reloading, so indexes stay aligned.
                urlnews = "http://www.fenvanix.tv/news/";
                urlnewsBase = "http://www.fenvanix.tv/news/";
                urlpage = "page_";
                urlpagePrefix = "page_";
                numpage = 1;
                check = 0;
                imageUrls.clear();
                aurl.clear();
                comments.clear();
                news.clear();
                RVadapter.notifyDataSetChanged();
                if (task != null) task.cancel(true);
                // The layout manager and scroll listener are rebuilt so the scroll listener starts
                // from a fresh manager after the lists are emptied.
                listener();
                task = new Threadnews();
                task.execute();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // When the view is recreated after data is loaded, the existing list is reattached without
        // fetching again.
        if (check == 0) {
            swipeContainer.setRefreshing(true);
            rv.setAdapter(RVadapter);
            task = new Threadnews();
            task.execute();
        }
        else{
            rv.setAdapter(RVadapter);
        }
        RVadapter.SetOnItemClickListener(new  NewsListAdapter.OnItemClickListener(){
            @Override
        public void onItemClick(View view, int position) {
            // position indexes aurl, imageUrls and comments, which are filled in the same order as
            // news. A row tapped while the rows change has no position, or one past the lists.
            if (position < 0 || position >= aurl.size()) return;
            String str = aurl.get(position);
            imageUrl = imageUrls.get(position);
            Intent i =  new Intent(getActivity(),NewsAbout.class);
            i.putExtra("url",str);
            i.putExtra("tim",imageUrl);
            i.putExtra("comments",comments.get(position));
            startActivity(i);
        }
    });
    }
    public class Threadnews extends AsyncTask<String, Void, String> {
        // Parsed here in the background; onPostExecute adds them to the screen's lists.
        ArrayList<CardNewsArrayList> cards = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> comms = new ArrayList<>();
        @Override
        protected String doInBackground(String... arg0) {
            // first load fetches three pages, later loads fetch two more
            int pages;
            // On the first load the pass with pages == 3 fetches the unnumbered first page; the
            // next two passes fetch page_2 and page_3. Later loads fetch the next two numbered
            // pages, e.g. page_4 and page_5.
            if (check == 0){
                pages = 3;
                // A first load starts from the first page, whatever a cancelled load left.
                numpage = 1;
                urlnews = urlnewsBase;
            }
            else{
                pages = 2;
            }
            while(pages > 0) {
                try {
                    if (pages < 3) {
                        numpage++;
                        urlpage = urlpagePrefix + numpage;
                        urlnews = urlnewsBase + urlpage;
                    }
                    // Decremented after the check above, so only the first pass of a first load
                    // skips building a numbered URL.
                    pages--;
                    // Connect to the web site
                    newsurl = Jsoup.connect(urlnews).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();

                    titleNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.center-block div.text-block.news-box div.body a.row.no-decoration div.body div.news-title");
                    dateNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.center-block div.text-block.news-box div.body a.row.no-decoration div.body div.news-date");
                    coment = newsurl.select("div.wrapper div.content div.left-pane div.content div.center-block div.text-block.news-box div.body a.row.no-decoration div.body div.comment-blue-box");
                    imageNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.center-block div.text-block.news-box div.body a.row.no-decoration div.image img.thumb");
                    aboutNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.center-block div.text-block.news-box div.body a.row.no-decoration div.body div.news-text");
                    urlsNews = newsurl.select("div.wrapper div.content div.left-pane div.content div.center-block div.text-block.news-box div.body a.row.no-decoration");
                    url = urlsNews.iterator();
                    titles = titleNews.iterator();
                    date = dateNews.iterator();
                    comentit = coment.iterator();
                    imagesNews = imageNews.iterator();
                    about = aboutNews.iterator();
                    // The loop runs while images remain and calls next() on the other five
                    // iterators without checking them, so every selector must match the same
                    // number of rows; a shorter list throws and ends the load.
                    while (imagesNews.hasNext()) {
                        Element title = (Element) titles.next();
                        Element comment = (Element) comentit.next();
                        Element dat = (Element) date.next();
                        Element img = (Element) imagesNews.next();
                        Element text = (Element) about.next();
                        Element urlN = (Element) url.next();
                        String im = img.attr("src");
                        String da = dat.text();
                        String com = comment.text();
                        comms.add(com);
                        String hr = urlN.attr("href");
                        // The href is site-relative, so the host is prefixed; NewsAbout later
                        // strips this same prefix plus "/news/id" to get the comment id.
                        String url = "http://www.fenvanix.tv" + hr;
                        String ab = text.text();
                        String ti = title.text();
                        // The src lacks a scheme, so "http:" is prefixed; the result is kept in
                        // the field imageUrl and in imageUrls.
                        imageUrl = "http:" + im;
                        cards.add(new CardNewsArrayList(ti, da, com, imageUrl,ab));
                        urls.add(url);
                        images.add(imageUrl);
                    }
                } catch (Exception e) { Log.w("News", e);
                    // Any failure stops the remaining pages, but rows added before it are kept. A
                    // page that could not be fetched after the first is asked for again next time.
                    if (e instanceof IOException && numpage > 1) numpage--;
                    break;}
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread even if a page failed; once a load brought rows, later loads
            // fetch two more pages.
            if (!cards.isEmpty()) check = 1;
            news.addAll(cards);
            aurl.addAll(urls);
            imageUrls.addAll(images);
            comments.addAll(comms);
            RVadapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
        }
    }
    public void listener(){
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managenews = new GridLayoutManager(getActivity(),2);
        }
        else{
            managenews = new LinearLayoutManager(getActivity());
        }
        rv.setLayoutManager(managenews);
        rv.setOnScrollListener(new EndlessRecyclerOnScrollListener(managenews) {
            @Override
            public void onLoadMore() {
                task = new Threadnews();
                task.execute();
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        int positional;
        // The first visible item is saved before the manager is replaced, then restored, so the
        // list stays in place across rotation.
        positional = managenews.findFirstVisibleItemPosition();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managenews = new GridLayoutManager(getActivity(),2);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            managenews = new LinearLayoutManager(getActivity());
        }
        rv.setLayoutManager(managenews);
        rv.setOnScrollListener(new EndlessRecyclerOnScrollListener(managenews) {
            @Override
            public void onLoadMore() {
                task = new Threadnews();
                task.execute();
            }
        });
        managenews.scrollToPositionWithOffset(positional,0);

    }
}
