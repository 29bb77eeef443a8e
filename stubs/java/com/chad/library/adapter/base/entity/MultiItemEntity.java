// Stand-in for the BaseRecyclerViewAdapterHelper library's MultiItemEntity: a list item that names its row type.
package com.chad.library.adapter.base.entity;

/**
 * An item of a multi-type list. Its type picks the row layout that the adapter registered for it
 * with addItemType.
 */
public interface MultiItemEntity {

    int getItemType();
}
