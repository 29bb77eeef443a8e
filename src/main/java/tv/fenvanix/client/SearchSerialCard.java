/*
 * Child row data for a serial in a multi-item list: the name, poster URL, description and mark
 * text. It reports item type 1 so the adapter can tell it apart from type 0 group entries.
 */
package tv.fenvanix.client;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SearchSerialCard implements MultiItemEntity {
    public String nameserial, posterurl, markserial, aboutserial;

    public SearchSerialCard(String nameserial, String posterurl, String aboutserial, String markserial) {
        this.nameserial = nameserial;
        this.posterurl = posterurl;
        this.aboutserial = aboutserial;
        this.markserial = markserial;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
