/*
 * Shows a paged list of series, fetched by posting a search form to the site and scraping the
 * reply with Jsoup. Each load runs in a ThreadBookMark task that builds its rows off the UI thread
 * and appends them to three parallel lists in onPostExecute. The adapter reads the card list, and
 * a tap looks up the same position in the link and title lists. Scrolling to the end raises the
 * offset by 10 and starts another task, while a pull to refresh clears everything and restarts at
 * offset 0.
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
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookMarkFragment extends Fragment {

    /**
     * Links, titles and cards are parallel lists: index i in each describes the same row, so they
     * are appended together in onPostExecute and cleared together on refresh.
     */
    public ArrayList<String> aurl = new ArrayList<>();
    public ArrayList<String> names = new ArrayList<>();
    /**
     * Handed to the adapter in onViewCreated; notifyDataSetChanged follows every change to it.
     */
    public List<AllSerialsCard> aller = new ArrayList<>();
    /**
     * Holds the href of the last row read; the background task writes it.
     */
    public String url;
    /**
     * The parsed page and its selections are written by the background task and, in the shown
     * code, read only inside it.
     */
    public Document allser;
    public Elements nameser;
    public Elements poster;
    public Elements aboutser;
    public Elements mark;
    public ListAllSerialsAdapter lsadapter;
    public String urlallserials = "https://www.fenvanix.tv/series/";
    public RecyclerView rec;
    public SwipeRefreshLayout swipeContainer;
    public LinearLayoutManager llm;
    /**
     * Stays 0 until a load finishes without failing empty. onViewCreated fetches only while it is
     * 0, and onPostExecute uses it to tell a failed first page from a failed later one.
     */
    public int check = 0;
    /**
     * Offset sent as the "o" form field: 0 for the first page, then 10, 20 and so on, one step per
     * load-more.
     */
    public int page = 0;
    /**
     * The load started last; a pull to refresh cancels it, so its rows never land after the clear.
     */
    public ThreadBookMark task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_mark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rec = view.findViewById(R.id.bookmarkRV);
        lsadapter = new ListAllSerialsAdapter(getActivity(), aller);
        // Two columns in landscape, one otherwise; GridLayoutManager extends LinearLayoutManager,
        // so llm can hold either.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            llm = new GridLayoutManager(getActivity(),2);
        else
            llm = new LinearLayoutManager(getActivity());
        rec.setLayoutManager(llm);
        rec.addItemDecoration(new SpacesItemDecoration(15));
        // Each onLoadMore raises the offset before starting the task, because doInBackground reads
        // page when it sends the request.
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                try {
                    page = page + 10;
                    task = new ThreadBookMark();
                    task.execute();
                }catch (Exception e){
                    Log.w("BookMarkFragment", e);
                }
            }
        });
        swipeContainer = view.findViewById(R.id.refresh_bookmark);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Resetting check to 0 means a failed refresh leaves the offset at 0 instead of
                // stepping it back by 10.
                page = 0; check = 0; names.clear(); aller.clear(); aurl.clear();
                lsadapter.notifyDataSetChanged();
                if (task != null) task.cancel(true);
                // listener() installs a new layout manager and scroll listener, so any state the
                // old listener kept about the cleared rows is dropped.
                listener();
                task = new ThreadBookMark();
                task.execute();
            }
        });
        swipeContainer.setColorSchemeResources( android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        lsadapter.SetOnItemClickListener(new ListAllSerialsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A row tapped while the rows change has no position, or one past the lists.
                if (position < 0 || position >= aurl.size()) return;
                String turl = aurl.get(position);
                String tnames = names.get(position);
                // The stored href is a site path, joined here to the site root. The link and title
                // go into the SessionManager singleton, and SerialActivity starts with no extras.
                String newurl = "http://www.fenvanix.tv" + turl;
                SessionManager.getInstance().addURLString(newurl);
                SessionManager.getInstance().setNameSerial(tnames);
                Intent intent = new Intent(getActivity(), SerialActivity.class);
                startActivity(intent);
            }
        });
        // check is set to 1 only after a fetch that did not fail empty, so a view recreated later
        // reuses the loaded rows instead of fetching the first page again.
        if(check == 0){
            swipeContainer.setRefreshing(true);
            rec.setAdapter(lsadapter);
            task = new ThreadBookMark();
            task.execute();
        }
        else {
            rec.setAdapter(lsadapter);
        }
    }

    /**
     * Fetches one page of the series list at the current offset into lists of its own;
     * onPostExecute appends them to aurl, names and aller on the UI thread.
     */
    public class ThreadBookMark extends AsyncTask<String, Void, String> {
        /**
         * Rows are gathered in the task's own lists and reach the shared ones only in
         * onPostExecute, which AsyncTask skips for a cancelled task.
         */
        ArrayList<String> hrefs = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<AllSerialsCard> cards = new ArrayList<>();

        @Override
        protected String doInBackground(String... strings) {
            try {
                Map<String, String> cookies = SessionManager.getInstance().getCookies();
                // Posts the search form with the session cookies; the offset is taken from page at
                // this moment.
                allser = Jsoup.connect(urlallserials).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act","serial")
                        .data("type", "search")
                        .data("o", String.valueOf(page))
                        .data("s", "1")
                        .data("t", "99")
                        .cookies(cookies)
                        .post();
                // Each selection picks one kind of element inside the rows of the series list, in
                // document order.
                nameser = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.body div.name-ru");
                poster = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.picture-box img.thumb");
                aboutser = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.body div.details-pane");
                mark = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.mark-green-box");
                Elements sub =  allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row a[href]");
                Iterator<Element> itname = nameser.iterator();
                Iterator<Element> itposter = poster.iterator();
                Iterator<Element> itabout = aboutser.iterator();
                Iterator<Element> itmark = mark.iterator();
                Iterator<Element> ithref = sub.iterator();
                // The name matches drive the loop and the other iterators advance in step, so the
                // i-th name pairs with the i-th poster, details, mark and link. If another
                // selection runs out first, next() throws NoSuchElementException and the catch
                // returns an error; the rows built so far are still appended, along with the error
                // toast.
                while (itname.hasNext()) {
                    Element curname = itname.next();
                    Element curposter = itposter.next();
                    Element curabout = itabout.next();
                    Element curmark = itmark.next();
                    Element curhref = ithref.next();
                    url = curhref.attr("href");
                    hrefs.add(url);
                    String tnames = curname.text();
                    titles.add(tnames);
                    String posterurl = curposter.attr("src");
                    String About = curabout.text();
                    String Mark = curmark.text();
                    String newur = "http:" + posterurl;
                    cards.add(new AllSerialsCard(tnames, newur, About, Mark));
                }
            }catch (Exception e){
                Log.w("BookMarkFragment", e);
                return e.toString();
            }
            // A null result means the page was read; onPostExecute runs after a failed request
            // too.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread, so the adapter is notified and the spinner stopped here
            // rather than in the background.
            // A failed load that gave no rows is not marked done, and a failed next page puts its
            // offset back, so the next load asks for that page again.
            if (s == null || !cards.isEmpty()) check = 1;
            else if (check == 1) page = page - 10;
            // Under the rule above, a load at offset 20 that fails with no rows sets page to 10,
            // so the next scroll asks for 20 again. Any failure shows the toast, even one that
            // still produced rows.
            if (s != null)
                Toast.makeText(rec.getContext(), "Ошибка загрузки, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
            // Appended in the same order to all three lists, which keeps them parallel.
            aurl.addAll(hrefs);
            names.addAll(titles);
            aller.addAll(cards);
            lsadapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Rebuilds the layout manager for the current orientation and a fresh scroll listener bound to
     * it. It uses rec, so onViewCreated must have run first.
     */
    public void listener(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            llm = new GridLayoutManager(getActivity(),2);
        else
            llm = new LinearLayoutManager(getActivity());
        rec.setLayoutManager(llm);
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                try {
                    page = page + 10;
                    task = new ThreadBookMark();
                    task.execute();
                }catch (Exception e){
                    Log.w("BookMarkFragment", e);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The first visible row is read from the old manager before it is replaced, then restored
        // once the new one is set. A portrait list showing row 7 opens in the two-column grid with
        // row 7 at the top.
        int pos = llm.findFirstVisibleItemPosition();
        // An orientation that is neither landscape nor portrait keeps the current manager, which
        // is still set again with a new listener.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            llm = new GridLayoutManager(getActivity(),2);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            llm = new LinearLayoutManager(getActivity());
        }
        rec.setLayoutManager(llm);
        // The scroll listener is rebuilt because it was created with the old manager.
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                try {
                    page = page + 10;
                    task = new ThreadBookMark();
                    task.execute();
                }catch (Exception e){
                    Log.w("BookMarkFragment", e);
                }
            }
        });
        llm.scrollToPositionWithOffset(pos,0);
    }
}
