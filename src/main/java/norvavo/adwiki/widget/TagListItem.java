/*
 * Holds one tag as an id and a name, both fixed by the constructor and only readable afterwards.
 */
package norvavo.adwiki.widget;

public class TagListItem {

    private int t_id;
    private String t_name;

    public TagListItem(int t_id, String t_name) {
        this.t_id = t_id;
        this.t_name = t_name;
    }

    public int getTagId() {
        return t_id;
    }

    public String getTagName() {
        return t_name;
    }

}
