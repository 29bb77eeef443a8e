/*
 * Fragment that lists every serial from the site's paged search, appending one page per load as
 * the user scrolls. A Threadall task posts the search with the current offset, parses the rows
 * into its own lists and appends them on the UI thread to three parallel lists of paths, names and
 * cards that share row positions. Pull to refresh cancels the running load, empties the lists and
 * starts again from offset 0, and tapping a row passes its address and name to SessionManager
 * before opening SerialActivity. Rotation swaps between a two-column grid and a single list while
 * keeping the first visible row.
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

public class AllSerials extends Fragment {

    public String url;
    /**
     * Row paths and names, kept index-aligned with aller so a tapped position picks both.
     */
    public ArrayList<String> aurl = new ArrayList<>();
    public ArrayList<String> names = new ArrayList<>();

    public List<AllSerialsCard> aller = new ArrayList<>();

    /**
     * Last parsed page and its selections, written by the background task.
     */
    public Document allser;
    public Elements nameser, poster, aboutser, mark;

    public ListAllSerialsAdapter lsadapter;
    public RecyclerView rec;
    /**
     * Typed as LinearLayoutManager so it can also hold the two-column GridLayoutManager, which
     * extends it.
     */
    public LinearLayoutManager llm;

    public SwipeRefreshLayout swipeContainer;

    public String urlallserials = "http://www.fenvanix.tv/series/";

    /**
     * 0 until a load succeeds or returns rows; onPostExecute uses it to tell a first load from a
     * next page.
     */
    public int check = 0;
    /**
     * Offset sent as the o parameter; each further page adds 10, and refresh resets it to 0.
     */
    public int page = 0;
    /**
     * The load started last; a pull to refresh cancels it, so its rows never land after the clear.
     */
    public Threadall task;

    public AllSerials() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_all_serials, container, false);

        return v;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rec = view.findViewById(R.id.recyc);
        lsadapter = new ListAllSerialsAdapter(getActivity(),aller);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llm = new GridLayoutManager(getActivity(), 2);

        } else {
            llm = new LinearLayoutManager(getActivity());
        }
        rec.setLayoutManager(llm);
        // Added once here; listener() and onConfigurationChanged swap the manager but keep this
        // decoration, so the spacing is not doubled.
        rec.addItemDecoration(new SpacesItemDecoration(15));
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                swipeContainer.setRefreshing(true);
                // Advanced before the task starts, since the task reads page in its background; a
                // failed empty load puts it back.
                page = page + 10;
                task = new Threadall();
                task.execute();

            }
        });

        swipeContainer = view.findViewById(R.id.refresh_all_serials);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                check = 0;
                page = 0;
                aller.clear();
                names.clear();
                aurl.clear();
                lsadapter.notifyDataSetChanged();
                // cancel(true) also interrupts the running fetch, and a cancelled AsyncTask never
                // reaches onPostExecute.
                if (task != null) task.cancel(true);
                // Installs a fresh layout manager and scroll listener for the emptied list.
                AllSerials.this.listener();
                task = new Threadall();
                task.execute();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        lsadapter.SetOnItemClickListener(new ListAllSerialsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A row tapped while the rows change has no position, or one past the lists.
                if (position < 0 || position >= aurl.size()) return;
                swipeContainer.setRefreshing(true);
                String href = aurl.get(position);
                String name = names.get(position);
                // The stored path gets the site host prepended; the intent carries no extras, so
                // the address and name travel only through SessionManager.
                String serialUrl = "http://www.fenvanix.tv" + href;
                SessionManager.getInstance().addURLString(serialUrl);
                SessionManager.getInstance().setNameSerial(name);
                Intent intent = new Intent(getActivity(), SerialActivity.class);
                startActivity(intent);
                // startActivity returns before the new screen appears, so the spinner is cleared
                // at once.
                swipeContainer.setRefreshing(false);
            }
        });

        // check becomes 1 after a first load that did not fail empty, so when the view is
        // recreated it reuses the loaded list instead of fetching it again.
        if (check == 0) {
            swipeContainer.setRefreshing(true);
            rec.setAdapter(lsadapter);
            task = new Threadall();
            task.execute();
        }else {
            // aller kept its rows across the view's recreation, so only the adapter is reattached.
            rec.setAdapter(lsadapter);

        }
    }

    /**
     * Unlike the scroll listener in onViewCreated, this one does not turn on the refresh spinner
     * while loading.
     */
    public void listener(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llm = new GridLayoutManager(getActivity(), 2);

        } else {
            llm = new LinearLayoutManager(getActivity());
        }
        rec.setLayoutManager(llm);
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                page = page + 10;
                task = new Threadall();
                task.execute();

            }
        });
    }

    /**
     * Called only when the hosting activity handles the configuration change itself; otherwise the
     * view is rebuilt and onViewCreated picks the manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Read from the old manager before it is replaced and restored at the end, so the same row
        // stays at the top.
        int position = llm.findFirstVisibleItemPosition();


        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llm = new GridLayoutManager(getActivity(), 2);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llm = new LinearLayoutManager(getActivity());
        }
        rec.setLayoutManager(llm);
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                page = page + 10;
                task = new Threadall();
                task.execute();

            }
        });
        llm.scrollToPositionWithOffset(position,0);
    }

    /**
     * Fetches one page at the current offset into lists of its own; onPostExecute appends them to
     * the shared lists on the UI thread.
     */
    public class Threadall extends AsyncTask<String, Void, String> {

        ArrayList<String> hrefs = new ArrayList<>();
        ArrayList<String> serialNames = new ArrayList<>();
        ArrayList<AllSerialsCard> cards = new ArrayList<>();

        @Override
        protected String doInBackground(String... strings) {
            try {
                // POST with the offset in o; the other parameters are the same on every load.
                allser = Jsoup.connect(urlallserials)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act", "serial")
                        .data("type", "search")
                        .data("o", String.valueOf(page))
                        .data("s", "3")
                        .data("t", "0")
                        .post();

                nameser = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.body div.name-ru");
                poster = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.picture-box img.thumb");
                aboutser = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.body div.details-pane");
                mark = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.mark-green-box");
                Elements hrefsall = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row a[href]");

                Iterator<Element> nameiter = nameser.iterator();
                Iterator<Element> posteriter = poster.iterator();
                Iterator<Element> aboutiter = aboutser.iterator();
                Iterator<Element> markiter = mark.iterator();
                Iterator<Element> allhrefs = hrefsall.iterator();

                // The five selections are walked in step by the name count; a list shorter than
                // the names makes next() throw, which ends the page with the rows gathered so far
                // and the error text as result.
                while (nameiter.hasNext()){
                    Element singleName = nameiter.next();
                    Element singlePoster = posteriter.next();
                    Element singleAbout = aboutiter.next();
                    Element singleMark = markiter.next();
                    Element singleHref = allhrefs.next();

                    url = singleHref.attr("href");
                    hrefs.add(url);

                    String serialName = singleName.text();
                    serialNames.add(serialName);
                    String poster = singlePoster.attr("src");
                    String about = singleAbout.text();
                    String mark = singleMark.text();
                    // poster src is protocol-relative
                    poster = "http:" + poster;

                    cards.add(new AllSerialsCard(serialName, poster, about, mark));

                }

            } catch (Exception e) {
                Log.w("AllSerials", e);
                // The error text marks failure for onPostExecute; null marks success.
                return e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // A failed load that gave no rows is not marked done, and a failed next page puts its
            // offset back, so the next load asks for that page again.
            if (aVoid == null || !cards.isEmpty()) check = 1;
            else if (check == 1) page = page - 10;
            // Example: with check 1 and page 10, a failure with no rows sets page back to 0, so
            // the next scroll asks for offset 10 again. The toast shows for any failure, even one
            // that still brought rows.
            if (aVoid != null)
                Toast.makeText(rec.getContext(), "Ошибка загрузки, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
            // Rows gathered before a failure are still appended, and since they set check the
            // offset stays advanced.
            aurl.addAll(hrefs);
            names.addAll(serialNames);
            aller.addAll(cards);

            lsadapter.notifyDataSetChanged();
            // Stops the spinner that a refresh, the first load or the first scroll listener turned
            // on.
            swipeContainer.setRefreshing(false);
        }
    }



}
