/*
 * Holds one reply's fields, set once by the constructor. Only the name, the text and the created
 * date can be read back.
 */
package norvavo.adwiki.widget;

/**
 * One reply under a comment.
 */
public class ReplyMessageListItem {

    private String mmi_id;
    private String mmi_memberid;
    private String mmi_text;
    /**
     * Stored exactly as it was passed in; LegalDate.dateFormat can turn a server date into
     * yyyy/MM/dd for display.
     */
    private String created_date;
    private String m_name;
    private String m_account;

    public ReplyMessageListItem(String mmi_id, String mmi_memberid, String mmi_text, String created_date,
                                String m_name, String m_account) {
        this.mmi_id = mmi_id;
        this.mmi_memberid = mmi_memberid;
        this.mmi_text = mmi_text;
        this.created_date = created_date;
        this.m_name = m_name;
        this.m_account = m_account;
    }

    public String getName() {
        return m_name;
    }

    public String getText() {
        return mmi_text;
    }

    public String getCreatedDate() {
        return created_date;
    }

}
