package tv.fenvanix.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubsite.StandInSite;

/** Lets the app's background tasks run and their results reach the main looper; logs in. */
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

    /** Logs in at the stand-in site with LoginActivity's request and keeps the cookies as it does. */
    static void logIn(String mail, String pass) throws IOException {
        StandInSite.start();
        Connection.Response res = Jsoup.connect("https://www.fenvanix.tv/ajaxik.php")
                .data("act", "users").data("type", "login").data("mail", mail).data("pass", pass)
                .data("need_captcha", "").data("captcha", "").data("rem", "1")
                .method(Connection.Method.POST).execute();
        SessionManager.getInstance().addCookie(res.cookies());
        SessionManager.getInstance().isLoggined(1);
    }
}
