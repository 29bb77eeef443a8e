package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubsite.StandInSite;

/** The choice of serials for mode 1: catalogue names with checkboxes, ten at a time. */
@RunWith(RobolectricTestRunner.class)
public class NamesListActivityTest {

    private static List<String> shown(NamesListActivity a) {
        List<String> names = new ArrayList<>();
        for (NamesSerialCard c : a.nameCard) names.add((c.isSelected() ? "+" : "-") + c.name);
        return names;
    }

    private static CheckBox row(NamesListActivity a, int i) {
        return (CheckBox) a.rec.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The list's size when the adapter was last told of a change (the end of a load). */
    private int notified;

    /** Waits until a load has ended with n names, laid out, with no load showing its spinner. */
    private void settled(NamesListActivity a, int n) {
        Ui.await(() -> notified == n && a.nameCard.size() == n && !a.swipeContainer.isRefreshing()
                && !a.rec.isLayoutRequested() && !a.rec.hasPendingAdapterUpdates());
    }

    @Test
    public void choosesSerials() throws Exception {
        StandInSite.start();
        List<String> catalogue = new ArrayList<>();
        for (int o = 0; o < 30; o += 10) {
            catalogue.addAll(Jsoup.connect("http://www.fenvanix.tv/series/").data("act", "serial").data("type", "search")
                    .data("o", "" + o).data("s", "3").data("t", "0").post().select("div.name-ru").eachText());
        }
        SessionManager sm = SessionManager.getInstance();
        sm.setNotify(1);
        sm.setNotSer(new ArrayList<>(Arrays.asList(catalogue.get(1))));
        NotifySettings settings = Robolectric.buildActivity(NotifySettings.class).setup().get();
        settings.selection.performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        NamesListActivity a = Robolectric.buildActivity(NamesListActivity.class, open).setup().get();
        notified = a.nameCard.size();
        a.NSAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified = a.nameCard.size();
            }
        });
        // the first ten show the list's end, so the next ten follow
        settled(a, 20);
        List<String> expected = new ArrayList<>();
        for (String n : catalogue.subList(0, 20)) expected.add((n.equals(catalogue.get(1)) ? "+" : "-") + n);
        assertEquals(expected, shown(a));
        assertTrue(row(a, 1).isChecked());
        row(a, 3).performClick();
        a.rec.scrollToPosition(19);
        settled(a, 23);
        assertEquals(catalogue.get(22), a.nameCard.get(22).name);

        // Each load runs in place: the pull tells the list of the clear at once, and the rows wait for the UI thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Ui.pull(a.swipeContainer);
        assertEquals(0, notified);
        assertEquals(0, a.nameCard.size());
        ShadowPausedAsyncTask.reset();
        settled(a, 20);
        assertEquals(expected, shown(a));

        // Clear all drops the load of a pull just before it; the rows in view stay the same, so no
        // scroll event asks for the next ten
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Ui.pull(a.swipeContainer);
        a.clearAll.performClick();
        ShadowPausedAsyncTask.reset();
        settled(a, 10);
        assertEquals(new ArrayList<String>(), sm.getNotSer());
        assertFalse(row(a, 1).isChecked());

        row(a, 2).performClick();
        row(a, 4).performClick();
        a.selection.performClick();
        assertEquals(Arrays.asList(catalogue.get(2), catalogue.get(4)), sm.getNotSer());
        assertTrue(a.isFinishing());

        // A saved name whose card is not loaded yet stays saved.
        sm.setNotSer(new ArrayList<>(Arrays.asList(catalogue.get(22))));
        Robolectric.buildActivity(NamesListActivity.class, open).setup().get().selection.performClick();
        assertEquals(Arrays.asList(catalogue.get(22)), sm.getNotSer());
    }
}
