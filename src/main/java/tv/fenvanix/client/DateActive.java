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

public class DateActive extends Fragment {

    public RecyclerView recycler;
    public SwipeRefreshLayout swipeContainer;
    public LinearLayoutManager managedate;
    public DateActiveAdapter DAadapter;
    public List<DateCard> dates = new ArrayList<>();
    public Elements titleDate,seriesDate,nameDate,imageDate,dateDate;
    public Document dateurl;
    public String posterPrefix,posterSuffix,urldate;
    public Iterator title,series,image,name,date;

    public ArrayList<String> listurls= new ArrayList<>();
    public int check =0;
    /**
     * The load started last; a pull to refresh cancels it, so its rows never land after the clear.
     */
    public Threaddate task;

    public DateActive() {
        urldate = "https://www.fenvanix.tv/schedule/";
        posterPrefix = "http://static.fenvanix.tv/Images/";
        posterSuffix = "/Posters/image.jpg";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_date_active, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DAadapter = new DateActiveAdapter(getActivity(), dates);
        recycler = view.findViewById(R.id.recycler);
        // Landscape shows two columns. GridLayoutManager is a subclass of LinearLayoutManager, so
        // both fit in managedate.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managedate = new GridLayoutManager(getActivity(), 2);
        }
        else{
            managedate = new LinearLayoutManager(getActivity());
        }
        recycler.setLayoutManager(managedate);
        recycler.addItemDecoration(new SpacesItemDecoration(15));
        swipeContainer = view.findViewById(R.id.refresh_date);
        swipeContainer.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Both lists are cleared before the reload so that the positions in
                        // listurls and dates start again at 0 together.
                        check = 0;
                        listurls.clear();
                        dates.clear();
                        DAadapter.notifyDataSetChanged();
                        if (task != null) task.cancel(true);
                        task = new Threaddate();
                        task.execute();
                    }
                });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        DAadapter.SetOnItemClickListener(new DateActiveAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A row tapped while the rows change has no position, or one past the lists.
                if (position < 0 || position >= listurls.size()) return;
                swipeContainer.setRefreshing(true);
                // listurls holds site-relative paths, so the host is added in front here.
                String url = "https://www.fenvanix.tv"+listurls.get(position);
                SessionManager.getInstance().addURLString(url);
                Intent intent = new Intent(getActivity(),SerialActivity.class);
                startActivity(intent);
                swipeContainer.setRefreshing(false);
            }
        });

        // check is 0 only before a first load that brought rows or did not fail, or after a pull
        // to refresh. Otherwise
        // the list kept in the fragment fields is shown again without a network call.
        if(check==0) {
            swipeContainer.setRefreshing(true);
            recycler.setAdapter(DAadapter);
            task = new Threaddate();
            task.execute();
        }
        else{
            recycler.setAdapter(DAadapter);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the first visible row before the layout manager is replaced, then scrolls back to
        // it, so the same row stays at the top after rotation.
        int pos = managedate.findFirstVisibleItemPosition();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            managedate = new GridLayoutManager(getActivity(), 2);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            managedate = new LinearLayoutManager(getActivity());
        }
        recycler.setLayoutManager(managedate);
        managedate.scrollToPositionWithOffset(pos,0);
    }

    /**
     * Fetches the schedule page with the session cookies into lists of its own; onPostExecute adds
     * them to dates and listurls on the UI thread and tells the adapter.
     */
    public class Threaddate extends AsyncTask<String, Void, String> {
        ArrayList<DateCard> cards = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params) {
                try {
                    Map<String, String> cookies = SessionManager.getInstance().getCookies();
                    dateurl = Jsoup.connect(urldate)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .cookies(cookies)
                            .get();
                    imageDate = dateurl.select("div.wrapper div.content div.left-pane div.schedule-list-page div.content div.center-block table.schedule-list tbody tr td.alpha div.movie-block-pane div.cover img");
                    titleDate = dateurl.select("div.wrapper div.content div.left-pane div.schedule-list-page div.content div.center-block table.schedule-list tbody tr td.alpha div.movie-block-pane div.title-block div.ru");
                    seriesDate = dateurl.select("div.wrapper div.content div.left-pane div.schedule-list-page div.content div.center-block table.schedule-list tbody tr td.beta div.serie-number-box div.count");
                    nameDate = dateurl.select("div.wrapper div.content div.left-pane div.schedule-list-page div.content div.center-block table.schedule-list tbody tr td.gamma");
                    dateDate= dateurl.select("div.wrapper div.content div.left-pane div.schedule-list-page div.content div.center-block table.schedule-list tbody tr td.delta");
                    Elements urls=dateurl.select("div.wrapper div.content div.left-pane div.schedule-list-page div.content div.center-block table.schedule-list tbody tr td.alpha");
                    title = titleDate.iterator();
                    date = dateDate.iterator();
                    series = seriesDate.iterator();
                    image = imageDate.iterator();
                    name = nameDate.iterator();
                    Iterator urlsec = urls.iterator();
                    // Every selector list is walked in step with name. If any list has fewer
                    // elements than nameDate, next() throws, the catch stops the loop, and only
                    // the rows read so far are kept.
                    while (name.hasNext()) {
                        Element titleel = (Element) title.next();
                        Element imageel = (Element) image.next();
                        Element seriesel = (Element) series.next();
                        Element nameel = (Element) name.next();
                        Element dateel = (Element) date.next();
                        Element urlel = (Element) urlsec.next();

                        String urlseries = urlel.attr("onclick");
                        // Splits the onclick attribute on single quotes and takes the first quoted
                        // value as the series path. If there is no quote, parts has length 1 and
                        // parts[1] throws.
                        String[] parts = urlseries.split("'");
                        String path = parts[1];
                        // The path is added before the card, so listurls and dates stay
                        // index-aligned. The click handler relies on this by using the adapter
                        // position to index listurls.
                        paths.add(path);

                        String src = imageel.attr("src");
                        // Drops 28 characters from the front and 17 from the end of the src value
                        // to keep only the middle part, which is then placed between posterPrefix and
                        // posterSuffix. A src shorter than 45 characters throws, and the outer catch then
                        // ends the whole loop.
                        String posterId = src.substring(28,src.length()-17);
                        String titleseries=titleel.text();
                        String seriesseries = seriesel.text();
                        String nameseries = nameel.text();
                        String dateseries = dateel.text();

                        String imageserial = posterPrefix+posterId+posterSuffix;
                        cards.add(new DateCard(imageserial,titleseries,dateseries,seriesseries,nameseries));
                    }
                } catch (Exception e) {
                    Log.w("DateActive",e);
                    return e.toString();
                }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A load that failed with no rows is reported and not marked done, so a recreated view
            // fetches again.
            if (result == null || !cards.isEmpty()) check = 1;
            if (result != null)
                Toast.makeText(recycler.getContext(), "Ошибка загрузки, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
            listurls.addAll(paths);
            dates.addAll(cards);
            DAadapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
        }
    }
}
