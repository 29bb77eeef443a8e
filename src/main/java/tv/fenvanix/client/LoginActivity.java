/*
 * Logs a user in to a web site with Jsoup. A GET of the login page supplies session cookies, an
 * AJAX POST sends mail and password, and the error and need_captcha fields of the JSON reply
 * decide the next step in checking. When a captcha is required, loadCaptcha fetches the login page
 * again, takes the image from it and shows it in a dialog; checkLoginCaptcha then repeats the POST
 * with the code the user typed. All three background tasks share the activity's fields (cook,
 * error, need_captcha, fail, email, password, captcha): doInBackground writes its results there,
 * and onPostExecute reads them on the main thread. A successful login stores the reply's cookies
 * and login state 1 in SessionManager and opens MainActivity; skipping stores state 2.
 */
package tv.fenvanix.client;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LoginActivity extends AppCompatActivity {
    public ImageView image;
    public EditText text;
    public Dialog dialog;
    public ProgressDialog dialogProgress;
    public Button db;
    public Map<String, String> cook;
    /**
     * captcha holds the code the user typed. need_captcha and error hold the reply fields and are
     * reset to empty before each request, so an empty value means the reply lacked that field.
     */
    public String captcha = "", email, password, need_captcha = "", error = "";
    public Context ct;
    public Connection.Response res, resCaptcha, login;
    public Button btnLogin, registr, skiping;
    /**
     * Set to true when a request or the JSON parse throws, and to false once a reply has been
     * parsed. checking tests it before anything else.
     */
    public Boolean fail;
    public ImageView imgLogin;
    public EditText inputEmail;
    public EditText inputPassword;
    /**
     * Login state read from SessionManager. 0 shows this form and any other value skips it; this
     * activity writes 1 after a real login and 2 when the user continues without one.
     */
    public int logged = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // With a stored state the activity opens MainActivity, finishes, and returns, so none of
        // the views below are wired.
        logged = SessionManager.getInstance().getInLogin();
        if (logged != 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // This is only a warning. The form stays usable, and a request made offline fails into the
        // error toast shown by checking.
        if (!SessionManager.getInstance().isOnline()) {
            Toast.makeText(this, "Отсутствует подключение к интернету!", Toast.LENGTH_SHORT).show();
        }

        ct = this;

        imgLogin = findViewById(R.id.imgLogin);
        inputEmail = findViewById(R.id.mail);
        inputPassword = findViewById(R.id.pass);
        btnLogin = findViewById(R.id.btsign);
        registr = findViewById(R.id.registr);
        skiping = findViewById(R.id.skip);
        // The captcha dialog is built once and reused. Its field, image and button are looked up
        // here, and loadCaptcha sets a new image before each show. Because it is not cancelable,
        // it closes only through the dismiss calls in checking.
        dialog = new Dialog(LoginActivity.this);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.setCancelable(false);

        text = dialog.findViewById(R.id.et);
        image = dialog.findViewById(R.id.di);
        db = dialog.findViewById(R.id.ok);

        // Tapping the image fetches a fresh captcha; loadCaptcha dismisses this progress dialog
        // when it finishes.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogProgress = ProgressDialog.show(ct, "", "Загрузка...", true);
                new loadCaptcha().execute();

            }
        });

        db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code is rejected here, before any request is made.
                captcha = text.getText().toString();
                if (captcha.isEmpty()) {
                    Toast.makeText(ct, "Введите код с картинки!", Toast.LENGTH_SHORT).show();
                } else {
                    dialogProgress = ProgressDialog.show(ct, "", "Загрузка...", true);
                    new checkLoginCaptcha().execute();
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                email = inputEmail.getText().toString();
                password = inputPassword.getText().toString();
                // The only check before the POST is that both fields are non-empty.
                if (!email.isEmpty() && !password.isEmpty()) {
                    dialogProgress = ProgressDialog.show(ct, "", "Загрузка...", true);
                    new checkLogin().execute();
                } else {
                    Toast.makeText(ct, "Введите данные для входа!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        skiping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWarning();
            }
        });

        registr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.fenvanix.tv/reg"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.w("LoginActivity", e);
                    Toast.makeText(ct, "Ошибка, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Continuing without a login stores state 2, so onCreate skips this screen next time, because
     * it tests only for a non-zero state.
     */
    public void dialogWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Предупреждение!");
        builder.setMessage("Скачивание, просмотр сериалов, избранные, комментирование, оценка сериалов не поддерживаются без входа! ");
        builder.setCancelable(false);
        builder.setPositiveButton("Я понял(а)!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SessionManager.getInstance().setLogged(2);
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public class checkLogin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                // Both fields must be reset. getString throws for a missing key, the catch then
                // leaves the field empty, and checking reads an empty field as absent.
                error = "";
                need_captcha = "";

                // GET of the login page with a desktop browser user agent; only the cookies of its
                // response are used.
                login = Jsoup.connect("https://www.fenvanix.tv/login")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .execute();

                // These cookies must go with the POST. `cook` is later replaced by loadCaptcha, and
                // checkLoginCaptcha uses whichever cookies were stored last.
                cook = login.cookies();

                //ONLY PASS AND MAIL

                res = Jsoup
                        .connect("https://www.fenvanix.tv/ajaxik.php")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act", "users")
                        .data("type", "login")
                        .data("mail", email)
                        .data("pass", password)
                        .data("need_captcha", "")
                        .data("captcha", "")
                        .data("rem", "1")
                        .method(Connection.Method.POST)
                        .cookies(cook)
                        .execute();

                Log.w("Otvet", res.body());

                // A body that is not JSON throws here, and the outer catch sets fail.
                JSONObject obj = new JSONObject(res.body());
                try {
                    error = obj.getString("error");
                    Log.w("error", error);
                } catch (Exception e) {
                     Crashlytics.logException(e);
                     Log.w("LoginActivity", e);
                }

                try {
                    need_captcha = obj.getString("need_captcha");
                    Log.w("captcha", need_captcha);
                } catch (Exception e) {
                     Crashlytics.logException(e);
                     Log.w("LoginActivity", e);
                }

                // Cookies are saved only when both fields are empty, which is the same case in
                // which checking opens MainActivity. A reply of {"error":"3"}, for example, saves
                // nothing.
                if (error.isEmpty() && need_captcha.isEmpty()) {
                    SessionManager.getInstance().addCookie(res.cookies());
                }

                fail = false;

            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.w("LoginActivity", e);
                fail = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);

            // onPostExecute runs on the main thread, so checking may touch views and dialogs.
            checking();

        }
    }

    /**
     * Runs after either login task and chooses the next step in a fixed order: fail, then
     * need_captcha containing "true", then error containing "3", then error containing "2", then
     * an empty error. A reply of {"need_captcha":"true","error":"3"} therefore loads a captcha
     * rather than the login error dialog. An error such as "5" matches no branch, so only the
     * progress dialog closes.
     */
    public void checking() {

        // The typed code and its field are cleared after every attempt, so each try needs a fresh
        // entry.
        captcha = "";
        text.setText("");

        if (fail){
            // A failed attempt is reported; the user tries again with the same button.
            Toast.makeText(ct, "Ошибка, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
        } else if (need_captcha.contains("true")) {

            dialog.dismiss();
            // The captcha dialog is hidden while a new image loads, and loadCaptcha shows it again
            // when done.
            new loadCaptcha().execute();

        } else if (error.contains("3")) {

            dialog.dismiss();
             dialog();

        } else if (error.contains("2")) {

            dialog.dismiss();
             dialogWrongCaptcha();

        } else if (error.isEmpty()) {

            dialog.dismiss();

            // State 1 marks a real login and lets onCreate skip this screen on later starts.
            SessionManager.getInstance().setLogged(1);
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

        // Reached on every path, including a reply that matches no branch.
        dialogProgress.dismiss();
    }

    /**
     * Second login attempt, with need_captcha=1 and the code the user typed. It sends the cookies
     * stored by loadCaptcha, those of the session the captcha image belongs to.
     */
    public class checkLoginCaptcha extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                error = "";
                // Same reset as in checkLogin, so a missing field reads as empty in checking.
                need_captcha = "";


                // Differs from the first POST only in need_captcha=1 and the typed captcha value.
                resCaptcha = Jsoup
                        .connect("https://www.fenvanix.tv/ajaxik.php")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act", "users")
                        .data("type", "login")
                        .data("mail", email)
                        .data("pass", password)
                        .data("need_captcha", "1")
                        .data("captcha", captcha)
                        .data("rem", "1")
                        .method(Connection.Method.POST)
                        .cookies(cook)
                        .execute();

                Log.w("Otvet2", resCaptcha.body());

                JSONObject obj = new JSONObject(resCaptcha.body());
                try {
                    error = obj.getString("error");
                    Log.w("error", error);
                } catch (Exception e) {
                     Crashlytics.logException(e);
                     Log.w("LoginActivity", e);
                }

                try {
                    need_captcha = obj.getString("need_captcha");
                    Log.w("captcha", need_captcha);
                } catch (Exception e) {
                     Crashlytics.logException(e);
                     Log.w("LoginActivity", e);
                }

                // Same success test as in checkLogin; on success the cookies of this response are
                // the ones kept.
                if (error.isEmpty() && need_captcha.isEmpty()) {
                    SessionManager.getInstance().addCookie(resCaptcha.cookies());
                }

                fail = false;

            } catch (Exception e) {
                 Crashlytics.logException(e);
                 Log.w("LoginActivity", e);
                 fail = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
        checking();
        }
    }

    public class loadCaptcha extends AsyncTask<String, Void, String> {
        Bitmap bit;


        @Override
        protected String doInBackground(String... params) {

            try {

                // A new page load, so the image and its cookies belong to a fresh session. After
                // get(), con.response() exposes the cookies of this page.
                Connection con = Jsoup
                        .connect("https://www.fenvanix.tv/login");

                Document doc = con.get();

                // Takes the first img with a src attribute inside div.kaptcha-pane. If none
                // matches, el is null, the next line throws, the catch logs it, and bit stays
                // null.
                Element el = doc.select("div.kaptcha-pane img[src]").first();

                Log.w("url", el.absUrl("src"));

                // ignoreContentType is needed because Jsoup otherwise refuses non-text responses
                // such as images.
                Connection.Response rs = Jsoup.connect(el.absUrl("src")).cookies(con.response().cookies()).ignoreContentType(true).execute();

                // The page's cookies, with any the image response set, replace the earlier ones
                // and are the ones checkLoginCaptcha sends with the code.
                cook = con.response().cookies();
                // For a cookie name present in both responses, the value from the image response
                // wins.
                cook.putAll(rs.cookies());

                // decodeStream returns null when the bytes are not a decodable image.
                bit = BitmapFactory.decodeStream(new ByteArrayInputStream(rs.bodyAsBytes()));
            }catch(Exception e){
                 Crashlytics.logException(e);
                 Log.w("LoginActivity", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            // The dialog is shown even when loading failed, and then the image is cleared because
            // bit is null.
            image.setImageBitmap(bit);
            dialogProgress.dismiss();
            dialog.show();
        }
    }

    /**
     * Retry loads a new captcha, and loadCaptcha's onPostExecute reopens the captcha dialog; Close
     * finishes the activity.
     */
    public void dialogWrongCaptcha() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ошибка!");
        builder.setMessage("Неправильно введен код с картинки!");
        builder.setCancelable(false);
        builder.setPositiveButton("Попробовать еще!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new loadCaptcha().execute();
            }
        });
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shown when the error contains "3". Retry only closes this alert and leaves the filled form
     * for another try; Close finishes the activity.
     */
    public void dialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Ощибка!");
        builder.setMessage("Неправильный пароль или логин!");
        builder.setCancelable(false);
        builder.setPositiveButton("Попробовать еще!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }



}
