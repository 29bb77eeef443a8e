/*
 * An expandable season entry whose children are SerieCard rows. It carries the season title,
 * image, description, mark text, a download flag and a download string. It reports item type 0 and
 * level 1 to the multi-item adapter, so it is drawn as the collapsible group above its SerieCard
 * children.
 */
package tv.fenvanix.client;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SeasonCard extends AbstractExpandableItem<SerieCard> implements MultiItemEntity {
    public String season, img, about, download, mark;
    public boolean download1;

    public SeasonCard(String season, String img, String about, String mark, boolean download1, String download) {
        this.season = season;
        this.img = img;
        this.about = about;
        this.mark = mark;
        this.download1 = download1;
        this.download = download;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 1;
    }
}
