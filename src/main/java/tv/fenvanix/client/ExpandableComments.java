/*
 * Binds a flat list of comments and sub-comments with the BaseRecyclerViewAdapterHelper multi-type
 * adapter, choosing the layout from each item's type. A tap on a comment row expands it to show
 * its sub-comments below it, or collapses them again. Avatars whose URL contains "no-avatar" are
 * swapped for one fixed placeholder image; comment avatars load with Picasso and sub-comment
 * avatars with Universal Image Loader.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExpandableComments extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * Each item's type must be one of these values, and the casts in convert assume type COMMENT
     * means a CommentCard and SUBCOMMENT a SubCommentCard.
     */
    public static final int COMMENT = 0;
    public static final int SUBCOMMENT = 1;
    Context ct;
    /**
     * Copied once when the adapter is built, so later changes in SessionManager do not reach this
     * instance.
     */
    public int logged =  SessionManager.getInstance().getInLogin();
    public String arg[],id;

    public ExpandableComments(Context ct, List<MultiItemEntity> data) {
        super(data);
        this.ct=ct;
        // Registers the layout inflated for each view type; a type with no registered layout
        // cannot be shown.
        addItemType(COMMENT, R.layout.comment);
        addItemType(SUBCOMMENT, R.layout.sub_comment);
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {

        switch (holder.getItemViewType()) {
            case COMMENT:
                final CommentCard commentCard = (CommentCard) item;
                ImageView img = holder.getView(R.id.img_comment);
                String imgurl = commentCard.img;
                if (imgurl.contains("no-avatar")) {
                    imgurl = "http://www.fenvanix.tv/vision/no-avatar-50.jpg";
                }
                Picasso.with(ct).load(imgurl).into(img);
                holder.setText(R.id.comment, Html.fromHtml(commentCard.text))
                        .setText(R.id.rep, "Ответов: " + commentCard.reply)
                        .setText(R.id.name_comment, commentCard.name);
                    // The listener is set again on every bind and reads the position at click
                    // time, so it still points at the right row after rows above it expand or
                    // collapse.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = holder.getAdapterPosition();
                            // expand inserts this comment's sub-items right after pos and collapse
                            // removes them, using the expanded flag the comment carries.
                            if (commentCard.isExpanded()) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        }
                    });
                break;
            case SUBCOMMENT:
                final SubCommentCard subCommentCard = (SubCommentCard) item;
                ImageView subimg = holder.getView(R.id.img_subcomment);
                String imgsuburl = subCommentCard.img;
                if (imgsuburl.contains("no-avatar")) {
                    imgsuburl = "http://www.fenvanix.tv/vision/no-avatar-50.jpg";
                }
                // Universal Image Loader needs init before displayImage; a loader that is already
                // configured keeps its first configuration.
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(ct));
                imageLoader.displayImage(imgsuburl, subimg);
                String reply = subCommentCard.reply;
                // An empty reply target shows nothing; otherwise it gets a ">>" prefix, so "12" is
                // shown as ">>12".
                if (reply.isEmpty()) {
                    reply = "";
                } else {
                    reply = ">>" + subCommentCard.reply;
                }
                // addOnLongClickListener sends long presses on the clicker view to the adapter's
                // item-child long-click listener instead of handling them here.
                holder.setText(R.id.subcomment, Html.fromHtml(subCommentCard.text)).setText(R.id.name_subcomment, subCommentCard.name)
                        .addOnLongClickListener(R.id.clicker)
                        .setText(R.id.reply, reply);
                break;
        }
    }
}
