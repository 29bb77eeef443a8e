// Stand-in for the BaseRecyclerViewAdapterHelper library's BaseQuickAdapter: a RecyclerView adapter over the caller's list, with expandable items and row listeners.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the caller's own list: changes the caller makes to it show after a notify call, and
 * expanding or collapsing an item inserts or removes its sub-items in that same list. Rows are
 * held by BaseViewHolder itself and filled by convert on every bind.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private final List<T> data;
    OnItemLongClickListener onItemLongClickListener;
    OnItemChildLongClickListener onItemChildLongClickListener;

    public BaseQuickAdapter(List<T> data) {
        this.data = data;
    }

    /** The layout that rows of the given view type are inflated from. */
    protected abstract int getLayoutId(int viewType);

    /** Fills a row's views from its item. */
    protected abstract void convert(K holder, T item);

    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        BaseViewHolder holder = new BaseViewHolder(view);
        holder.adapter = this;
        return (K) holder;
    }

    @Override
    public void onBindViewHolder(final K holder, int position) {
        // Set before convert, so that a listener convert puts on the row itself takes precedence.
        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    return onItemLongClickListener != null && pos != RecyclerView.NO_POSITION
                            && onItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, pos);
                }
            });
        }
        convert(holder, getItem(position));
    }

    /**
     * Inserts the sub-items of the expandable item at the position right after it (with the
     * sub-items of those of them that are expanded) and marks it expanded.
     */
    public void expand(int position) {
        T item = getItem(position);
        if (!(item instanceof AbstractExpandableItem) || ((AbstractExpandableItem<?>) item).isExpanded()) {
            return;
        }
        AbstractExpandableItem<?> group = (AbstractExpandableItem<?>) item;
        group.setExpanded(true);
        List<T> shown = shownSubItems(group);
        data.addAll(position + 1, shown);
        notifyItemRangeInserted(position + 1, shown.size());
    }

    /** Removes the rows that expand inserted for the item at the position and marks it collapsed. */
    public void collapse(int position) {
        T item = getItem(position);
        if (!(item instanceof AbstractExpandableItem) || !((AbstractExpandableItem<?>) item).isExpanded()) {
            return;
        }
        AbstractExpandableItem<?> group = (AbstractExpandableItem<?>) item;
        int count = shownSubItems(group).size();
        group.setExpanded(false);
        data.subList(position + 1, position + 1 + count).clear();
        notifyItemRangeRemoved(position + 1, count);
    }

    /** Expands every expandable item in the list, including sub-items that are expandable. */
    public void expandAll() {
        // Going forwards, the sub-items that expand inserts are visited in turn.
        for (int i = 0; i < data.size(); i++) {
            expand(i);
        }
    }

    @SuppressWarnings("unchecked")
    private List<T> shownSubItems(AbstractExpandableItem<?> group) {
        List<T> shown = new ArrayList<>();
        for (Object sub : group.getSubItems()) {
            shown.add((T) sub);
            if (sub instanceof AbstractExpandableItem && ((AbstractExpandableItem<?>) sub).isExpanded()) {
                shown.addAll(shownSubItems((AbstractExpandableItem<?>) sub));
            }
        }
        return shown;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnItemChildLongClickListener(OnItemChildLongClickListener listener) {
        onItemChildLongClickListener = listener;
    }

    /** A long press on a row. The answer says whether the press was consumed. */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    /** A long press on a view that the row registered with BaseViewHolder.addOnLongClickListener. */
    public interface OnItemChildLongClickListener {
        boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position);
    }
}
