/*
 * Hosts the serial detail screen: it records the serial URL, shows a banner ad and a toolbar, and
 * places a MainSerial fragment in content_frame. When the activity is launched from a link, the
 * intent's data URI is stored through SessionManager.addURLString. Launches from inside the app
 * rely on the caller having stored the URL there already, as SearchActivity does before starting
 * this activity. The share menu item builds its text from the name and URL that SessionManager
 * holds at that moment.
 */
package tv.fenvanix.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class SerialActivity extends AppCompatActivity {

    String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a data URI, getData() returns null and toString() throws. The empty catch turns
        // that into a no-op, so the URL stored by an in-app caller is kept.
        try {
            data = getIntent().getData().toString();
            SessionManager.getInstance().addURLString(data);
        } catch (Exception e) {
        }
        setContentView(R.layout.activity_serial);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView_serial);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        final Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, new MainSerial());
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.serie_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The share text is the quoted serial name followed by its URL, both read from
            // SessionManager when the item is tapped.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Смотреть или скачать \"" + SessionManager.getInstance().getNameSerial() + "\" " + SessionManager.getInstance().getURLSerial());
            startActivity(Intent.createChooser(sendIntent, "Поделиться сериалом"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
