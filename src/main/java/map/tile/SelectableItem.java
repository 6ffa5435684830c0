/*
 * Holds a title and description with a selection flag; every new item starts unselected.
 */
package map.tile;

public class SelectableItem {
    public String title;
    public String description;
    public boolean selected;

    public SelectableItem(String title, String description) {
        this.title = title;
        this.description = description;
        this.selected = false;
    }
}
