// Stand-in for the BaseRecyclerViewAdapterHelper library's AbstractExpandableItem: a list item with sub-items it can show or hide.
package com.chad.library.adapter.base.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A group item whose sub-items the adapter inserts right after it when it is expanded and takes
 * out again when it is collapsed. It starts collapsed.
 */
public abstract class AbstractExpandableItem<T> {

    private final List<T> subItems = new ArrayList<>();
    private boolean expanded = false;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<T> getSubItems() {
        return subItems;
    }

    public void addSubItem(T subItem) {
        subItems.add(subItem);
    }

    /**
     * The depth of this item in the tree, set by each kind of group item.
     */
    public abstract int getLevel();
}
