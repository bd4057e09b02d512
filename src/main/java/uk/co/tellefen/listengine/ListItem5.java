/*
 * Holds a named, selectable entry with a numeric id; toString returns the name, so list widgets
 * that print items show it.
 */
package uk.co.tellefen.listengine;

public class ListItem5 {
    String name = "";
    /**
     * The no-argument constructor leaves this at the all-users group id and the name empty.
     */
    long id = MabActivityUserManagement.ALL_USERS_GROUP_ID;

    boolean selected = false;

    public ListItem5(String name, long id, boolean selected) {
        this.name = name;
        this.id = id;
        this.selected = selected;
    }

    public ListItem5() {
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
