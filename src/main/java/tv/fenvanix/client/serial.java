package tv.fenvanix.client;

/**
 * One row of the episode list. mark holds the text of the green mark box.
 */
public class serial {
    public String name, imageurl, series, mark, comments;

    serial(String name, String imageurl, String series, String mark, String comments) {
        this.name = name;
        this.imageurl = imageurl;
        this.series = series;
        this.mark = mark;
        this.comments = comments;
    }
}
