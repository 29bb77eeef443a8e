/*
 * Holds one reply in a comment thread: its text, author name, image, reply text, parent and reply
 * ids and the my flag. It reports item type 1 to the multi-type adapter.
 */
package tv.fenvanix.client;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SubCommentCard implements MultiItemEntity {
    public String img;
    public String text;
    public String name;
    public String reply;
    public String parentId;
    public String replyid;
    public Boolean my;

    /**
     * Arguments come in a different order from the fields: img is third.
     */
    public SubCommentCard(String text, String name, String img, String reply, String parentId, String replyid, Boolean my) {
        this.text = text;
        this.name = name;
        this.img = img;
        this.reply = reply;
        this.parentId = parentId;
        this.replyid = replyid;
        this.my = my;
    }

    @Override
    public int getItemType() {
        return 1;
    }

}
