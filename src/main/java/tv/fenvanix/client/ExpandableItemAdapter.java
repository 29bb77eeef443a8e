/*
 * Shows a season guide as expandable rows: each season row carries its episode rows, and tapping a
 * season row expands or collapses it. Tapping an episode row opens SerieActivity. A download
 * button on either kind of row stores that row's id in the shared id field and starts
 * ThreadTorrents. ThreadTorrents fetches the torrent links into the torrents field, then closes
 * the spinner and calls downloadDialog. There the user picks a quality, and downloadActionsDialog
 * then saves the torrent file, hands the link to a torrent client or copies it. Only one lookup
 * should run at a time, because the task reads id, torrents, nameSerial and serie from adapter
 * fields and not from its arguments.
 */
package tv.fenvanix.client;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExpandableItemAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * View type numbers given to addItemType. Each item's MultiItemEntity type must equal one of
     * them for convert to bind it; the cards are cast to SeasonCard or SerieCard by this number
     * alone.
     */
    public static final int SEASON = 0;
    public static final int SERIE = 1;
    Context ct;
    /**
     * Read once, when the adapter is built. A login that happens later does not show the download
     * buttons until a new adapter is created.
     */
    public int logged = SessionManager.getInstance().getInLogin();
    public Map<String, String> cook = SessionManager.getInstance().getCookies();
    public ProgressDialog dialog;
    public String[] arg;
    /**
     * Download id of the row whose button was tapped last. ThreadTorrents splits it into the three
     * query values.
     */
    public String id;
    String[] quality;
    private static final String TAG = "ExpandableItemAdapter";
    public AlertDialog.Builder builder;
    /**
     * Links found by the last lookup, or null when it failed. The quality dialog lists them by
     * index, and its clicks take the href from the same index.
     */
    public Elements torrents;
    /**
     * Together with serie and the chosen quality, these make up the saved torrent file name.
     */
    public String nameSerial = "";
    public String serie = "";
    /**
     * Overwritten by every season row that convert binds, so it holds the last bound season, not
     * the tapped one.
     */
    public String season;

    /**
     * Maps each view type to its card layout; both must be registered before the list binds its
     * first row.
     */
    public ExpandableItemAdapter(Context contetx, List<MultiItemEntity> data) {
        super(data);
        this.ct = contetx;
        addItemType(SEASON, R.layout.season_card);
        addItemType(SERIE, R.layout.serie_card);
    }

    /**
     * Binds one row by view type, and sets new click listeners on every bind so that a recycled
     * holder acts for the item it now shows.
     */
    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case SEASON:
                final SeasonCard seasonCard = (SeasonCard) item;
                season = seasonCard.season;
                final ImageButton seasonDownload = holder.getView(R.id.downloadSeason);
                ImageView thumbnail = holder.getView(R.id.ivSeason);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(ct));
                imageLoader.displayImage(seasonCard.img, thumbnail);
                // The about text is passed through Html.fromHtml because it is inner HTML taken
                // from the page.
                holder.setText(R.id.seasonid, seasonCard.season)
                        .setText(R.id.tvaboutSeason, Html.fromHtml(seasonCard.about))
                        .setText(R.id.tvmarkSeason, seasonCard.mark)
                        .addOnClickListener(R.id.downloadSeason);
                // Guests keep the button's space in the layout, since INVISIBLE hides the view
                // without removing it.
                if(logged != 1){
                    seasonDownload.setVisibility(View.INVISIBLE);
                }
                seasonDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed in ThreadTorrents.onPostExecute, which runs even if the
                        // fetch failed, so the spinner never stays up.
                        dialog = ProgressDialog.show(ct, "", "Загрузка...", true);
                        id = seasonCard.download;
                        // id must be set before loadTorrents starts the task, because doInBackground reads
                        // it from the field.
                        loadTorrents(SessionManager.getInstance().getNameSerial(), seasonCard.season);
                    }
                });
                // A season whose button was inactive on the page can't be fetched.
                // setClickable(false) comes after setOnClickListener, because setting a listener
                // makes a view clickable again.
                if (seasonCard.download1) {
                    seasonDownload.setClickable(false);
                    seasonDownload.setBackgroundColor(ct.getResources().getColor(R.color.gray));
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so a tap still finds the right row
                        // after rows above it were expanded or collapsed.
                        int pos = holder.getAdapterPosition();
                        if (seasonCard.isExpanded())
                            collapse(pos);
                        else
                            expand(pos);
                    }
                });
                break;
            case SERIE:
                final SerieCard serieCard = (SerieCard) item;
                final ImageButton serieDownload = holder.getView(R.id.downloadSerie);
                holder.setText(R.id.seriesid, serieCard.serie).
                        setText(R.id.tvmarkseries, serieCard.mark).
                        setText(R.id.commentsGuide, serieCard.comments).
                        addOnClickListener(R.id.downloadSerie);
                if(logged != 1){
                    serieDownload.setVisibility(View.INVISIBLE);
                }
                // Same flow as the season button: the spinner appears, the episode id goes into
                // id, and then the lookup starts.
                serieDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog = ProgressDialog.show(ct, "", "Загрузка...", true);
                        id = serieCard.download;
                        loadTorrents(SessionManager.getInstance().getNameSerial(), serieCard.serie);
                    }
                });
                if (serieCard.download1) {
                    serieDownload.setClickable(false);
                    serieDownload.setBackgroundColor(ct.getResources().getColor(R.color.gray));
                }
                // Only an episode that is out opens its screen. The "bool" extra carries the
                // download id string.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!serieCard.download1) {
                            Intent intent = new Intent(ct, SerieActivity.class);
                            intent.putExtra("url", serieCard.url)
                                    .putExtra("serie", serieCard.serie)
                                    .putExtra("name", SessionManager.getInstance().getNameSerial());
                            intent.putExtra("bool", serieCard.download);
                            intent.putExtra("comments", serieCard.comments);
                            ct.startActivity(intent);
                        } else {
                            // Episodes marked as not downloadable show a short "not out yet" toast
                            // instead.
                            Toast.makeText(ct, "Эта серия еще не вышла!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Two-step lookup: v_search.php with the id's three parts returns a page whose first link
     * leads to the torrent list. On any failure torrents is null.
     */
    public class ThreadTorrents extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                Log.w("id", id);
                // The split breaks at each dash that follows a word character, so an id such as
                // 10-2-999 gives c=10, s=2, e=999, and an episode id such as 10-2-5 gives c=10,
                // s=2, e=5. An id with fewer than three parts throws here and is caught below.
                String[] arg = id.split("\\b-");
                // Elements.attr returns the href of the first link that has one, or an empty
                // string. An empty URL makes the next connect throw, which ends in torrents =
                // null.
                String listUrl = Jsoup.connect("https://www.fenvanix.tv/v_search.php")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("c", arg[0])
                        .data("s", arg[1])
                        .data("e", arg[2]).cookies(cook)
                        .get().select("body a").attr("href");
                Log.w("url", listUrl);
                // The second request is sent without the session cookies.
                Document listDoc = Jsoup.connect(listUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .get();
                // Each matched link is one torrent: its text becomes the quality label and its
                // href the file URL.
                torrents = listDoc.select("div.inner-box div.container.clearfix div.inner-box.general div.inner-box--list div.inner-box--item div.inner-box--link.main a[href]");
            } catch (Exception e) {
                torrents = null;
                Crashlytics.logException(e);
                Log.w(TAG, e);
            }
            // The result is carried in the torrents field, not in the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismisses the spinner that the button click opened, before any dialog or toast
            // appears.
            dialog.dismiss();
            downloadDialog();
        }
    }

    public void loadTorrents(String name, String serie) {
        this.nameSerial = name;
        this.serie = serie;
        new ThreadTorrents().execute();
    }

    public void downloadDialog() {
        // Nothing to show but the failure when the torrent list could not be loaded
        if (torrents == null) {
            Toast.makeText(ct, "Не удалось загрузить список торрентов!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Labels are collected in the same order as torrents, so a dialog index points at the same
        // link in both. An empty list gives a dialog with only its title.
        ArrayList<String> qualityList = new ArrayList<>();
        for (Element select : torrents) {
            qualityList.add(select.text());
        }
        quality = new String[qualityList.size()];
        quality = qualityList.toArray(quality);
        builder = new AlertDialog.Builder(ct, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Выберите качество");
        builder.setItems(quality, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    String urlDownload = torrents.get(item).attr("href");
                    downloadActionsDialog(urlDownload, quality[item]);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.w(TAG, e);
                }
            }
        });
        builder.show();
    }

    /**
     * Offers three actions for one chosen link, matched to the tapped index 0, 1 or 2 in the order
     * of items.
     */
    public void downloadActionsDialog(final String url, final String qual) {
        final String[] items = {"Скачать торрент-файл", "Скачать через торрент-клиент", "Скопировать ссылку"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ct, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    if (item == 0) {
                        DownloadManager downloadManager = (DownloadManager) ct.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // The download may use mobile data or Wi-Fi but not roaming, and it shows
                        // a notification while it runs.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        // The file name has the form "<series> <episode> [<quality>].torrent".
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nameSerial + " " + serie + " [" + qual + "]" + ".torrent");
                        downloadManager.enqueue(request);
                    } else if (item == 1) {
                        // The link is opened as a bittorrent MIME type. If no app handles it,
                        // startActivity throws, and the catch below only logs the error.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "application/x-bittorrent");
                        // The torrent client's screen is not kept on the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        ct.startActivity(intent);
                    } else if (item == 2) {
                        ClipboardManager clipboard = (ClipboardManager) ct.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip gets an empty label; only the URL is copied.
                        ClipData clip = ClipData.newPlainText("", url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(ct, "Ссылка скопирована в буфер обмена!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }
}
