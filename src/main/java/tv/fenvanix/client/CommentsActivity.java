/*
 * Loads one page of comments by fetching the comments HTML page with Jsoup and reading top-level
 * comments from it. For each top-level comment it makes a separate form request, reads the replies
 * from the JSON reply and nests them as SubCommentCard items under a CommentCard in the expandable
 * adapter. onCreate wires the page buttons, the send box and the long-press menus; each of these
 * writes shared fields (url, page, parentId, replyId, textComment, smooth) and then starts an
 * AsyncTask. The tasks read those fields later instead of taking arguments, so the fields must be
 * set before execute is called. CommentSend and CommentDel finish by starting ThreadComments,
 * which rebuilds the list and refreshes pageLast, the page label and the next and previous
 * buttons.
 */
package tv.fenvanix.client;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows one page of a show's comments, with replies nested under each top-level comment, and lets
 * a logged-in user post, reply to and delete comments. Every network call runs in an AsyncTask,
 * and every result but a failed post reloads the current page through ThreadComments.
 */
public class CommentsActivity extends AppCompatActivity {

    /**
     * Address that ThreadComments loads next: baseUrl for the first page, or baseUrl plus "page_N"
     * when a button chose page N, e.g. page 3 gives baseUrl + "page_3".
     */
    public String url;
    public String baseUrl;
    /**
     * Value of the intent's "id" extra, sent as the "id" form field when threads are loaded and
     * comments are sent.
     */
    public String idComment;
    /**
     * Text of the last pagination link on the most recently loaded page, or "1" when no link could
     * be read; null until the first ThreadComments run reaches that step. Several places pass it
     * to Integer.parseInt, which throws on text that is not a whole number.
     */
    public String pageLast;
    public RecyclerView rv;
    public ExpandableComments adapter;
    /**
     * Backing list shared with the adapter. ThreadComments changes it only in onPostExecute on the
     * UI thread, and the swipe refresh clears it there too.
     */
    public ArrayList<MultiItemEntity> list = new ArrayList<>();
    public LinearLayoutManager llm;
    /**
     * These session values are read once, when the activity object is created, and this class
     * never reads them again.
     */
    public Map<String, String> cook = SessionManager.getInstance().getCookies();
    /**
     * 1 means logged in. Any other value hides the input row and skips registering the long-press
     * menus.
     */
    public int logged = SessionManager.getInstance().getInLogin();
    public SwipeRefreshLayout swipe;
    /**
     * 1-based number of the page that is shown or being loaded. ThreadComments disables previous
     * on page 1 and next on the last page, which keeps the buttons from moving it past either end.
     */
    public int page = 1;
    /**
     * Value of the intent's "sub" extra, passed unchanged as the "sub" field of every request to
     * the ajax endpoint.
     */
    public String sub = "";
    /**
     * Set after a top-level comment is posted, so the following ThreadComments run ends on the
     * last page and scrolls to the end. ThreadComments clears it once that is done, and CommentDel
     * clears it too.
     */
    public Boolean smooth = false;
    public String nick = SessionManager.getInstance().getNick();
    public String session = SessionManager.getInstance().getSession();
    public ImageButton sendComment;
    public EditText writeComment;
    /**
     * Thread fields for CommentSend: both empty for a new top-level comment, set from the pressed
     * card for a reply. replyId also carries the id that CommentDel deletes.
     */
    public String parentId = "";
    public String replyId = "";
    /**
     * Text copied on the UI thread before CommentSend starts, so the background task never reads
     * the EditText.
     */
    public String textComment;
    public TextView pageNum;
    public Button next;
    public Button pre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        //Обработчик кнопки "Назад" в тулбаре
        Toolbar toolbar = findViewById(R.id.toolbar_comments);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        sendComment = findViewById(R.id.sendComment);
        writeComment = findViewById(R.id.writecomment);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a toast. Text made only of spaces is not empty, so it
                // is still sent.
                if(!writeComment.getText().toString().isEmpty()){
                    // Clearing both ids marks the post as top-level, and CommentSend.onPostExecute
                    // uses that to choose between jumping to the last page and reloading the
                    // current one. Without this step, ids left over from an earlier reply would be
                    // sent again.
                    parentId = "";
                    replyId = "";
                    swipe.setRefreshing(true);
                    textComment = writeComment.getText().toString();
                    new CommentSend().execute();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Введите комментарий!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Скрыть поле если пользователь не вошел в систему
        if(logged!=1){
            // A 0x0 size collapses the input row but keeps it in the layout, so the views already
            // looked up above stay usable.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,0);
            LinearLayout linearLayout = findViewById(R.id.llcomment);
            linearLayout.setLayoutParams(param);
        }
        //Название в баре
        toolbar.setTitle("Комментарии");
        //Получаем id комментов и ссылку
        idComment = getIntent().getStringExtra("id");
        // The comments address is the intent's url with "comments/" appended. A missing extra
        // gives the text "nullcomments/", because string concatenation turns null into "null".
        baseUrl = getIntent().getStringExtra("url") + "comments/";
        url = baseUrl;
        sub = getIntent().getStringExtra("sub");

        rv = findViewById(R.id.rvComments);

        adapter = new ExpandableComments(this, list);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        rv.addItemDecoration(new SpacesItemDecoration(2));
        //Обновление адаптера
        swipe = findViewById(R.id.refresh_comments);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first empties the screen while the reload runs. url and page are left
                // as they are, so the refresh reloads the same page.
                list.clear();
                adapter.notifyDataSetChanged();
                new ThreadComments().execute();
            }
        });
        swipe.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //Отображение "крутилки" до окончания загрузки
        swipe.setRefreshing(true);
        //Кнопки переключения между страницами с комментами
        pageNum = findViewById(R.id.pages);
        Button first = findViewById(R.id.firstPage);
        Button last = findViewById(R.id.lastPage);
        next = findViewById(R.id.nextPage);
        pre = findViewById(R.id.prePage);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // next is enabled before the reload; ThreadComments disables it again when page 1
                // is also the last page.
                next.setClickable(true);
                page = 1;
                url = baseUrl;
                swipe.setRefreshing(true);
                new ThreadComments().execute();
            }
        });
        last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pageLast is set only after the first load finishes. Until then the tap is ignored.
                if (pageLast == null) return;
                // The last page has no next page. ThreadComments reaches the same state, but
                // disabling next here blocks taps while the load is still running.
                next.setClickable(false);
                // Example: a last pagination link reading "12" gives page 12 and url baseUrl +
                // "page_12".
                page = Integer.parseInt(pageLast);
                url = baseUrl + "page_" + pageLast;
                swipe.setRefreshing(true);
                new ThreadComments().execute();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // page changes before the load, so the label and buttons that ThreadComments sets
                // match the new page; e.g. a tap on page 2 loads baseUrl + "page_3".
                page++;
                url = baseUrl + "page_" + page;
                swipe.setRefreshing(true);
                new ThreadComments().execute();
            }
        });
        pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping back to the first page loads baseUrl + "page_1", not baseUrl.
                // ThreadComments.onPreExecute then makes previous unclickable, because page is 1
                // again.
                page--;
                url = baseUrl + "page_" + page;
                swipe.setRefreshing(true);
                new ThreadComments().execute();
            }
        });

        //Длинное нажатие
        if(logged==1) {
        // The handlers below are anonymous classes, where this means the listener itself, so they
        // reach the activity through this final local.
        final CommentsActivity activity = this;
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // The item at position i is cast to CommentCard. Any other item type at that
                // position would throw ClassCastException.
                CommentCard card = (CommentCard) baseQuickAdapter.getItem(i);
                // Only cards whose author equals the stored nick get the delete option, so index 1
                // in this dialog can only mean delete.
                String [] str = card.my ? new String[]{"Ответить", "Удалить"} : new String[]{"Ответить"};
                AlertDialog.Builder builder1 = new AlertDialog.Builder(view.getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder1.setItems(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Index 0 is reply in both menu variants.
                        if (i==0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                            final EditText input = new EditText(activity);
                            input.setHint("Введите комментарий");
                            input.setHintTextColor(getResources().getColor(R.color.black_50));
                            input.setTextColor(getResources().getColor(R.color.black));
                            builder.setView(input);
                            builder.setTitle("Введите ответ");
                            builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!input.getText().toString().isEmpty()) {
                                        swipe.setRefreshing(true);
                                        // A reply to a top-level comment uses that comment's id as
                                        // both the parent and the reply target.
                                        parentId = card.id;
                                        replyId = card.id;
                                        textComment = input.getText().toString();
                                        new CommentSend().execute();
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Введите комментарий!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();

                        }
                        else if(i==1){
                            swipe.setRefreshing(true);
                            // CommentDel sends replyId as the id to delete, so the card's id goes
                            // there. Deleting does not use parentId.
                            replyId = card.id;
                            new CommentDel().execute();
                        }
                    }
                });
                AlertDialog alertDialog1 = builder1.create();
                alertDialog1.show();
                // Returning false reports the long press to the adapter as not consumed.
                return false;
            }
        });
        //Длинное нажатие с дочернего элемента
        adapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // Here the item is cast to SubCommentCard, so this handler expects positions of
                // sub-comment rows.
                SubCommentCard card = (SubCommentCard) baseQuickAdapter.getItem(i);
                String [] str = card.my ? new String[]{"Ответить", "Удалить"} : new String[]{"Ответить"};
                AlertDialog.Builder builder1 = new AlertDialog.Builder(view.getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder1.setItems(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                            final EditText input = new EditText(activity);
                            input.setHint("Введите комментарий");
                            input.setHintTextColor(getResources().getColor(R.color.black_50));
                            input.setTextColor(getResources().getColor(R.color.black));
                            builder.setView(input);
                            builder.setTitle("Введите ответ");
                            builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!input.getText().toString().isEmpty()) {
                                        swipe.setRefreshing(true);
                                        // A reply to a reply keeps the thread's parent (the
                                        // sub-comment's pid), and targets the sub-comment's own id.
                                        parentId = card.parentId;
                                        replyId = card.replyid;
                                        textComment = input.getText().toString();
                                        new CommentSend().execute();
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Введите комментарий!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();

                        }
                        else if(which==1){
                            swipe.setRefreshing(true);
                            // This is the sub-comment's own id; its pid is in parentId.
                            replyId = card.replyid;
                            new CommentDel().execute();
                        }
                    }
                });
                AlertDialog alertDialog1 = builder1.create();
                alertDialog1.show();
                return false;
            }
        });}

        // First load, of baseUrl. pageLast stays null until it finishes, and both the last-page
        // button and CommentSend check for that.
        new ThreadComments().execute();
    }

    //Загрузка комментариев
    public class ThreadComments extends AsyncTask<String, Void, String> {
        /**
         * card holds the row being built for the current top-level comment. rows collects the
         * finished rows off the UI thread and is copied into list only in onPostExecute, so the
         * background never touches the adapter's list.
         */
        CommentCard card;
        ArrayList<MultiItemEntity> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            //Скрываем и показываем кнопки
            if(page==1){pre.setClickable(false);}else{pre.setClickable(true);}
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                Document doc;
                if (logged == 1){
                    // Logged-in requests switch an "http:" url to "https:" and send the session
                    // cookies. Anonymous requests use url as it is.
                    doc = Jsoup.connect(url.replaceFirst("^http:", "https:"))
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .cookies(cook)
                            .get();
                }
                else{
                    doc = Jsoup.connect(url)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                            .get();
                }
                //Проверяем есть ли страницы
                try {
                    // The text of the last link in the pagination bar is taken as the page count.
                    // With no links, last() returns null, text() throws, and the catch stores "1".
                    Elements elementsPage = doc.select("div.left-pane div.text-block.comments-pane.clearfix div.pagging-pane a.item");
                    pageLast = elementsPage.last().text();
                }
                catch (Exception ex){
                    pageLast = "1";
                }
                //Меняем номер страницы
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Если страница последняя, следующая кнопка не нажимается
                        if(page==Integer.parseInt(pageLast)){
                            next.setClickable(false);
                        }
                        else{
                            next.setClickable(true);
                        }
                        // The next button and the label, e.g. "2/5", are set on the UI thread
                        // because this runs in the background.
                        pageNum.setText(page + "/" + pageLast);
                    }
                });

                // Top-level boxes and reply boxes match the same selector. Boxes with the
                // "second-level" class are skipped here, because replies come from the thread
                // request instead.
                Elements elements = doc.select("div.left-pane div.text-block.comments-pane.clearfix div.all-comments div.comment-box.clearfix");
                for (Element comment : elements) {
                    String check = comment.attr("class");
                    // The rel-cid attribute is sent as thread_id to fetch this comment's replies.
                    String rels = comment.attr("rel-cid");
                    if (!check.contains("second-level")) {
                        String author = comment.select("div.body a.author").text();
                        String image = "http:" + comment.select("a img.avatar").attr("src");
                        String text = comment.select("div.body div.text").text();
                        // One extra request per top-level comment returns its replies as JSON; the
                        // two branches differ only in whether cookies are sent. A failed request,
                        // or a body that is not JSON, reaches the outer catch and ends the whole
                        // page load with "error".
                        String jsonSub = logged == 1 ? Jsoup.connect("https://www.fenvanix.tv/ajaxik.php")
                                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                                .data("act", "comments")
                                .data("type", "show_thread")
                                .data("sub", sub)
                                .data("id", idComment)
                                .data("thread_id", rels)
                                .data("session", session)
                                .cookies(cook)
                                .execute().body() : Jsoup.connect("https://www.fenvanix.tv/ajaxik.php")
                                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                                .data("act", "comments")
                                .data("type", "show_thread")
                                .data("sub", sub)
                                .data("id", idComment)
                                .data("thread_id", rels)
                                .data("session", session)
                                .execute().body();

                        JSONObject jsonObj = new JSONObject(jsonSub);
                        String subCount;
                        // A null data field means no replies.
                        if(!jsonObj.isNull("data")){
                            try{
                                // The reply count is kept as text, e.g. a data array of 3 entries
                                // gives "3". A data value that is not an array is logged and
                                // counted as "0".
                                subCount = String.valueOf(jsonObj.getJSONArray("data").length());
                            }
                        catch(Exception ex) {
                                Crashlytics.logException(ex);
                                Log.w("CommentsActivity", ex);
                                subCount = "0";
                        }
                        }
                        else{
                            subCount = "0";
                        }
                        // Ownership is the shown author name compared with the stored nick, and it
                        // decides whether the long-press menu offers delete.
                        Boolean myComment = author.equals(nick);
                        card = new CommentCard(text, author, image, subCount, rels, myComment);
                        if(!jsonObj.isNull("data")){
                            try {
                                JSONArray json = jsonObj.getJSONArray("data");
                                // Counting down adds replies in reverse JSON order, e.g. entries
                                // 0, 1, 2 become sub-items 2, 1, 0.
                                for(int i = json.length(); i> 0; i--) {
                                    String subText = json.getJSONObject(i-1).getString("text");
                                    String subParentId = json.getJSONObject(i-1).getString("pid");
                                    String subId = json.getJSONObject(i-1).getString("id");
                                    String subName = json.getJSONObject(i-1).getString("user_name");
                                    // The reply avatar is made into a full address the same way as
                                    // the top-level avatar.
                                    String subImage = "http:" + json.getJSONObject(i-1).getString("avatar");
                                    String subReplyName = "";
                                    try {
                                        subReplyName = json.getJSONObject(i - 1).getString("reply_user_name");
                                    }
                                    catch (Exception ex){
                                        //Поле может отсутствовать
                                    }
                                    Boolean mySubComment = subName.equals(nick);
                                    SubCommentCard subCard = new SubCommentCard(subText, subName, subImage, subReplyName, subParentId, subId, mySubComment);
                                    card.addSubItem(subCard);
                                }
                            }
                            catch(Exception ex) {
                                // A malformed reply entry stops the loop, but the card is kept
                                // with the replies added before it.
                                Crashlytics.logException(ex);
                                Log.w("CommentsActivity", ex);
                            }
                        }
                        // The card is added even when its replies failed to parse.
                        rows.add(card);
                    }
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                Log.w("CommentsActivity", ex);
                // After an error, rows keeps the cards parsed before the failure, and
                // onPostExecute still shows them.
                return "error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The contents are replaced instead of the list object, so the adapter stays bound to
            // the same list.
            list.clear();
            list.addAll(rows);
            adapter.notifyDataSetChanged();
            // After an error, the partial rows stay on screen, a toast is shown, and the code
            // falls through to stop the spinner.
            if (result != null) {
                Toast.makeText(getApplicationContext(), "Ошибка, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
            }
            else if (smooth && page < Integer.parseInt(pageLast)) {
                // The new comment started a page after the last one known when it was sent.
                page = Integer.parseInt(pageLast);
                // Example: a post made on page 4 of 4 sets page to 4. If the reload now finds 5
                // pages, page becomes 5 and this task runs again with smooth still set, so the
                // scroll happens only after the second load.
                url = baseUrl + "page_" + pageLast;
                new ThreadComments().execute();
                return;
            }
            swipe.setRefreshing(false);
            if(smooth) {
                // This is set only after posting a new top-level comment, so the view scrolls to
                // the newest item on the last page. An empty list has no item to scroll to.
                if (!list.isEmpty()) rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
                // Cleared here, so later reloads from the buttons or from swipe refresh do not
                // scroll.
                smooth = false;
            }
        }
    }

    //Отправить коммент
    public class CommentSend extends AsyncTask<String, Void, String> {
        /**
         * Posts the comment form built from fields set on the UI thread. The response body is not
         * read.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                // Only a failed request is caught. A rejected post still reloads the page as if
                // it had worked.
                Jsoup.connect("https://www.fenvanix.tv/ajaxik.php")
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                    .data("act", "comments")
                    .data("type", "send_comment")
                    .data("sub", sub)
                    .data("parent_id", parentId)
                    .data("reply", replyId)
                    .data("id", idComment)
                    .data("text", textComment)
                    .data("session", session)
                    .cookies(cook)
                    .post();
            }
            catch (Exception ex) {
                Crashlytics.logException(ex);
                Log.w("CommentsActivity", ex);
                return "error";
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Empty ids mean a top-level comment. New comments land on the last page, so it jumps
            // there and scrolls down. A reply just reloads the current page. After a failed
            // request the text stays in the field.
            if (result != null) {
                swipe.setRefreshing(false);
                Toast.makeText(getApplicationContext(), "Ошибка, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
            }
            else if (parentId.isEmpty() && replyId.isEmpty()){
                // Only a successful top-level post clears the input field; replies are typed in a
                // dialog.
                writeComment.setText("");
                // Disabled while jumping to the last known page; ThreadComments sets it again from
                // the page count it loads.
                next.setClickable(false);
                // pageLast was computed before the post, and is null while no page has loaded.
                // If the new comment starts a new page, ThreadComments moves on to it.
                if (pageLast != null) page = Integer.parseInt(pageLast);
                // When pageLast is null, page keeps its current value, e.g. 1 gives baseUrl +
                // "page_1".
                url = baseUrl + "page_" + page;
                smooth = true;
                new ThreadComments().execute();
            }
            else{
                // A reply shows up in its thread on the current page, so only that page is
                // reloaded, with no jump or scroll.
                new ThreadComments().execute();
            }

        }
    }

    //Удаление комментария
    public class CommentDel extends AsyncTask<String, Void, String> {
        /**
         * Sends a delete request for replyId. A failure is only logged, and the task still returns
         * null.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                Jsoup.connect("https://www.fenvanix.tv/ajaxik.php")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
                        .data("act", "comments")
                        .data("type", "del")
                        .data("sub", sub)
                        .data("id", replyId)
                        .data("session", session)
                        .cookies(cook)
                        .post();
            }
            catch (Exception ex) {
                Crashlytics.logException(ex);
                Log.w("CommentsActivity", ex);
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing smooth stops the reload after a delete from jumping to the last page or
            // scrolling.
            smooth = false;
            // The page reloads whether or not the delete worked, and no message is shown on
            // failure.
            new ThreadComments().execute();
        }
    }
}
