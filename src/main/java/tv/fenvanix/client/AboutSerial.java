/*
 * Shows a series page scraped from a web site and lets a logged-in user toggle following it.
 * onCreateView binds the views, then starts Threadaboutserial, or shows a retry dialog when
 * offline. That task parses the page with Jsoup into the String fields on a background thread, and
 * its onPostExecute calls loadSerial to fill the views on the UI thread. The floating button runs
 * ThreadBookMark, which posts the follow request and flips isStar and the icon.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AboutSerial extends Fragment {
    public TextView name;
    public TextView aboutserial;
    public TextView aboutserial2;
    public TextView markserial;
    public ImageView image;
    public SwipeRefreshLayout swipe;
    public FloatingActionButton fab;
    public String imageSerial, descriptionHtml, nameSerial, detailsHtml, markText, id, star, url;
    public AlertDialog.Builder builder;
    public Boolean isStar, fail;
    /**
     * These three are read once, when the fragment is constructed, so a later login or logout does
     * not change them for this instance.
     */
    public Map<String, String> cook = SessionManager.getInstance().getCookies();
    public Context ct;
    public String session = SessionManager.getInstance().getSession();
    public int logged = SessionManager.getInstance().getInLogin();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_serial, container, false);
        image = rootView.findViewById(R.id.imAboutSerial);
        name = rootView.findViewById(R.id.textAboutSerial);
        markserial = rootView.findViewById(R.id.textAboutSerial2);
        aboutserial = rootView.findViewById(R.id.textAboutSerial3);
        aboutserial2 = rootView.findViewById(R.id.textAboutSerial4);
        fab = rootView.findViewById(R.id.fab);
        swipe = rootView.findViewById(R.id.refresh_about_serial);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Threadaboutserial().execute();
            }
        });

        swipe.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The spinner shows from the start because a load begins below; loadSerial or
        // ThreadBookMark turns it off.
        swipe.setRefreshing(true);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The follow state is known only once a page load has succeeded.
                if (isStar == null) return;
                swipe.setRefreshing(true);
                new ThreadBookMark().execute();
            }
        });

        // Unlike the logged field, this reads the login flag afresh to hide and disable the follow
        // button for guests.
        if (SessionManager.getInstance().getInLogin() != 1){
            fab.setVisibility(View.INVISIBLE);
            fab.setClickable(false);
        }

        // When offline, no load starts; the dialog lets the user recreate the activity to try
        // again, or finish it.
        if (!SessionManager.getInstance().isOnline()) {
            dialog();
        } else {
            new Threadaboutserial().execute();
        }
        // Set after the tasks start, yet ready before any onPostExecute uses it, since those
        // callbacks run on the UI thread only after this method returns.
        ct = getActivity();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Sends the follow request for the id found by the last page load; the request carries no add
     * or remove flag, so the same call goes out either way.
     */
    public class ThreadBookMark extends AsyncTask<String, Void, String> {
        boolean failed;

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Strips the onclick wrapper down to the number, e.g. FollowSerial(123) becomes
                // 123; on a later tap the id is already bare and the replaces change nothing.
                id = id.replace("FollowSerial(", "")
                        .replace(")", "");
                // The response body is not read; only an exception, including a network or HTTP
                // status error, marks the request as failed.
                Jsoup.connect("https://www.fenvanix.tv/ajaxik.php").
                        userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("session", session)
                        .data("act", "serial")
                        .data("type", "follow")
                        .data("id", id)
                        .cookies(cook)
                        .post();
            } catch (Exception e) {
                failed = true;
                Crashlytics.logException(e);
                Log.w("AboutSerial", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // isStar was set by the page load before the tap; after a sent request the icon and
            // toast reflect the local toggle, not the server reply.
            if (failed) {
                Toast.makeText(ct, "Не удалось изменить избранное!", Toast.LENGTH_SHORT).show();
            }
            else if (!isStar){
                isStar = true;
                fab.setImageResource(R.drawable.outline_star_rate_white_48);
                Toast.makeText(ct, "Добавлено в избранные!", Toast.LENGTH_SHORT).show();
            }
            else {
                isStar = false;
                fab.setImageResource(R.drawable.outline_star_border_white_36);
                Toast.makeText(ct, "Удалено из избранных!", Toast.LENGTH_SHORT).show();
            }
            swipe.setRefreshing(false);
        }
    }

    /**
     * Downloads the series page and copies its parts into the fragment fields; onPostExecute then
     * hands them to loadSerial on the UI thread.
     */
    public class Threadaboutserial extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                url = SessionManager.getInstance().getURLSerial();
                Document document ;
                // Cookies are sent (over https) only when logged in, so the follow state is only
                // present in the logged-in page.
                if (logged == 1 ) {

                    document = Jsoup.connect(url.replaceFirst("^http:", "https:")).
                            userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .cookies(cook)
                            .get();
                }

                else {
                    document = Jsoup.connect(url).
                            userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .get();
                }

                nameSerial = document.select("div.wrapper div.content div.left-pane div.title-block h1.header div.title-ru").text();
                SessionManager.getInstance().setNameSerial(nameSerial);
                markText = document.select("div.wrapper div.content div.left-pane div.title-block div.overlay-pane div.serie-mark-pane").text();
                // The href of the second head link with a rel attribute is taken as the poster
                // URL; with fewer than two such links get throws and the load counts as failed.
                Element elem = document.select("head link[rel]").get(1);
                imageSerial = elem.attr("href");
                detailsHtml = document.select("div.wrapper div.content div.left-pane div.title-block div.details-pane").html();
                // Drops whitespace after an opening guillemet or parenthesis, e.g. "« Title (
                // 2010" becomes "«Title (2010".
                detailsHtml = detailsHtml.replaceAll("«\\s", "«").replaceAll("\\(\\s","\\(");
                // first() yields null when the description block is missing, so html() throws and
                // the load is marked failed.
                descriptionHtml = document.select("div.wrapper div.content div.left-pane div.text-block.description div.body").first().html();
                descriptionHtml = descriptionHtml.replaceAll("«\\s", "«").replaceAll("\\(\\s","\\(");
                // attr returns the onclick value of the first matched div that has one, such as
                // FollowSerial(123), which ThreadBookMark later strips.
                id = document.select("div.wrapper div.content div.left-pane div.title-block div").attr("onclick");
                if (logged == 1 ) {
                    // Guest pages lack the follow state, so for guests isStar keeps its earlier
                    // value, null if never set.
                    star = document.select("div.wrapper div.content div.left-pane div.title-block div[onclick]").attr("class");
                    // The button counts as active only if its class string contains those two
                    // class names adjacent and in that order.
                    isStar =  star.contains("favorites-btn active");
                }

                // Cleared on success so that a refresh after an earlier failure shows the page.
                fail=false;

            } catch (Exception e) {
                fail = true;
                Crashlytics.logException(e);
                Log.w("AboutSerial", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Once the user has left the screen there is nothing to show.
            if (getActivity() == null) return;
            loadSerial();
        }
    }

    /**
     * Not cancelable, so the user must pick retry or close; both act on the host activity.
     */
    public void dialog() {
        builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ошибка!");
        builder.setMessage("Отсутствует подключение к интернету!");
        builder.setCancelable(false);
        builder.setPositiveButton("Повторить еще!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().recreate();
            }
        });

        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });

        builder.show();
    }

    /**
     * On failure the spinner stops and the user is told; a pull to refresh loads again.
     */
    public void loadSerial(){
        if (fail) {
            swipe.setRefreshing(false);
            Toast.makeText(getActivity(), "Не удалось загрузить страницу сериала!", Toast.LENGTH_SHORT).show();
        }
        else {
            // isStar is set only by logged-in loads, so the logged check must come first; the
            // filled star is set only when active, otherwise the icon is left as it is.
            if (logged == 1 && isStar){
                fab.setImageResource(R.drawable.outline_star_rate_white_48);
            }
        name.setText(nameSerial);
        markserial.setText(markText);
        // fromHtml turns the scraped markup into styled text whose anchors become link spans, and
        // LinkMovementMethod below makes those spans respond to taps.
        aboutserial.setText(Html.fromHtml(detailsHtml));
        aboutserial2.setText(Html.fromHtml(descriptionHtml));
        aboutserial.setLinksClickable(true);
        aboutserial.setMovementMethod(LinkMovementMethod.getInstance());
        aboutserial2.setLinksClickable(true);
        aboutserial2.setMovementMethod(LinkMovementMethod.getInstance());
        // The displayed text, spans included, is passed through MakeLinksClicable.reformatText and
        // shown again; the description gets the same treatment below.
        CharSequence currentText = aboutserial.getText();
        currentText = MakeLinksClicable.reformatText(currentText);
        aboutserial.setText(currentText);
        CharSequence currentText2 = aboutserial2.getText();
        currentText2 = MakeLinksClicable.reformatText(currentText2);
        aboutserial2.setText(currentText2);
        Picasso.with(getActivity())
                .load(imageSerial)
                .into(image);
        swipe.setRefreshing(false);
    }
}}
