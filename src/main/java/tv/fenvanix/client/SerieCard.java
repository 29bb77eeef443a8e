/*
 * Holds the data for one episode row in a multi-type list adapter. getItemType always returns 1,
 * the view type for rows of this kind; download1 and download hold the two download fields passed
 * in.
 */
package tv.fenvanix.client;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Структура для хранения информации о серии
 */

public class SerieCard implements MultiItemEntity {
    public String serie, mark, url, download;
    public boolean download1;
    public String comments;

    public SerieCard(String serie, String mark, String url, boolean download1, String download, String comments) {
        this.serie = serie;
        this.mark = mark;
        this.url = url;
        this.download1 = download1;
        this.download = download;
        this.comments = comments;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
