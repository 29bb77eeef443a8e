package tv.fenvanix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubsite.StandInSite;

/** Launches the app; lets its background tasks run and their results reach the main looper; scrolls to rows; pulls to refresh; logs in. */
final class Ui {
    private Ui() {
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates the one activity that the manifest names for the launcher, as the launcher does. */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.size() != 1) {
            throw new AssertionError("launcher activities: " + found.size());
        }
        return Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class), launch).setup().get();
    }

    /** Scrolls the list to the row at the position and gives its view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The end of a pull-to-refresh gesture: the layout's refresh listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Logs in at the stand-in site with LoginActivity's request and keeps the cookies as it does. */
    static void logIn(String mail, String pass) throws IOException {
        StandInSite.start();
        Connection.Response res = Jsoup.connect("https://www.fenvanix.tv/ajaxik.php")
                .data("act", "users").data("type", "login").data("mail", mail).data("pass", pass)
                .data("need_captcha", "").data("captcha", "").data("rem", "1")
                .method(Connection.Method.POST).execute();
        if (res.cookie("uid") == null) {
            throw new AssertionError("the site refused the login of " + mail + ": " + res.body());
        }
        SessionManager.getInstance().addCookie(res.cookies());
        SessionManager.getInstance().setLogged(1);
    }
}
