/*
 * Main screen: it shows an ad banner, schedules a repeating broadcast to AlarmReceiver, and swaps
 * section fragments in one container from the bottom navigation. When the device is online and the
 * session flag is 1, two background tasks run. One scrapes the profile page for the nickname and
 * avatar, which the toolbar shows, and the other scrapes the home page for a session token. The
 * nickname and the token go into SessionManager. The toolbar search view sends each text change
 * to SearchThread, which fills itemsSearch with suggestion titles from a JSON endpoint, and a
 * submit opens SearchActivity. When offline, a modal dialog offers to recreate the activity or
 * close it.
 */
package tv.fenvanix.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public BottomNavigationView bnb;
    public ImageView avatarView;
    public TextView nicknameView;
    String scr;
    /**
     * Read once when the activity object is built. The value 1 turns on profile loading, the
     * logout title and the full tab set. Later session changes are not seen until a new instance
     * is created.
     */
    public int logged = SessionManager.getInstance().getInLogin();
    public String query;
    public ArrayList<String> itemsSearch = new ArrayList<>();
    public String nick;
    public String avatarUrl;
    public Boolean fail;
    /**
     * Captured at construction, so loadSession sends the cookies present at that moment, while
     * loadUser asks SessionManager again when it runs.
     */
    public Map<String, String> cook = SessionManager.getInstance().getCookies();
    public MaterialSearchView searchView;
    public AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView_main);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent (this,AlarmReceiver.class );
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        // Fires immediately and then every 60000 ms (one minute), waking the device. The
        // PendingIntent is the same on every onCreate, so the platform replaces the earlier alarm
        // instead of adding another one.
        alarm.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),60000, pending);
        Log.w("alarm", "repeated");

        toolbar = findViewById(R.id.toolbar_serie);
        bnb = findViewById(R.id.bottom_navigation);
        searchView = findViewById(R.id.search_view);
        setSupportActionBar(toolbar);

        // When offline, the avatar and nickname views are not looked up and no session tasks
        // start. Search and navigation setup below still runs underneath the modal dialog.
        if (!SessionManager.getInstance().isOnline()) {

            dialog();
        } else {
            avatarView = findViewById(R.id.avatar);
            nicknameView = findViewById(R.id.nickname);
            // loadUser and loadSession are independent of each other, and with the default serial
            // AsyncTask executor they run one after the other.
            if (logged == 1) {
                new loadUser().execute();
                new loadSession().execute();
            }
        }
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query1) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("query", query1);
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change starts a SearchThread. The task reads the query field only when it
                // runs, so queued tasks all search the latest text, and the last one to finish
                // sets the suggestions.
                if (newText != query) {
                    query = newText;
                    new SearchThread().execute();
                }
                return false;
            }
        });
        init();
    }

    public void init() {
        // The first section is Series. The item is selected before the listener is attached, so
        // this selection does not commit a second Series transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.bnb_cont, new Series()).addToBackStack(null).commit();
        bnb.setSelectedItemId(R.id.action_item1);
        // Each tab replaces the container contents with a new fragment instance and pushes the
        // transaction onto the back stack. Returning true keeps the tapped item highlighted.
        bnb.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                switch (item.getItemId()) {
                    case R.id.action_item1:
                        ft.replace(R.id.bnb_cont,new Series()).addToBackStack(null).commit();
                        break;
                    case R.id.action_item2:
                        ft.replace(R.id.bnb_cont, new News()).addToBackStack(null).commit();
                        break;
                    case R.id.action_item3:
                        ft.replace(R.id.bnb_cont, new DateActive()).addToBackStack(null).commit();
                        break;
                    case R.id.action_item4:
                        ft.replace(R.id.bnb_cont, new BookMarkFragment()).addToBackStack(null).commit();
                        break;
                    case R.id.action_item5:
                        ft.replace(R.id.bnb_cont, new AllSerials()).addToBackStack(null).commit();
                }

                return true;
            }
        });
        // When the session flag is not 1, the tabs action_item3 and action_item4 are hidden, so
        // those sections can be reached only in a logged-in session.
        if (logged != 1) {
            bnb.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            MenuItem item = bnb.getMenu().findItem(R.id.action_item4);
            MenuItem item3 = bnb.getMenu().findItem(R.id.action_item3);
            item3.setVisible(false);
            item.setVisible(false);
        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. Retry calls recreate, which
     * runs onCreate again and rechecks the connection, possibly showing this dialog again. Close
     * finishes the activity.
     */
    public void dialog() {
        builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ощибка!");
        builder.setMessage("Отсутствует подключение к интернету!");
        builder.setCancelable(false);

        builder.setPositiveButton("Повторить еще!",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.recreate();
                    }
                });

        builder.setNegativeButton("Закрыть",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                });

        builder.show();
    }

    /**
     * Runs on the UI thread after loadUser finishes. A failure is told, and the profile is loaded
     * again when the screen is next created. A success stores the scraped nickname in
     * SessionManager and shows it and the avatar in the toolbar.
     */
    public void loadAvatar() {
        if (fail) {
            Toast.makeText(this, "Не удалось загрузить профиль!", Toast.LENGTH_SHORT).show();
        } else {
            SessionManager.getInstance().setNick(nick);
            nicknameView.setText(nick);
            Picasso.with(this).load(avatarUrl).into(avatarView);
        }
    }

    @Override
    public void onBackPressed() {
          // Back closes an open search first. Otherwise it opens the home screen instead of
          // finishing, so the activity and its fragment back stack stay as they are.
          if(searchView.isSearchOpen()){
              searchView.closeSearch();
          }else {
              Intent startMain = new Intent(Intent.ACTION_MAIN);
              startMain.addCategory(Intent.CATEGORY_HOME);
              startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(startMain);
          }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The logout title shows whatever nickname SessionManager holds when the menu is inflated.
        if (logged == 1) {
            menu.findItem(R.id.menu_exit).setTitle("Выйти(" + SessionManager.getInstance().getNick() + ")");
        }
        MenuItem item = menu.findItem(R.id.action_search);
        // Binds the toolbar search item so that tapping it opens the MaterialSearchView.
        searchView.setMenuItem(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_market:
                // Opens the app's store page in whichever app handles the view intent.
                Intent m = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(m);
                return true;

            case R.id.menu_settings:
                Intent s = new Intent(this, NotifySettings.class);
                startActivity(s);
                return true;

            case R.id.menu_exit:
                // Failures while clearing the session are only logged, so logout always continues
                // to LoginActivity and this activity finishes.
                try {
                    SessionManager.getInstance().removeAll();

                } catch (Exception e) {
                    Log.w("MainActivity", e);
                }

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scrapes the profile page using the current session cookies and a desktop browser user agent.
     * The results go into the activity fields nick, avatarUrl and fail, and onPostExecute passes
     * them on to loadAvatar.
     */
    public class loadUser extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                Document document = Jsoup.connect("https://www.fenvanix.tv/my")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .cookies(SessionManager.getInstance().getCookies()).get();
                avatarUrl = document.select("div.avatar-box div img.avatar").attr("src");
                nick = document.select("tbody tr td.alpha div.name").text();
                avatarUrl = "http:" + avatarUrl;
                fail = false;
            } catch (Exception e) {
                Log.w("MainActivity",e);
                Crashlytics.logException(e);
                fail = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loadAvatar();

        }
    }

    /**
     * Loads the home page with a 10 second timeout and pulls the session token out of the page
     * text. Any failure is logged and leaves scr null, so the post step returns without storing
     * anything.
     */
    public class loadSession extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                Document document = Jsoup.connect("https://www.fenvanix.tv/")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .cookies(cook).timeout(10 * 1000).get();
                // The whole page HTML is kept, so the regex below searches all of it, not only the
                // script tags.
                scr = document.html();
            } catch (Exception e) {
                Log.w("MainActivity", e);
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // page could not be loaded
            if (scr == null) {
                return;
            }
            // The dots are unescaped and match any character except a line break. The .+ is
            // greedy, so the match runs up to the last "';" on the same line.
            String regex = "UserData.session.+';";
            Pattern r = Pattern.compile(regex);
            Matcher m = r.matcher(scr);
            if (m.find()) {

                String session = m.group();

                // For example, "UserData.session = 'abc123';" loses its prefix, quotes and
                // semicolons and becomes "abc123". The prefix is only removed when there is
                // exactly one whitespace character on each side of "=".
                session = session.replaceAll("UserData\\.session\\s=\\s", "")
                        .replaceAll("'", "")
                        .replace(";", "");

                SessionManager.getInstance().setSession(session);
            }
        }
    }

    /**
     * Asks the site's search endpoint for the current text and collects series titles for the
     * suggestion list into its own list, which replaces itemsSearch on the UI thread only after
     * the JSON parses. If the request fails, the previous suggestions remain and onPostExecute
     * shows them again.
     */
    public class SearchThread extends AsyncTask<String, Void, String> {
        ArrayList<String> rows;

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Jsoup's execute defaults to GET, so the act, type and val parameters are sent in
                // the query string.
                Connection.Response execute = Jsoup.connect("http://www.fenvanix.tv/ajaxik.php")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act", "common")
                        .data("type", "search")
                        .data("val", query)
                        .execute();
                String body = execute.body();


                JSONObject obj = new JSONObject(body);
                JSONObject data = obj.getJSONObject("data");
                JSONArray series = data.getJSONArray("series");
                rows = new ArrayList<>();
                for (int i = 0; i < series.length(); i++) {
                    String name;
                    // Uses title, and falls back to title_orig when reading title throws. If both
                    // fail, the outer catch ends the loop, keeping the titles gathered so far.
                    try {
                        name = series.getJSONObject(i).getString("title");
                    } catch (Exception e) {
                        name = series.getJSONObject(i).getString("title_orig");
                    }
                    rows.add(name);

                }


            } catch (Exception e) {
                Log.w("MainActivity", e);
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (rows != null) {
                itemsSearch.clear();
                itemsSearch.addAll(rows);
            }
            searchView.setSuggestions(itemsSearch.toArray(new String[]{}));
        }
    }

}
