/*
 * Loads a serial's season guide page and turns it into season cards, each holding its episode
 * cards, for an ExpandableItemAdapter. ThreadSeries parses in the background into its own lists.
 * Only onPostExecute, on the main thread, copies those lists into the list the adapter shows. A
 * pull to refresh empties the shown lists, cancels the running load and starts a new one.
 */
package tv.fenvanix.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GuideSeries extends Fragment {

    /**
     * The same ArrayList object is handed to the adapter. Changes to it show up only after
     * notifyDataSetChanged.
     */
    public ArrayList<MultiItemEntity> list = new ArrayList<>();
    /**
     * Gets one id per season. names gets the season name once for every episode, so the two lists
     * don't run in step.
     */
    public ArrayList<String> idList = new ArrayList<>();
    public RecyclerView mRecyclerView;
    public LinearLayoutManager llm;
    public ArrayList<String> names = new ArrayList<>();
    public String url, id;
    public SwipeRefreshLayout swipe;
    public ExpandableItemAdapter adapter;
    /**
     * Scratch fields that the background parse overwrites for every episode.
     */
    public String[] urlSeries;
    public Map<String, String> cook = SessionManager.getInstance().getCookies();
    public String[] arg;
    /**
     * Read once, when the fragment is built. It decides both whether cookies are sent and whether
     * download buttons show.
     */
    public int logged = SessionManager.getInstance().getInLogin();
    /** The load started last; a pull to refresh cancels it, so its rows never land. */
    public AsyncTask<String, Void, String> load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_series, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.rvGuide);
        // The adapter is built over the list field itself, which is what lets onPostExecute fill
        // the list in place.
        adapter = new ExpandableItemAdapter(getActivity(), list);
        llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(2));
        swipe = view.findViewById(R.id.refresh_guide_series);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The lists are cleared and the adapter told before the reload starts.
                names.clear();
                idList.clear();
                list.clear();
                adapter.notifyDataSetChanged();
                if (load != null) load.cancel(true);
                load = new ThreadSeries().execute();
            }
        });
        swipe.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Turns the spinner on by hand for the first load. A pull shows it by itself, and
        // onPostExecute turns it off in both cases.
        swipe.setRefreshing(true);
        load = new ThreadSeries().execute();
    }

    public class ThreadSeries extends AsyncTask<String, Void, String> {
        /**
         * The season card being filled. Each episode found in the inner loop is attached to it.
         */
        SeasonCard seasonCard;
        // Filled in the background and added to the fragment's lists in onPostExecute.
        ArrayList<MultiItemEntity> rows = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>(), seasons = new ArrayList<>();
        /**
         * Set when the parse threw. Rows finished before the error are still added.
         */
        boolean failed;

        @Override
        protected String doInBackground(String... strings) {
            try {
                // sort_1 is part of the seasons page path. The session cookies are sent (over https)
                // only when logged == 1.
                url = SessionManager.getInstance().getURLSerial() + "/seasons/sort_1";
                Document doc;
                if (logged == 1) {
                    doc = Jsoup.connect(url.replaceFirst("^http:", "https:")).
                            userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").cookies(cook).get();
                } else {
                    doc = Jsoup.connect(url).
                            userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").get();
                }
                // One block per season. Each block gives one SeasonCard and its episode cards.
                Elements seasonBlocks = doc.select("div.left-pane div.series-block div.serie-block");
                Iterator<Element> seasonIterator = seasonBlocks.iterator();
                while (seasonIterator.hasNext()) {
                    Element season = seasonIterator.next();
                    String seasonName = season.select("h2").text();
                    String about = season.select("div.movie-details-block div.body div.details").html();
                    String urlImage = season.select("div.movie-details-block div.movie-cover-box img[src]").attr("src");
                    String mark = season.select("div.movie-details-block div.mark-green-box").text();
                    String seasonCode = season.select("div.movie-details-block div[data-code]").attr("data-code");
                    String pre = season.select("div.movie-details-block div.external-btn").attr("class");
                    // Falls back to the second button class when a season has no first-style
                    // button.
                    if (pre.isEmpty()) {
                        pre = season.select("div.movie-details-block div.external-btn2").attr("class");
                    }
                    // An inactive button on the page marks the season as not downloadable.
                    boolean isDown = pre.contains("external-btn inactive") || pre.contains("external-btn2 inactive");
                    // The "-999" suffix makes every season id three dash parts long, the form the
                    // torrent lookup splits into c, s and e.
                    ids.add(seasonCode + "-999");
                    // The image src is treated as protocol-relative and is turned into an http
                    // URL.
                    urlImage = "http:" + urlImage;
                    urlImage = urlImage.replace("t_", "");
                    final String id = seasonCode + "-999";
                    if (isDown) {
                        seasonCard = new SeasonCard(seasonName, urlImage, about, mark, true, id);
                    } else {
                        seasonCard = new SeasonCard(seasonName, urlImage, about, mark, false, id);
                    }
                    // The four cell lists are walked in step by row. If one of them has fewer
                    // cells than the titles, next() throws, and the catch below ends the whole
                    // parse as failed.
                    Elements listSeries = season.select("table.movie-parts-list tbody tr td.beta");
                    Elements rating = season.select("table.movie-parts-list tbody tr td.epsilon div.mark-green-box");
                    Elements rel = season.select("table.movie-parts-list tbody tr td.zeta div");
                    Elements comments = season.select("table.movie-parts-list tbody tr td.epsilon div.comment-blue-box");
                    Iterator<Element> seriesIterator = listSeries.iterator();
                    Iterator<Element> ratingIterator = rating.iterator();
                    Iterator<Element> relIterator = rel.iterator();
                    Iterator<Element> commentsIterator = comments.iterator();
                    while (seriesIterator.hasNext()) {
                        Element series = seriesIterator.next();
                        Element rate = ratingIterator.next();
                        Element download = relIterator.next();
                        String commentsText = commentsIterator.next().text();
                        final boolean isOut = download.attr("class").contains("external-btn inactive");
                        // Removes the season and episode words: a title "2 сезон 5 серия" becomes
                        // "2 5", then splits into ["2", "5"].
                        final String seasonNumber = series.text().replaceAll("\\s" + "сезон", "").replaceAll("\\s" + "серия", "");
                        urlSeries = seasonNumber.split(" ");
                        String url1;
                        final String id1;
                        try {
                            // Takes the series code from the first season's id, also for a row
                            // whose title has no episode number.
                            arg = ids.get(0).split("\\b-");
                            // For "2 5" this gives <serial URL>/season_2/episode_5.
                            url1 = SessionManager.getInstance().getURLSerial() + "/season_" + urlSeries[0] + "/episode_" + urlSeries[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            url1 = "";
                        }
                        String nameSerie = series.text();
                        seasons.add(seasonName);
                        String rateText = rate.text();
                        // The code from the first season id plus the title numbers: with code 10
                        // and "2 5" the id becomes 10-2-5.
                        id1 = arg[0] + "-" + seasonNumber.replaceAll(" ", "-");
                        if (isOut) {
                            seasonCard.addSubItem(new SerieCard(nameSerie, rateText, url1, true, id1, commentsText));
                        } else {
                            seasonCard.addSubItem(new SerieCard(nameSerie, rateText, url1, false, id1, commentsText));
                        }
                    }
                    // A season is added only after all its episodes are attached, so a parse that
                    // fails midway leaves out the half-built season.
                    rows.add(seasonCard);
                }
            } catch (Exception e) {
                failed = true;
                Crashlytics.logException(e);
                Log.w("GuideSeries", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs even after a failed load, so the list shows whatever was parsed before the
            // error, and the user is told of it.
            names.addAll(seasons);
            idList.addAll(ids);
            list.addAll(rows);
            adapter.notifyDataSetChanged();
            if (failed) {
                // The toast uses the RecyclerView's context.
                Toast.makeText(mRecyclerView.getContext(), "Не удалось загрузить гид по сериям!", Toast.LENGTH_SHORT).show();
            }
            swipe.setRefreshing(false);
        }
    }
}
