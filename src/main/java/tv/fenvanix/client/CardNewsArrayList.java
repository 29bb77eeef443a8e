/*
 * Holds the title, date, cmnt, image URL and about text of one news card as public fields set by
 * the constructor.
 */
package tv.fenvanix.client;

public class CardNewsArrayList {

    public String title;
    public String date;
    public String cmnt;
    public String imageurl;
    public String about;

    CardNewsArrayList(String title, String date, String cmnt, String imageurl, String about){
        this.title = title;
        this.date = date;
        this.cmnt = cmnt;
        this.imageurl = imageurl;
        this.about = about;
    }

}
