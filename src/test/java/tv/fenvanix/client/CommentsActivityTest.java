/*
 * Drives CommentsActivity through the extras a caller passes, then reads its state through its
 * fields: the list of comment and reply cards, the page label, the pager buttons and the comment
 * box. Each action that reloads is followed by waiting until the refresh indicator stops, so
 * assertions see a finished page. Row views come from scrolling and laying the list out at a fixed
 * size, and dialogs are read from the latest one Robolectric recorded. Guest reading, paging, the
 * threading of the first load and a logged-in user's posts, replies and deletions are covered in
 * turn.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import stubsite.StandInSite;

/** The comments of an episode or an article (CommentsActivity with ExpandableComments). */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {
    /**
     * An episode whose comments, as these tests read them, fill two pages.
     */
    private static final String EPISODE = "http://www.fenvanix.tv/series/dark-harbor/season_2/episode_10";

    /** Opens the comments with the extras SerieActivity (sub episode) or NewsAbout (sub news) puts, and waits for the page. */
    private static CommentsActivity open(String item, String id, String sub) {
        CommentsActivity c = start(item, id, sub);
        loaded(c);
        return c;
    }

    private static CommentsActivity start(String item, String id, String sub) {
        // A slash is appended to the item, so callers pass it without one.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("url", item + "/").putExtra("id", id).putExtra("sub", sub);
        return Robolectric.buildActivity(CommentsActivity.class, i).setup().get();
    }

    private static void loaded(CommentsActivity c) {
        // A page counts as loaded once the swipe refresh indicator has stopped.
        Ui.await(() -> !c.swipe.isRefreshing());
    }

    private static void tap(CommentsActivity c, View button, String label) {
        button.performClick();
        loaded(c);
        assertEquals(label, c.pageNum.getText().toString());
    }

    private static int find(CommentsActivity c, String text) {
        // Entries that are not CommentCard are read as SubCommentCard; -1 means no entry has
        // exactly that text.
        for (int i = 0; i < c.list.size(); i++) {
            MultiItemEntity e = c.list.get(i);
            if (text.equals(e instanceof CommentCard ? ((CommentCard) e).text : ((SubCommentCard) e).text)) return i;
        }
        return -1;
    }

    private static View row(CommentsActivity c, int position) {
        // Scrolling first and then laying out at an exact 480 by 1600 puts the position on screen,
        // so its view holder exists even if it was scrolled away.
        c.rv.scrollToPosition(position);
        c.rv.measure(480 | 1 << 30, 1600 | 1 << 30);
        c.rv.layout(0, 0, 480, 1600);
        return c.rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a comment (or a reply's row) and returns the choices its dialog offers. */
    private static AlertDialog press(CommentsActivity c, int position, String... offered) {
        // Replies take the long press on their clicker view, top comments on the whole row; the
        // offered choices are compared in order.
        View r = row(c, position);
        (c.list.get(position) instanceof SubCommentCard ? r.findViewById(R.id.clicker) : r).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter a = d.getListView().getAdapter();
        String[] items = new String[a.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = a.getItem(i).toString();
        assertArrayEquals(offered, items);
        return d;
    }

    private static void reply(CommentsActivity c, int position, String text, String... offered) {
        // Choice 0 is the reply; the dialog that follows is taken as the latest one and its text
        // field is filled before confirming.
        press(c, position, offered).getListView().performItemClick(null, 0, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(c);
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void guestReadsEpisodeCommentsWithTheirReplies() {
        StandInSite.start();
        CommentsActivity c = open(EPISODE, "10210", "episode");
        assertEquals("1/2", c.pageNum.getText().toString());
        // A guest gets a comment box of zero height.
        assertEquals(0, c.findViewById(R.id.llcomment).getLayoutParams().height);
        CommentCard thread = (CommentCard) c.list.get(2);
        assertEquals("Nata", thread.name);
        assertEquals("Кто-нибудь понял, что было в письме?", thread.text);
        assertEquals("2", thread.reply);
        // A tap on the comment shows its replies under it; the later one, a reply to a reply, first.
        row(c, 2).performClick();
        // Expanding inserts the two replies right after their comment, the later one at position
        // 3.
        SubCommentCard later = (SubCommentCard) c.list.get(3), first = (SubCommentCard) c.list.get(4);
        assertEquals("Точно, спасибо!", later.text);
        assertEquals("BorisM", later.reply);
        assertEquals("Там был адрес старого склада.", first.text);
        assertEquals("Nata", first.reply);
        assertEquals(">>BorisM", ((TextView) row(c, 3).findViewById(R.id.reply)).getText().toString());
        row(c, 2).performClick();
        assertTrue(c.list.get(3) instanceof CommentCard);
    }

    @Test
    public void pagerKeepsWithinTheFirstAndLastPage() {
        StandInSite.start();
        CommentsActivity c = open(EPISODE, "10210", "episode");
        // On the first page only the forward move is possible; the checks after each tap show the
        // buttons switching as the pager reaches either end.
        assertFalse(c.pre.isClickable());
        assertTrue(c.next.isClickable());
        tap(c, c.next, "2/2");
        assertEquals("Осталось две серии.", ((CommentCard) c.list.get(0)).text);
        assertFalse(c.next.isClickable());
        assertTrue(c.pre.isClickable());
        tap(c, c.pre, "1/2");
        assertFalse(c.pre.isClickable());
        tap(c, c.findViewById(R.id.lastPage), "2/2");
        assertFalse(c.next.isClickable());
        tap(c, c.findViewById(R.id.firstPage), "1/2");
        assertEquals("Лучшая серия сезона!", ((CommentCard) c.list.get(0)).text);
    }

    @Test
    public void pagerAndListWaitForTheFirstLoad() throws Exception {
        StandInSite.start();
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected instead of run, so the test decides when and on which
        // thread the load happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        CommentsActivity c = start(EPISODE, "10210", "episode");
        // A tap on the last page before the page count is known is ignored.
        c.findViewById(R.id.lastPage).performClick();
        // The load runs in the background; the list the adapter reads changes on the UI thread only.
        Thread load = new Thread(held.get(0));
        // Running the load to completion off the UI thread must leave the list empty; it fills
        // only later, while waiting for the load to finish.
        load.start();
        load.join();
        assertTrue(c.list.isEmpty());
        loaded(c);
        assertEquals("1/2", c.pageNum.getText().toString());
        assertEquals("Лучшая серия сезона!", ((CommentCard) c.list.get(0)).text);
        // Only one task was ever queued, so the early tap on the last page started no load.
        assertEquals(1, held.size());
    }

    @Test
    public void userPostsRepliesAndDeletesOnlyOwnComments() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        SessionManager.getInstance().setNick("Alisa_K");
        // nanoTime makes the posted texts unique, so find cannot match texts left by an earlier
        // run.
        String mark = " " + System.nanoTime();
        // The default proxy selector is saved so it can be restored at the end, when the list
        // plainHttp returns must still be empty.
        ProxySelector was = ProxySelector.getDefault();
        List<String> plain = SerieTest.plainHttp(was);
        CommentsActivity c = open("http://www.fenvanix.tv/news/id326", "326", "news");
        assertTrue(c.findViewById(R.id.llcomment).getLayoutParams().height != 0);

        c.sendComment.performClick();
        assertEquals("Введите комментарий!", ShadowToast.getTextOfLatestToast());

        // Others' comments offer only a reply; a reply to Serj's comment, then one to Kirill's reply in that thread.
        int replies = Integer.parseInt(((CommentCard) c.list.get(0)).reply);
        reply(c, 0, "Ответ" + mark, "Ответить");
        assertEquals(String.valueOf(replies + 1), ((CommentCard) c.list.get(0)).reply);
        row(c, 0).performClick();
        int kirill = find(c, "Согласен.");
        reply(c, kirill, "Ответ на ответ" + mark, "Ответить");
        // The reply reloads the list with threads collapsed, so the thread is expanded again
        // before the new reply is looked up.
        row(c, 0).performClick();
        SubCommentCard toReply = (SubCommentCard) c.list.get(find(c, "Ответ на ответ" + mark));
        assertEquals("Kirill", toReply.reply);
        assertEquals("20", toReply.parentId);
        SubCommentCard toComment = (SubCommentCard) c.list.get(find(c, "Ответ" + mark));
        assertEquals("Serj", toComment.reply);
        assertEquals("Alisa_K", toComment.name);

        // One's own reply offers deletion too.
        press(c, find(c, "Ответ" + mark), "Ответить", "Удалить").getListView().performItemClick(null, 1, 1);
        loaded(c);
        row(c, 0).performClick();
        assertEquals(-1, find(c, "Ответ" + mark));
        assertTrue(find(c, "Ответ на ответ" + mark) > 0);

        // A new comment lands on the last page; one's own comment can be deleted.
        c.writeComment.setText("Комментарий" + mark);
        c.sendComment.performClick();
        loaded(c);
        String last = c.pageNum.getText().toString();
        // Equal halves of the label mean the page shown is the last one.
        assertEquals(last.substring(last.indexOf('/') + 1), last.substring(0, last.indexOf('/')));
        int mine = find(c, "Комментарий" + mark);
        assertEquals(c.list.size() - 1, mine);
        assertTrue(((CommentCard) c.list.get(mine)).my);
        press(c, mine, "Ответить", "Удалить").getListView().performItemClick(null, 1, 1);
        loaded(c);
        assertEquals(-1, find(c, "Комментарий" + mark));
        // Restored before the final check so a failing assertion does not leave the selector
        // changed.
        ProxySelector.setDefault(was);
        assertEquals("[]", plain.toString());
    }
}
