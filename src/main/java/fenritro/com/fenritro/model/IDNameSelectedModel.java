package fenritro.com.fenritro.model;

/**
 * One filter option: its id, the name shown, and whether the user has ticked it.
 */
public class IDNameSelectedModel {
    public String id, name;
    public boolean selected;

    public IDNameSelectedModel(String id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }
}
