/*
 * Fetches the home page in the background with the cookies kept by SessionManager. It then pulls
 * the value assigned to UserData.session out of the page source with a regex and shows it in a
 * scrolling text view. doInBackground stores the page in scr, and onPostExecute reads it on the
 * main thread.
 */
package tv.fenvanix.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class TestActivity extends AppCompatActivity {

    String scr;
    public TextView tx;
    public Map<String, String> cook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Read once when the screen is created; getCookies decides from the login state whether
        // this comes from storage or memory.
        cook = SessionManager.getInstance().getCookies();
        tx = findViewById(R.id.testtx);
        tx.setMovementMethod(new ScrollingMovementMethod());

        //parse html to get session
        new loadSession().execute();
    }

    public class loadSession extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {

                // The request gives up after 10000 ms, and any failure leaves scr null.
                Document doc = Jsoup.connect("https://www.fenvanix.tv/").userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36").cookies(cook).timeout(10000).get();

                scr = doc.html();

            } catch (Exception e) {
                Log.w("TestActivity", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);

            // scr stays null when the request failed; the user is told so.
            if (scr == null) {
                Toast.makeText(TestActivity.this, "Ошибка, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The match is greedy up to the last '; on the same line. Example: UserData.session =
            // 'abc123'; becomes abc123 once the prefix, quotes and semicolon are removed.
            Pattern pattern = Pattern.compile("UserData.session.+';");
            Matcher matcher = pattern.matcher(scr);
            String result = null;
            // Without a match the text view is left as it is and no message is shown.
            if(matcher.find())
            {
                result = matcher.group();
                result = result.replaceAll("UserData\\.session\\s=\\s", "");
                result = result.replaceAll("'","");
                result = result.replace(";", "");
                tx.setText(result);
            }
        }
    }

}
