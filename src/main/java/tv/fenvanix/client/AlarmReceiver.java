/*
 * Runs on each alarm broadcast to check the site's new-episode page and post notifications for
 * rows that appeared since the last check. onReceive takes a wake lock, loads the stored marker
 * (name and episode label of the newest row seen) and the notify settings from SessionManager,
 * then starts checkUpdate when online and a marker exists. checkUpdate scrapes the page from the
 * top until it meets the marker, posting episode and new-serial notifications through the two
 * builder methods, then stores the page's first row as the new marker. The task reads the
 * receiver's fields, and its onPostExecute releases the wake lock.
 */
package tv.fenvanix.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AlarmReceiver extends BroadcastReceiver {


    /**
     * Name and episode label of the newest row seen at the previous check, loaded from the prefs
     * file in onReceive; the scan stops only when it meets both together.
     */
    private String lastName = "";
    private String lastSerie = "";

    /**
     * Notify mode from SessionManager: 0 notifies every new row, 1 only rows whose name is found
     * inside an entry of namesList, and any other value posts no episode notifications.
     */
    private int type = 0;

    /**
     * Chosen serial entries, read only in mode 1; an entry matches a row when it contains the
     * row's name as a substring.
     */
    private ArrayList<String> namesList = new ArrayList<>();

    /**
     * Set in onReceive and read later by the background task, both for setPref and for the
     * notification builders.
     */
    private Context context;
    /**
     * Fetched lazily by the first notification built and reused for the rest of the scan.
     */
    private NotificationManager notifManager;

    /**
     * When true, rows whose label holds the season-one episode-one text also raise a new-serial
     * notification.
     */
    private Boolean NNS;

    /** Held from onReceive until the check that it starts has finished. */
    private PowerManager.WakeLock wl;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Partial wake lock keeps the CPU on until the check has finished: checkUpdate releases
        // it, or the end of onReceive when no check runs.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        // Acquired without a timeout, so every path must reach a release: either the one at the
        // end of this method or the one in onPostExecute.
        wl.acquire();

        Log.w("onReceice","ok");

        this.context = context;
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        lastName = pref.getString("name", "");
        lastSerie = pref.getString("serie", "");

        type = SessionManager.getInstance().getNotify();
        NNS = SessionManager.getInstance().getNNS();

        if(type == 1){
            namesList = SessionManager.getInstance().getNotSer();
            // The list is null while no serials have ever been chosen, which chooses none.
            if(namesList == null) namesList = new ArrayList<>();

        }
        // No check runs offline or before a marker has been stored; with empty prefs nothing here
        // writes one, so a marker must first be stored through setPref before notifications can
        // start.
        if(SessionManager.getInstance().isOnline()){
            if(!lastSerie.isEmpty() && !lastName.isEmpty()){
                // The return skips the release below; the task's onPostExecute releases the lock
                // instead, so each broadcast releases it exactly once.
                new checkUpdate().execute();
                return;
            }
        }


        wl.release();
    }

    /**
     * Stores the marker the next check stops at; its caller in this file runs it on the task's
     * background thread, so the blocking commit stays off the UI thread.
     */
    public void setPref(Context context, String name, String text){
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("name", name);
        ed.putString("serie",text);
        ed.commit();
    }

    /**
     * Scrapes the site's new-episode page off the UI thread; it takes no parameters and always
     * returns null, so onPostExecute only has to release the wake lock.
     */
    public class checkUpdate extends AsyncTask<String,Void,String> {

        /**
         * Values of the row being examined, overwritten on each loop pass.
         */
        private String  serie, name,  commentsSerial, urlSerial;

        @Override
        protected String doInBackground(String... params) {
            try{
                    Document doc;
                // A second SocketException, or any other failure, falls through to the outer
                // catch, which logs it and leaves the stored marker untouched.
                try {
                    doc = Jsoup.connect("http://www.fenvanix.tv/new/")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .get();
                }catch (SocketException e){
                    // one retry on a dropped connection
                    doc = Jsoup.connect("http://www.fenvanix.tv/new/")
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .get();
                }





                    // The four selections are walked in step, so the page must give every row one
                    // link, name, label and comment box in the same order; a shorter list makes
                    // next() throw inside the loop, and the outer catch logs it.
                    Elements hrefs = doc.select("div.text-block.serials-list div.body div.row a[style]");
                    Elements names = doc.select("div.text-block.serials-list div.body div.row div.body div.name-ru");
                    Elements series = doc.select("div.text-block.serials-list div.body div.row div.picture-box div.overlay div.left-part");
                    Elements comments = doc.select("div.text-block.serials-list div.body div.row a.comment-blue-box");

                    Iterator<Element> it1 = names.iterator();
                    Iterator<Element> it2 = series.iterator();
                    Iterator<Element> it3 = hrefs.iterator();
                    Iterator<Element> it4 = comments.iterator();

                    // Rows are taken newest first, as the marker logic treats them. Example: rows
                    // A, B, C with the stored marker on B notify only for A, then A becomes the
                    // marker; if the marker is not on the page at all, every row is notified.
                    while (it1.hasNext()) {

                        Element SingleName = it1.next();
                        Element SingleSerie = it2.next();
                        Element SingleA = it3.next();
                        Element SingleComment = it4.next();

                        commentsSerial = SingleComment.text();

                        urlSerial = SingleA.attr("href");

                        serie = SingleSerie.text();

                        name = SingleName.text();

                        // stop at the last episode already seen: the marker row, name and label together
                        if(lastSerie.equals(serie) && lastName.equals(name))
                            break;


                        // Independent of type, so with type 0 a first episode raises both a
                        // new-serial and a new-episode notification.
                        if(NNS){
                            if(serie.contains("1 сезон 1 серия")){
                                createSerialNotification("Вышел новый сериал!", name , commentsSerial, urlSerial, "Новый сериал!");
                            }
                        }


                        if(type == 0){
                            createNotification(name, serie , commentsSerial, urlSerial, "Новая серия!");
                        }else if(type == 1){
                            Log.w("Type=","1");
                            // One notification per matching entry: a name contained in two entries
                            // is posted twice.
                            for(int i = 0; i < namesList.size(); i++){
                                if(namesList.get(i).contains(name)){
                                    createNotification(name, serie, commentsSerial, urlSerial,"Новая серия!");
                                }
                            }
                        }

                    }

                    // Runs after a break too, storing the page's first row; an exception earlier
                    // skips it, so the old marker stays and the next check scans the same rows
                    // again.
                    setPref(context, names.first().text(), series.first().text());

            }
            catch (Exception e) {
                Log.w("AlarmReceiver",e);
                Crashlytics.logException(e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            Log.w("Update","checked");
            // Reached whether or not the scrape failed, since doInBackground catches every
            // exception.
            wl.release();
        }
    }

    /**
     * Posts a high-priority new-serial notification on channel_2 that opens SerieActivity with the
     * row's data as extras; its caller passes the heading as title and the serial's name as
     * message.
     */
    public void createSerialNotification (String title, String message,String smallmessage, String url, String ticker){
        Random random = new Random();
        // The random id in 0..999 is both the notification id and the PendingIntent request code;
        // a distinct request code keeps the PendingIntent from matching an earlier one whose
        // extras would be reused, and two equal draws make the later notification replace the
        // earlier.
        int m = random.nextInt(1000);
        NotificationCompat.Builder builder ;
        if(notifManager == null){
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // From Android 8 a notification needs a channel; it is created only when missing, so
        // changes to its name or vibration here take effect only where the channel does not yet
        // exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notifManager.getNotificationChannel("channel_2");
            if (notificationChannel == null) {
                String description = "channel_second";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel("channel_2", "Уведомления о новых сериалах", importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, "channel_2");

            Intent intent = new Intent(context, SerieActivity.class);

            intent.putExtra("serie", message);
            intent.putExtra("name",title);
            // The href is treated as a path on the site, so the host is prepended.
            intent.putExtra("url", "http://www.fenvanix.tv" + url);
            intent.putExtra("comments", smallmessage);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, m, intent, 0);

            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_video_library_white_24dp) // required
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(ticker)
                    .setVibrate(new long[]{1000,1000});
        }
        else {
            // Before Android 8 there is no channel, so the priority set on the builder decides
            // heads-up display; from 8 on the channel's importance does.
            builder = new NotificationCompat.Builder(context);

            Intent intent = new Intent(context, SerieActivity.class);

            intent.putExtra("serie", message);
            intent.putExtra("name",title);
            intent.putExtra("url", "http://www.fenvanix.tv" + url);
            intent.putExtra("comments", smallmessage);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, m, intent, 0);

            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_video_library_white_24dp) // required
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(ticker)
                    .setVibrate(new long[]{1000,1000})
                    .setPriority(Notification.PRIORITY_HIGH);

        }
        Notification notification = builder.build();


        notifManager.notify(m, notification);
    }


    /**
     * Same as createSerialNotification, but posts to channel_1 for new episodes and uses a different
     * icon.
     */
    public void createNotification(String title, String message, String smallmessage, String url, String ticker){
        Random random = new Random();
        int m = random.nextInt(1000);
        NotificationCompat.Builder builder ;
        if(notifManager == null){
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // channel_1 holds episode notifications, separate from channel_2, so the two kinds can
            // be silenced independently in system settings.
            NotificationChannel notificationChannel = notifManager.getNotificationChannel("channel_1");
            if (notificationChannel == null) {
                String description = "channel_first";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel("channel_1", "Уведомления о новых сериях", importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, "channel_1");

            Intent intent = new Intent(context, SerieActivity.class);

            intent.putExtra("serie", message);
            intent.putExtra("name",title);
            intent.putExtra("url", "http://www.fenvanix.tv" + url);
            intent.putExtra("comments", smallmessage);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, m, intent, 0);

            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_movie_white_24dp) // required
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(ticker)
                    .setVibrate(new long[]{1000,1000});
                    }
        else {
            builder = new NotificationCompat.Builder(context);

            Intent intent = new Intent(context, SerieActivity.class);

            intent.putExtra("serie", message);
            intent.putExtra("name",title);
            intent.putExtra("url", "http://www.fenvanix.tv" + url);
            intent.putExtra("comments", smallmessage);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, m, intent, 0);

            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_movie_white_24dp) // required
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(ticker)
                    .setVibrate(new long[]{1000,1000})
                    .setPriority(Notification.PRIORITY_HIGH);

        }
        Notification notification = builder.build();


        notifManager.notify(m, notification);
    }



}
