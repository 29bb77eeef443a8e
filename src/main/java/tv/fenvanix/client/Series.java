/*
 * Shows a paged list of series episodes scraped from the site's new-releases pages, and opens a
 * detail screen for a tapped row. Threadserialus fetches pages in the background with jsoup and
 * parses each row into a serial plus four parallel string lists. Its onPostExecute appends them
 * all at once, so index i matches across serials, url, serieA, nameSerieA and comments. The fields
 * check, numpage and urlseries carry paging state between loads: a first load reads pages 1 to 3,
 * each load-more reads the next two, and a pull to refresh resets the state and reloads. Layout
 * follows orientation, with two columns in landscape and one otherwise.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class Series extends Fragment {

    public RecyclerView list;
    public ListSeriesAdapter la;
    public SwipeRefreshLayout swipeContainer;
    /**
     * Holds either a GridLayoutManager or a plain LinearLayoutManager, since the grid is a
     * subclass. It is replaced on refresh and on rotation, each time with a new scroll listener
     * bound to it.
     */
    public LinearLayoutManager manageser;

    /**
     * Backs the adapter directly. Rows are only appended in onPostExecute or cleared on refresh,
     * and the adapter is notified after each change.
     */
    public List<serial> serials = new ArrayList<serial>();

    public org.jsoup.nodes.Document series;

    public org.jsoup.select.Elements nameSerial, imageSerial,
            seriesSerial, markSerial;

    /**
     * Parallel to serials: entry i holds the relative link of row i, and serieA, nameSerieA and
     * comments hold its episode text, name and comment box text in the same order.
     */
    public ArrayList<String> url = new ArrayList<String>();
    public ArrayList<String> serieA = new ArrayList<String>();
    public ArrayList<String> nameSerieA = new ArrayList<String>();
    public ArrayList<String> comments = new ArrayList<String>();

    /**
     * Address of the page fetched next. It is rewritten for every page after the first, while
     * urlseriesBase stays as the fixed base.
     */
    public String urlseries = "http://www.fenvanix.tv/new/";
    public String urlseriesBase = "http://www.fenvanix.tv/new/";
    /**
     * urlpage is rebuilt from urlpagePrefix and numpage for each page after the first;
     * urlpagePrefix itself is never changed.
     */
    public String urlpage = "page_";
    public String urlpagePrefix = "page_";
    public String imageUrl;
    /**
     * Number of the last page read. check is 0 until a first load has brought rows.
     */
    public int numpage = 1;
    public int check = 0;
    /**
     * Becomes true after the first page ever read and is not reset in this class, so only the
     * first load of this fragment instance records the top row for AlarmReceiver.
     */
    public Boolean prefAlarm = false;
    /**
     * The load started last; a pull to refresh cancels it, so its rows never land after the clear.
     */
    public Threadserialus task;

    public Series() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_series,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        list = v.findViewById(R.id.list);
        la = new ListSeriesAdapter(this.getActivity(), serials);

        // Landscape gets a two-column grid, any other orientation a single column.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            manageser = new GridLayoutManager(getActivity(), 2);
        } else {
            manageser = new LinearLayoutManager(getActivity());
        }

        list.setLayoutManager(manageser);

        int spacingInPixels = 15;
        list.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        // Each call of onLoadMore starts a new task, which reads the next two pages because check
        // is already 1 by then.
        list.setOnScrollListener(new EndlessRecyclerOnScrollListener(manageser) {
            @Override
            public void onLoadMore() {
                task = new Threadserialus();
                task.execute();
            }
        });

        la.SetOnItemClickListener(new ListSeriesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // A row tapped while the rows change has no position, or one past the lists.
                if (position < 0 || position >= url.size()) return;

                swipeContainer.setRefreshing(true);
                // All four lists share the index of the tapped row. The stored link is a path, so
                // the host is prefixed below to form the full address.
                String serie = serieA.get(position);
                String name = nameSerieA.get(position);
                String url = Series.this.url.get(position);
                String comments = Series.this.comments.get(position);
                url = "http://www.fenvanix.tv" + url;

                Intent openSerial = new Intent(getActivity(), SerieActivity.class);
                openSerial.putExtra("serie", serie);
                openSerial.putExtra("name", name);
                openSerial.putExtra("url", url);
                openSerial.putExtra("comments", comments);
                startActivity(openSerial);
                swipeContainer.setRefreshing(false);
            }
        });

        // Looked up after the click listener is set, which works because the listener reads it
        // only when a row is tapped.
        swipeContainer = v.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the parallel lists and serials together so indexes stay aligned, and
                // returns paging state to page 1 so the next load reads three pages again.
                url.clear();
                nameSerieA.clear();
                serieA.clear();
                comments.clear();
                check = 0;
                numpage = 1;
                urlpage = "page_";
                urlseries = "http://www.fenvanix.tv/new/";
                serials.clear();
                la.notifyDataSetChanged();
                if (task != null) task.cancel(true);
                // Replaces the layout manager and scroll listener with new instances, so nothing
                // from before the refresh stays attached to the list.
                listener();
                task = new Threadserialus();
                task.execute();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // check is an instance field, so when only the view is rebuilt after rows were loaded, the
        // existing rows are shown again without a fetch.
        if (check == 0) {
            swipeContainer.setRefreshing(true);
            list.setAdapter(la);
            task = new Threadserialus();
            task.execute();
        }else{
            list.setAdapter(la);
        }
    }

    /**
     * Sets up the layout manager and load-more listener for the current orientation, the same way
     * onViewCreated does; the refresh uses it.
     */
    public void listener(){
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            manageser = new GridLayoutManager(getActivity(), 2);
        } else {
            manageser = new LinearLayoutManager(getActivity());
        }

        list.setLayoutManager(manageser);
        list.setOnScrollListener(new EndlessRecyclerOnScrollListener(manageser) {
            @Override
            public void onLoadMore() {
                task = new Threadserialus();
                task.execute();
            }
        });
    }

    /**
     * A fresh instance is made for every load, since an AsyncTask runs only once. Its buffers
     * reach the shared lists only through onPostExecute on the main thread.
     */
    public class Threadserialus extends AsyncTask<String, Void, String> {

        String firstserie = "";
        String firstname = "";
        // Parsed here in the background; onPostExecute adds them to the screen's lists.
        ArrayList<serial> rows = new ArrayList<serial>();
        ArrayList<String> hrefs = new ArrayList<String>();
        ArrayList<String> episodes = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> comms = new ArrayList<String>();

        protected String doInBackground(String... urls) {
            try {
                // The first load reads three pages, every later one the next two.
                int t = 2;
                if (check == 0) {
                    t = 3;
                    // A first load starts from the first page, whatever a cancelled load left.
                    numpage = 1;
                    urlseries = urlseriesBase;
                }
                while (t > 0) {
                    // Only the first pass of a first load, with t still 3, skips this, so page 1
                    // is read from the base address without a page suffix.
                    if (t < 3) {
                        numpage = numpage + 1;
                        urlpage = urlpagePrefix + numpage;
                        urlseries = urlseriesBase + urlpage;
                    }
                    t--;

                    // Blocking GET with a desktop browser user agent; each page replaces the
                    // shared series document.
                    series = Jsoup.connect(urlseries)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .get();

                    // The six selections run over the same list block and are paired by position:
                    // the i-th element of each belongs to the i-th row.
                    nameSerial = series.select("div.text-block.serials-list div.body div.row div.body div.name-ru");
                    imageSerial = series.select("div.text-block.serials-list div.body div.row div.picture-box img.thumb");
                    seriesSerial = series.select("div.text-block.serials-list div.body div.row div.picture-box div.overlay div.left-part");
                    markSerial = series.select("div.text-block.serials-list div.body div.row div.mark-green-box");

                    org.jsoup.select.Elements comment = series.select("div.text-block.serials-list div.body div.row a.comment-blue-box");
                    org.jsoup.select.Elements href = series.select("div.text-block.serials-list div.body div.row a[style]");

                    // Only the top row of the first page read records the name and episode. If the
                    // page has no names, first() returns null and the resulting exception ends the
                    // load in the catch.
                    if (!prefAlarm) {
                        firstname = nameSerial.first().text();
                        firstserie = seriesSerial.first().text();
                        prefAlarm = true;
                    }

                    Iterator<Element> name = nameSerial.iterator();
                    Iterator<Element> images = imageSerial.iterator();
                    Iterator<Element> ser = seriesSerial.iterator();
                    Iterator<Element> marks = markSerial.iterator();
                    Iterator<Element> hr = href.iterator();
                    Iterator<Element> com = comment.iterator();

                    // The image count drives the loop. If any other selection has fewer elements,
                    // next() throws, the catch ends the load, and rows parsed before that are
                    // still added.
                    while (images.hasNext()) {
                        Element nameEl = name.next();
                        Element imageEl = images.next();
                        Element episodeEl = ser.next();
                        Element markEl = marks.next();
                        Element hrefEl = hr.next();
                        String comm = com.next().text();
                        comms.add(comm);
                        String link = hrefEl.attr("href");
                        hrefs.add(link);
                        String src = imageEl.attr("src");
                        String episode = episodeEl.text();
                        episodes.add(episode);
                        String nameText = nameEl.text();
                        names.add(nameText);
                        String markText = markEl.text();
                        imageUrl = "http:" + src;
                        rows.add(new serial(nameText, imageUrl, episode, markText, comm));

                    }
                }

            } catch (Exception e) {
                    // Network and parse failures are only logged. onPostExecute still runs, so the
                    // refresh indicator is cleared either way. A page that could not be fetched
                    // after the first is asked for again by the next load.
                    Log.w("Series", e);
                    // Example: a failure on page_4 sets numpage back to 3, so the next load asks
                    // for page_4 and page_5 again. Other exceptions leave numpage as it was.
                    if (e instanceof IOException && numpage > 1) numpage = numpage - 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // Both values are set only by the task that read the first page while prefAlarm was
            // false, so at most one load passes them on.
            if(!firstname.isEmpty() && !firstserie.isEmpty())
                new AlarmReceiver().setPref(list.getContext(), firstname, firstserie);

            // Marks the first load as done once it brought rows, so every later load reads two
            // pages.
            if (!rows.isEmpty()) check = 1;
            // All five lists are appended in one step on the main thread, which keeps index i the
            // same row in each.
            url.addAll(hrefs);
            serieA.addAll(episodes);
            nameSerieA.addAll(names);
            comments.addAll(comms);
            serials.addAll(rows);
            la.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Read from the old manager before it is replaced, then restored at the end so the same
        // row stays at the top after rotation.
        int currentPosition = manageser.findFirstVisibleItemPosition();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manageser = new GridLayoutManager(getActivity(), 2);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            manageser = new LinearLayoutManager(getActivity());
        }

        list.setLayoutManager(manageser);
        list.setOnScrollListener(new EndlessRecyclerOnScrollListener(manageser) {
            @Override
            public void onLoadMore() {
                task = new Threadserialus();
                task.execute();
            }
        });
        manageser.scrollToPositionWithOffset(currentPosition, 0);
    }
}
