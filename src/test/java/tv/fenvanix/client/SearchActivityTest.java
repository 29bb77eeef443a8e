/*
 * Opens MainActivity as a guest and expands the toolbar search view. The test types to get
 * suggestions, checks back handling, and submits a query, which starts SearchActivity with a
 * "query" extra. On the results screen it checks the single result, a row tap that stores the
 * serial's address in SessionManager, and pull-to-refresh. The second test starts SearchActivity
 * offline with the shared MainActivityTest helpers and closes it from the dialog.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubsite.StandInSite;

/** The toolbar search box of the main screen, and the results screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void suggestsWhileTypingAndListsTheResults() throws Exception {
        MainActivity a = MainActivityTest.open(2);
        Ui.await(() -> a.toolbar.getMenu().findItem(R.id.action_search) != null);
        a.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(a.searchView.isSearchOpen());
        // The input and the suggestion list are found by position inside the search view's first
        // child, so these casts depend on that child order.
        ViewGroup box = (ViewGroup) a.searchView.getChildAt(0);
        EditText input = (EditText) box.getChildAt(0);
        ListView suggestions = (ListView) box.getChildAt(1);
        input.setText("гав");
        Ui.await(() -> suggestions.getAdapter() != null && suggestions.getCount() > 0);
        // The partial word must produce exactly one suggestion, the serial's title.
        assertEquals(1, suggestions.getCount());
        assertEquals("Тёмная гавань", suggestions.getItemAtPosition(0));

        // Back closes the open search first, and only then leaves for the home screen.
        shadowOf(a).clearNextStartedActivities();
        a.onBackPressed();
        assertFalse(a.searchView.isSearchOpen());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onBackPressed();
        // Only the second back press leaves, by starting an intent in the home category.
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        a.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        input.setText("гавань");
        // The search editor action submits the typed text, which must start SearchActivity
        // carrying it as "query".
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("гавань", search.getStringExtra("query"));

        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        Ui.await(() -> !s.swipe.isRefreshing());
        assertEquals(1, s.list.size());
        assertEquals("Тёмная гавань", s.list.get(0).nameserial);
        Ui.await(() -> s.mRecyclerView.findViewHolderForAdapterPosition(0) != null);
        s.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(SerialActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // The row tap stores the result's series address in SessionManager, where SerialActivity
        // reads it.
        assertEquals("http://www.fenvanix.tv/series/dark-harbor", SessionManager.getInstance().getURLSerial());

        // Pull: the list hears of the clear at once; the search, run in place, adds its rows on the UI thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Ui.pull(s.swipe);
        // A pending adapter update shows that the adapter was notified of the clear before any new
        // rows exist.
        assertTrue(s.mRecyclerView.hasPendingAdapterUpdates());
        assertTrue(s.list.isEmpty());
        ShadowPausedAsyncTask.reset();
        Ui.await(() -> !s.list.isEmpty());
        assertEquals("Тёмная гавань", s.list.get(0).nameserial);
    }

    @Test
    public void offlineShowsTheDialogAndSearchesNothing() throws Exception {
        StandInSite.start();
        SearchActivity s = MainActivityTest.offline(SearchActivity.class, new Intent().putExtra("query", "гавань")).get();
        // The negative button finishes the screen, and the list stays empty because no search ran.
        MainActivityTest.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.await(s::isFinishing);
        assertTrue(s.list.isEmpty());
    }
}
