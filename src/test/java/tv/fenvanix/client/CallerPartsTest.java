/*
 * Exercises parts of the client on their own. The row divider is checked by recording the
 * rectangles it draws onto a capturing canvas, and the expandable search adapter by reading back
 * the texts of each laid-out row. Flow is checked through a small activity whose dispatcher
 * records, for every traversal, which services the destination's context finds and whether its
 * saved state is new. Lists are placed in a bare activity and laid out at a fixed size so that
 * child views exist to inspect.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import flow.Dispatcher;
import flow.Flow;
import flow.Services;
import flow.ServicesFactory;
import flow.State;
import flow.Traversal;
import flow.TraversalCallback;
import flow.TreeKey;

/** The parts that no screen uses but that callers can: the divider, the search list and flow. */
@RunWith(RobolectricTestRunner.class)
public class CallerPartsTest {

    /** A list shown on a screen of its own and laid out, as a caller's screen would. */
    private static RecyclerView shown(RecyclerView.Adapter<?> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        layOut(list);
        return list;
    }

    private static void layOut(RecyclerView list) {
        // 1 << 30 is the MeasureSpec.EXACTLY mode, so the list is measured at exactly 480 by 1600
        // pixels, the size the layout call then gives it; this is repeated after any change that
        // needs a new layout.
        list.measure(480 | 1 << 30, 1600 | 1 << 30);
        list.layout(0, 0, 480, 1600);
    }

    @Test
    public void dividerIsDrawnUnderEachRow() {
        RecyclerView list = shown(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Padding is set before the decoration so the expected rectangles follow from it: left
        // edge 10, right edge 480 minus 20, that is 460.
        list.setPadding(10, 0, 20, 0);
        list.addItemDecoration(new DividerItemDecoration(list.getContext()));
        layOut(list);
        final List<RectF> drawn = new ArrayList<>();
        // Only drawRect is overridden, so each rectangle drawn is copied into drawn while
        // everything else still draws onto the bitmap.
        list.draw(new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(@NonNull RectF rect, @NonNull Paint paint) {
                drawn.add(new RectF(rect));
            }
        });
        assertEquals(3, list.getChildCount());
        // One rectangle per child means one divider per row; each is one pixel high from that
        // child's bottom, so a row ending at 50 gives 10, 50, 460, 51.
        assertEquals(3, drawn.size());
        for (int i = 0; i < 3; i++) {
            int bottom = list.getChildAt(i).getBottom();
            assertEquals(new RectF(10, bottom, 460, bottom + 1), drawn.get(i));
        }
    }

    @Test
    public void searchGroupsExpandToTheirSerials() {
        SearchCard serials = new SearchCard("Сериалы");
        serials.addSubItem(new SearchSerialCard("Тёмная гавань", "http://static.fenvanix.tv/x.jpg",
                "Медицинская драма", "9.1"));
        serials.addSubItem(new SearchSerialCard("Каменный лес", "http://static.fenvanix.tv/y.jpg",
                "Детектив", "8.9"));
        SearchCard news = new SearchCard("Новости");
        news.addSubItem(new SearchSerialCard("Дальний берег", "http://static.fenvanix.tv/z.jpg", "Остров", "8.3"));
        List<MultiItemEntity> rows = new ArrayList<>();
        rows.add(serials);
        rows.add(news);
        final RecyclerView list = shown(new ExpandableSearchAdapter(RuntimeEnvironment.getApplication(), rows));
        // Layout is redone on every poll until five children exist, that is both groups and all
        // three serials, which shows the groups expanded.
        Ui.await(() -> {
            layOut(list);
            return list.getChildCount() == 5;
        });
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            // Group rows are told apart from serial rows by having the searchcard text; serial
            // rows must also have a poster view.
            TextView group = list.getChildAt(i).findViewById(R.id.searchcard);
            if (group != null) {
                shown[i] = group.getText().toString();
            } else {
                shown[i] = text(list, i, R.id.nameser) + "/" + text(list, i, R.id.aboutser) + "/"
                        + text(list, i, R.id.markser);
                assertNotNull(list.getChildAt(i).findViewById(R.id.poster));
            }
        }
        assertArrayEquals(new String[]{"Сериалы", "Тёмная гавань/Медицинская драма/9.1", "Каменный лес/Детектив/8.9",
                "Новости", "Дальний берег/Остров/8.3"}, shown);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The parent screen's key. */
    static final class Shows {
    }

    /** A screen under Shows, so that it reaches Shows' services too. */
    static final class Show implements TreeKey {
        /**
         * Holding the parent instance lets getParentKey return the very Shows key, so the Show
         * context is built under the Shows context and reaches its services.
         */
        final Shows parent;

        Show(Shows parent) {
            this.parent = parent;
        }

        @NonNull
        @Override
        public Object getParentKey() {
            return parent;
        }
    }

    /** Installs Flow as a caller's activity does; its dispatcher looks up what each screen finds. */
    public static class FlowActivity extends Activity implements Dispatcher {
        /**
         * One shared Shows instance is both the default key and every Show's parent, so both name
         * the same node.
         */
        static final Shows SHOWS = new Shows();
        final List<String> found = new ArrayList<>();

        @Override
        protected void attachBaseContext(Context base) {
            // Show keys get an episodes service and every other key a catalogue service, each
            // valued by the key's class name so the record shows which key bound it.
            super.attachBaseContext(Flow.configure(base, this).dispatcher(this).defaultKey(SHOWS)
                    .addServicesFactory(new ServicesFactory() {
                        @Override
                        public void bindServices(@NonNull Services.Binder services) {
                            Object key = services.getKey();
                            services.bind(key instanceof Show ? "episodes" : "catalogue",
                                    "for " + key.getClass().getSimpleName());
                        }
                    }).install());
        }

        @Override
        public void dispatch(@NonNull Traversal traversal, @NonNull TraversalCallback callback) {
            Object key = traversal.destination.top();
            Context context = traversal.createContext(key, this);
            State state = traversal.getState(key);
            found.add(Flow.getService("catalogue", context) + ", " + Flow.getService("episodes", context)
                    + (state.getBundle() == null ? ", new" : ", back"));
            state.setBundle(new Bundle());
            callback.onTraversalCompleted();
        }
    }

    @Test
    public void traversalContextFindsTheKeysServicesAndState() {
        FlowActivity activity = Robolectric.buildActivity(FlowActivity.class).setup().get();
        // Expected trace: starting on Shows finds only the catalogue and is new; setting Show
        // finds the catalogue through its parent plus its own episodes, also new; going back finds
        // only the catalogue and the bundle stored on the first visit, so back.
        Flow.get(activity).set(new Show(FlowActivity.SHOWS));
        Flow.get(activity).goBack();
        assertEquals(List.of("for Shows, null, new", "for Shows, for Show, new", "for Shows, null, back"),
                activity.found);
    }
}
