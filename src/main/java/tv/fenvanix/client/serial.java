package tv.fenvanix.client;

/**
 * One row of the episode list. price holds the text of the green mark box.
 */
public class serial {
    public String name, imageurl, series, price, comments;

    serial(String name, String imageurl, String series, String price, String comments) {
        this.name = name;
        this.imageurl = imageurl;
        this.series = series;
        this.price = price;
        this.comments = comments;
    }
}
