package tv.fenvanix.client;

/**
 * One serial's name in the choice of serials to be notified about, and whether it is chosen.
 */
public class NamesSerialCard {
    public String name;
    private boolean selected;

    NamesSerialCard(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
