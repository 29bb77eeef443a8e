/*
 * Holds one schedule row as five display strings; constructor arguments run image, title, date,
 * series, name, unlike the field order.
 */
package tv.fenvanix.client;

public class DateCard {

    public String titleserial,series,nameseries,imageserial,dateseries;

    DateCard(String imageserial,String titleserial, String dateseries, String series,  String nameseries) {
        this.imageserial= imageserial;
        this.titleserial = titleserial;
        this.dateseries=dateseries;
        this.series = series;
        this.nameseries=nameseries;
    }
}
