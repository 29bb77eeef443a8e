/*
 * Screen for choosing series names, which are stored in SessionManager as the notSer list. The
 * inner ThreadNames task scrapes names from the series catalogue ten at a time and appends cards to
 * nameCard, the list the adapter shows. A card starts checked when a saved name contains its name.
 * Reaching the end of the list raises the offset by 10 and loads the next batch, while
 * pull-to-refresh and Clear all first reset the paging and the list. OK collects the checked cards
 * into ns, saves them and closes the screen.
 */
package tv.fenvanix.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NamesListActivity extends AppCompatActivity {
    public String url;
    public Elements mark;
    public Button clearAll,selection;
    public Elements nameser, poster, aboutser;
    public RecyclerView rec;
    public SwipeRefreshLayout swipeContainer;
    /**
     * Shared with NSAdapter by reference: the task appends here and the adapter reads from here,
     * so clearing this list empties what is shown.
     */
    public List<NamesSerialCard> nameCard = new ArrayList<>();


    public NamesSerialAdapter NSAdapter;
    /**
     * Sent as the parameter o. The first batch is 0 and each load adds 10, so the third batch uses
     * 20.
     */
    public int page=0;
    public String urlallserials = "http://www.fenvanix.tv/series/";
    public Document allser;
    public LinearLayoutManager llm;
    /**
     * Set to 1 when any load finishes, including a failed one. Refresh and Clear all set it back
     * to 0.
     */
    public int check =0;
    public ArrayList<String> ns = new ArrayList<>();
    public ArrayList<String> namesList = new ArrayList<>();
    /** The last load started; refresh and Clear all cancel it, so its cards never land after the clear. */
    public ThreadNames load;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_names_list);
        // Names saved earlier. This may be null, and every use below checks for that.
        namesList=SessionManager.getInstance().getNotSer();
       rec = findViewById(R.id.rv_nsl);
        llm = new LinearLayoutManager(this);
        NSAdapter = new NamesSerialAdapter(this,nameCard);
        rec.setLayoutManager(llm);
        // At the end of the list, shows the spinner and fetches the next batch at the raised
        // offset.
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                swipeContainer.setRefreshing(true);
                page=page+10;
                (load = new ThreadNames()).execute();
            }
        });
        swipeContainer = findViewById(R.id.refresh_names_serial_list);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and the cards, then installs a new scroll listener before
                // reloading from offset 0.
                load.cancel(true);
                ns.clear();
                check=0;
                page=0;
                nameCard.clear();
                NSAdapter.notifyDataSetChanged();
                listener();
                (load = new ThreadNames()).execute();
            }
        });
// Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        clearAll=findViewById(R.id.clear_all_nsl);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves an empty list and empties namesList, so the reload shows every card
                // unchecked.
                load.cancel(true);
                ns.clear();
                SessionManager.getInstance().setNotSer(ns);
                if(namesList!=null){
                    namesList.clear();
                }
                check=0;
                page=0;
                nameCard.clear();
                NSAdapter.notifyDataSetChanged();
                listener();
                (load = new ThreadNames()).execute();
            }
        });
        selection = findViewById(R.id.ok_nsl);
        selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection from the cards, which the adapter updates on every checkbox
                // click. The checked names are passed to setNotSer, with the saved names whose
                // cards have not been loaded yet.
                List<NamesSerialCard>nameser = NSAdapter.getNames();
                ArrayList<String> loaded = new ArrayList<>();
                for (int i=0;i<nameser.size();i++){
                    NamesSerialCard nsc = nameser.get(i);
                    loaded.add(nsc.name);
                    if(nsc.isSelected()){
                        ns.add(nsc.name);
                    }
                }
                if(namesList!=null){
                    for(String saved : namesList){
                        if(!loaded.contains(saved)){
                            ns.add(saved);
                        }
                    }
                }
                SessionManager.getInstance().setNotSer(ns);
                finish();
            }
        });
        // check is 0 on a new instance, so the first batch loads here with the spinner showing.
        if(check==0) {
            swipeContainer.setRefreshing(true);
            rec.setAdapter(NSAdapter);
            (load = new ThreadNames()).execute();
        }
        else {
            rec.setAdapter(NSAdapter);
        }
    }

    /**
     * Installs a new scroll listener instance. Unlike the one in onCreate, it does not turn on the
     * spinner before loading.
     */
    public void listener(){
        rec.setOnScrollListener(new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore() {
                page=page+10;
                (load = new ThreadNames()).execute();
            }
        });
    }

    public class ThreadNames extends AsyncTask<String,Void,String>{
        Boolean cont;
        boolean fail;
        /** The cards of this load, handed to nameCard on the UI thread in onPostExecute. */
        ArrayList<NamesSerialCard> rows = new ArrayList<>();
        @Override
        protected String doInBackground(String... strings) {
            try {
                // POSTs to the catalogue with the offset in o. The other parameters are fixed.
                allser = Jsoup.connect(urlallserials)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act","serial")
                        .data("type","search")
                        .data("o", String.valueOf(page))
                        .data("s","3")
                        .data("t","0")
                        .post();
                nameser = allser.select("div.wrapper div.content div.left-pane div.content div.center-block.margin-left div.text-block.serials-list div.body div.row div.body div.name-ru");


                // This is a contains test: a card is checked when any saved name contains its name
                // as a substring. For example, a saved "Lost Girl" checks a card named "Lost".
                for (Element nametxt : nameser) {
                    cont=false;
                    String nam=nametxt.text();
                    if(namesList!=null){
                        for(int b=0;b<namesList.size();b++){
                            if(namesList.get(b).contains(nam)){
                                cont=true;
                            }
                        }
                    }
                    // Cards are collected on the background thread and appended to nameCard in
                    // onPostExecute. An exception partway through a page keeps the cards added
                    // before it.
                    rows.add(new NamesSerialCard(nam,cont));

                }
            } catch (Exception e) {
                fail=true;
                Log.w("NamesListActivity", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread whether or not the fetch succeeded, so the spinner stops after
            // every load that was not cancelled.
            check=1;
            nameCard.addAll(rows);
            NSAdapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
            if(fail){
                Toast.makeText(NamesListActivity.this, "Не удалось загрузить список сериалов", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
