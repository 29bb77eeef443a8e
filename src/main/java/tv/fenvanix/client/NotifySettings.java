/*
 * Provides a notification settings screen that reads and writes its preferences through
 * SessionManager. A checkbox mirrors the NNS flag, and two radio buttons choose notify mode 0 or
 * 1. Mode 1 enables a button that opens NamesListActivity for picking serials. Every change is
 * saved as soon as it is made, with no confirm step.
 */
package tv.fenvanix.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class NotifySettings extends AppCompatActivity {

    public CheckBox cb;
    public RadioButton one, two;
    public Button selection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        selection = findViewById(R.id.select_serials);
        selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotifySettings.this, NamesListActivity.class);
                startActivity(intent);
            }
        });


        // The stored value is applied before the listener is attached, so setting the initial
        // state does not trigger a write back to SessionManager.
        cb = findViewById(R.id.cb_news);
        if (SessionManager.getInstance().getNNS()) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SessionManager.getInstance().setNNS(b);
            }
        });

        one = findViewById(R.id.radioButton2);
        two = findViewById(R.id.radioButton4);
        one.setOnClickListener(radioButtonClickListener);
        two.setOnClickListener(radioButtonClickListener);
        // Only 0 and 1 are handled. Any other stored value leaves both radio buttons and the
        // selection button as the layout defines them.
        int q = SessionManager.getInstance().getNotify();
        if (q == 0) {
            one.setChecked(true);
        } else if (q == 1) {
            two.setChecked(true);
            selection.setEnabled(true);
        }
    }

    /**
     * Shared by both radio buttons and dispatched on the view id. The first button saves mode 0
     * and disables serial selection; the second saves mode 1 and enables it.
     */
    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.radioButton2:
                    SessionManager.getInstance().setNotify(0);
                    selection.setEnabled(false);
                    break;
                case R.id.radioButton4:
                    SessionManager.getInstance().setNotify(1);
                    selection.setEnabled(true);
                    break;
            }
        }
    };
}
