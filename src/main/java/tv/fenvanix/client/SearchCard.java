/*
 * A collapsible top-level group entry for a multi-item list, holding a name and expanding to
 * SearchSerialCard children. It reports level 1 and item type 0.
 */
package tv.fenvanix.client;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SearchCard extends AbstractExpandableItem<SearchSerialCard> implements MultiItemEntity {
    public String name;

    public SearchCard(String name) {
        this.name = name;
    }

    @Override
    public int getLevel() {
        return 1;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
