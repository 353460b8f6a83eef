package norvavo.adwiki.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * One comment with its replies. The no-arg form is the placeholder for the post box at group 0;
 * its reply list is empty, never null.
 */
public class ReplyHeadMessageListItem {

    private String mm_id;
    private String mm_memberid;
    private String mm_itemid;
    private String mm_type;
    private String mm_feel;
    private String mm_text;
    private String mm_replys;
    private String created_date;
    private String m_name;
    private String m_account;
    private List<ReplyMessageListItem> mReplyMessageListItem = new ArrayList<>();

    public ReplyHeadMessageListItem() {
    }

    public ReplyHeadMessageListItem(String mm_id, String mm_memberid, String mm_itemid, String mm_type,
                                    String mm_feel, String mm_text, String mm_replys, String created_date,
                                    String m_name, String m_account) {
        this.mm_id = mm_id;
        this.mm_memberid = mm_memberid;
        this.mm_itemid = mm_itemid;
        this.mm_type = mm_type;
        this.mm_feel = mm_feel;
        this.mm_text = mm_text;
        this.mm_replys = mm_replys;
        this.created_date = created_date;
        this.m_name = m_name;
        this.m_account = m_account;
    }

    /**
     * The live list; callers add the replies to it.
     */
    public List<ReplyMessageListItem> getReplyMessageListItem() {
        return mReplyMessageListItem;
    }

    public String getMessageId() {
        return mm_id;
    }

    public String getName() {
        return m_name;
    }

    public String getText() {
        return mm_text;
    }

    public String getCreatedDate() {
        return created_date;
    }

    public String getReplys() {
        return mm_replys;
    }

}
