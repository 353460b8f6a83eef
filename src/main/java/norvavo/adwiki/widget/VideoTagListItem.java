package norvavo.adwiki.widget;

/**
 * One tag of a video or article: id and name, shown as a chip that opens a tag search.
 */
public class VideoTagListItem {

    private int t_id;
    private String t_name;

    public VideoTagListItem(int t_id, String t_name) {
        this.t_id = t_id;
        this.t_name = t_name;
    }

    public int getId() {
        return t_id;
    }

    public String getName() {
        return t_name;
    }

}
