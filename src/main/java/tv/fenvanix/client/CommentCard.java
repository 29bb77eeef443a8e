/*
 * Represents a top-level comment in an expandable multi-type list whose children are
 * SubCommentCard items. Every instance reports item type 0 and level 1.
 */
package tv.fenvanix.client;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class CommentCard extends AbstractExpandableItem<SubCommentCard> implements MultiItemEntity {

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 1;
    }
    /**
     * Arguments differ from field order: icofcom goes to img and idcomment to id.
     */
    public CommentCard(String comm, String namecom,String icofcom, String replynumber, String idcomment, Boolean my) {
        this.text = comm;
        this.name = namecom;
        this.id = idcomment;
        this.img = icofcom;
        this.reply = replynumber;
        this.my = my;
    }
    public String text;
    public String name;
    public String img;
    public String reply;
    public String id;
    public Boolean my;
}
