// Stand-in for the BaseRecyclerViewAdapterHelper library's BaseViewHolder: a row holder with view lookup, text and listener helpers.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Holds one row. Views are looked up once by id and kept; the setters return the holder so that
 * calls can be chained.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    BaseQuickAdapter<?, ?> adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /** Marks the view as clickable; the row's own click listener on it does the work. */
    public BaseViewHolder addOnClickListener(int viewId) {
        getView(viewId).setClickable(true);
        return this;
    }

    /**
     * A long press on the view goes to the adapter's OnItemChildLongClickListener with this row's
     * current position; its answer says whether the press was consumed.
     */
    public BaseViewHolder addOnLongClickListener(int viewId) {
        getView(viewId).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = getAdapterPosition();
                return adapter != null && adapter.onItemChildLongClickListener != null
                        && position != RecyclerView.NO_POSITION
                        && adapter.onItemChildLongClickListener.onItemChildLongClick(adapter, v, position);
            }
        });
        return this;
    }
}
