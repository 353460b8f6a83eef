/*
 * Holds one tag recommendation for a video: tag id and name, video id and subject, votes kept as a
 * string, and an integer status that TagRecommendAdapter maps to audited or unaudited text. All
 * fields are fixed by the constructor.
 */
package norvavo.adwiki.widget;

public class TagRecommendListItem {
    private int t_id;
    private int v_id;

    private String v_votes;

    private String t_name;
    private int t_status;
    private String v_subject;

    public TagRecommendListItem(int t_id, String t_name, String v_votes, int v_id, String v_subject, int t_status) {
        this.t_id = t_id;
        this.t_name = t_name;
        this.v_votes = v_votes;
        this.v_id = v_id;
        this.v_subject = v_subject;
        this.t_status = t_status;
    }

    public int getT_id() {
        return t_id;
    }

    public int getV_id() {
        return v_id;
    }

    /**
     * Returns the same field as getT_name, just as getVideoSubject matches getV_subject.
     */
    public String getTagName() {
        return t_name;
    }

    public String getVideoSubject() {
        return v_subject;
    }

    public int getT_status() {
        return t_status;
    }

    public String getT_name() {
        return t_name;
    }

    public String getV_subject() {
        return v_subject;
    }

    public String getV_votes() {
        return v_votes;
    }
}
