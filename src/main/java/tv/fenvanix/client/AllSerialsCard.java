/*
 * Holds one serial row for the list: name, poster address, description and mark.
 */
package tv.fenvanix.client;

public class AllSerialsCard {
    public String nameserial;
    public String aboutserial;
    public String posterurl;
    public String markserial;

    /**
     * Argument order is name, poster, about, mark, unlike the field order.
     */
    AllSerialsCard(String nameserial, String posterurl, String aboutserial, String markserial) {
        this.nameserial = nameserial;
        this.posterurl = posterurl;
        this.aboutserial = aboutserial;
        this.markserial = markserial;
    }
}
