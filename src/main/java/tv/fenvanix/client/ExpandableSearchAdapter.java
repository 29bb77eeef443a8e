/*
 * Lists search results as group rows, each followed by rows for the matching titles with a poster,
 * description and mark. Every group is expanded as soon as a group row is bound, so the list never
 * shows a collapsed group. The item's type number picks which card class and layout a row uses.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExpandableSearchAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    public Context ct;

    public ExpandableSearchAdapter(Context context, List<MultiItemEntity> data) {
        super(data);
        this.ct = context;
        // SEARCH rows use the group layout, and SEARCHSERIAL rows reuse the layout of the
        // all-serials list.
        addItemType(SEARCH, R.layout.search_card);
        addItemType(SEARCHSERIAL, R.layout.all_ser_adapter);
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case SEARCH:
                SearchCard s = (SearchCard) item;
                holder.setText(R.id.searchcard, s.name);
                // Expands every group once the pass that binds a header row is over, so search
                // groups always show their children.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        expandAll();
                    }
                });
                break;
            case SEARCHSERIAL:
                SearchSerialCard sc = (SearchSerialCard) item;
                holder.setText(R.id.nameser, sc.nameserial);
                holder.setText(R.id.aboutser, sc.aboutserial);
                holder.setText(R.id.markser, sc.markserial);
                ImageView posterserial = holder.getView(R.id.poster);
                // Picasso loads the poster in the background and cancels an earlier load into the
                // same recycled ImageView.
                Picasso.with(ct).load(sc.posterurl).into(posterserial);
                break;
        }

    }

    /**
     * View type numbers: 0 marks a group row and 1 a title row under it.
     */
    public static final int SEARCH = 0;
    public static final int SEARCHSERIAL = 1;

}
