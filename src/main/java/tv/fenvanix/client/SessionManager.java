/*
 * Keeps app-wide login and notification state for the process and persists it in two preference
 * stores. onCreate sets the static instance that getInstance returns, and loads nick, login flag,
 * notification type, the news switch and the notified series list from the prefs file. Cookies go
 * through the default preferences as a JSON map: addCookie saves them only while logged out, and
 * getCookies rereads them only while logged in. So the map saved before setLogged(1) is what later
 * calls return. Setters write to storage with commit, then update the field.
 */
package tv.fenvanix.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class SessionManager extends Application{

    public String url;
    public String nickname;
    public String session = "";
    public String nameSerial = "";
    public int isLogged = 0;
    public int typeNoty = 0;
    public Map<String, String> mapCookies;
    public SharedPreferences db;
    public Boolean NotifyNewsSerial = true;
    public ArrayList<String> nameser = new ArrayList<>();

    public static SessionManager mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so extra dex files can be loaded before onCreate or any
        // other code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first in onCreate; getInstance returns null before this point.
        mInstance = this;

        SharedPreferences sp;

        sp = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        nickname = sp.getString("nick", "");
        isLogged = sp.getInt("log2",0);
        typeNoty = sp.getInt("notify",0);
        NotifyNewsSerial = sp.getBoolean("NotifyNewsSerial", true);
        Gson gson = new Gson();
        String jsonoutput = sp.getString("notser", null);
        Type ListType = new TypeToken<ArrayList<String>>(){}.getType();
        // With nothing stored under notser, Gson returns null, so nameser stays null until
        // setNotSer is called.
        nameser = gson.fromJson(jsonoutput, ListType);
        Log.w("SM","isLogged="+isLogged);

    }

    public static SessionManager getInstance()
    {
        Log.w("SM","getInstance");
        return mInstance;
    }

    public void addURLString(String url)
    {
        this.url = url;
    }

    public String getURLSerial(){
        return url;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as online; with no active network the result
        // is false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * The map is kept in memory exactly as given on every call, but written to storage only while
     * isLogged is 0.
     */
    public void addCookie(Map<String, String> cook){

        mapCookies = cook;

        if(isLogged == 0) {
            db = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = db.edit();
            Gson gson = new Gson();
            String json = gson.toJson(cook);
            editor.putString("map", json);
            editor.commit();
        }
        Log.w("SM","addCookie");
    }

    /**
     * Clears both stores entirely, removing cookies, nick, the login flag and notification
     * settings. Fields other than isLogged and mapCookies keep their values until the next start.
     */
    public void removeAll(){
        isLogged = 0;
        db = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = db.edit();
        editor.clear();
        editor.commit();

        SharedPreferences.Editor edit = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.commit();
        // Empties the map in place, so callers holding the map returned by getCookies see it empty
        // too.
        if (mapCookies != null) {
            mapCookies.clear();
        }
    }

    public Map<String, String> getCookies(){

        // While logged in, each call rereads the saved map and replaces the field, returning null
        // if none was saved. While logged out, it returns what addCookie last set, or null.
        if(isLogged == 1) {
            db = PreferenceManager.getDefaultSharedPreferences(this);
            Gson gson = new Gson();
            String jsonoutput = db.getString("map", null);
            Type ListType = new TypeToken<Map<String, String>>() {
            }.getType();
            mapCookies = gson.fromJson(jsonoutput, ListType);
        }
        Log.w("SM","getCookie");
        return mapCookies;
    }

    public void setNick(String nick) {
        SharedPreferences.Editor edit = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        edit.putString("nick", nick);
        edit.commit();
        this.nickname = nick;
        Log.w("SM","nick="+nick);
    }

    public String getNick() {
        return nickname;
    }


    /**
     * Held in memory only; the session, like nameSerial, is not saved to storage.
     */
    public void setSession(String session){
        this.session = session;
        Log.w("SM","setSession");
    }

    public String getSession(){
        return session;
    }

    /**
     * Value 1 switches getCookies to reading storage and stops addCookie from saving; 0 does the
     * reverse.
     */
    public void setLogged(int logged){
        SharedPreferences.Editor edit = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        edit.putInt("log2", logged);
        edit.commit();
        this.isLogged = logged;
        Log.w("SM","isLogged="+logged);
    }

    public int getInLogin() {

        Log.w("SM","isLogged="+isLogged);
        return isLogged;
    }

    public void setNotify(int type)
    {
        SharedPreferences.Editor edit = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        edit.putInt("notify", type);
        edit.commit();
        Log.w("SM","typeNoty="+type);
        this.typeNoty = type;
    }

    public int getNotify() {
        Log.w("SM","typeNoty="+typeNoty);
        return typeNoty;
    }

    public void setNotSer(ArrayList<String> names)
    {
        SharedPreferences.Editor edit = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(names);
        edit.putString("notser", json);
        edit.commit();
        Log.w("SM","notser="+json);
        // Keeps the caller's list itself, so later changes to it show in getNotSer but are saved
        // only by another setNotSer call.
        this.nameser = names;
    }

    public ArrayList<String> getNotSer() {
        Log.w("SM","nameser="+nameser);
        return nameser;
    }

    public void setNNS(Boolean notify)
    {
        SharedPreferences.Editor edit = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean("NotifyNewsSerial",notify);
        edit.commit();
        Log.w("SM","NotifyNewsSerial="+notify);
        this.NotifyNewsSerial = notify;
    }

    public Boolean getNNS() {
        Log.w("SM","NotifyNewsSerial="+NotifyNewsSerial);
        return NotifyNewsSerial;
    }

    public void setNameSerial(String name){
        Log.w("SM","nameSerial="+name);
        nameSerial = name;
    }

    public String getNameSerial(){
        Log.w("SM","nameSerial="+nameSerial);
        return nameSerial;
    }
}
