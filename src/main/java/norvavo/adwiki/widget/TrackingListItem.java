/*
 * Holds one tracked member row: member id, account, display name, track count, photo, number of
 * videos, a video picture and a tracking status. Three constructors cover different sets of
 * fields. Every field also has a setter, so a row can be changed after it is built.
 */
package norvavo.adwiki.widget;

public class TrackingListItem {

    private int mc_memberid;
    private String m_account;
    private String m_name;
    private int m_tracks;
    private String m_photo;
    private int videoNum;
    private String videoPicture;
    private int trackStatus;

    /**
     * Leaves trackStatus at its default of 0.
     */
    public TrackingListItem(int mc_memberid, String m_account, String m_name, int m_tracks, String m_photo, int videoNum, String videoPicture) {
        this.mc_memberid = mc_memberid;
        this.m_account = m_account;
        this.m_name = m_name;
        this.m_tracks = m_tracks;
        this.m_photo = m_photo;
        this.videoNum = videoNum;
        this.videoPicture = videoPicture;
    }

    /**
     * Takes no account, so m_account stays null. Its argument order differs from the other two
     * constructors, with m_name directly after the id.
     */
    public TrackingListItem(int mc_memberid, String m_name, int m_tracks, String m_photo, int videoNum, String videoPicture, int trackStatus) {
        this.mc_memberid = mc_memberid;
        this.m_name = m_name;
        this.m_tracks = m_tracks;
        this.m_photo = m_photo;
        this.videoNum = videoNum;
        this.videoPicture = videoPicture;
        this.trackStatus = trackStatus;
    }

    /**
     * Sets every field; it differs from the first constructor only by the trailing int, so passing
     * or omitting the status picks between the two.
     */
    public TrackingListItem(int mc_memberid, String m_account, String m_name, int m_tracks, String m_photo, int videoNum, String videoPicture, int trackStatus) {
        this.mc_memberid = mc_memberid;
        this.m_account = m_account;
        this.m_name = m_name;
        this.m_tracks = m_tracks;
        this.m_photo = m_photo;
        this.videoNum = videoNum;
        this.videoPicture = videoPicture;
        this.trackStatus = trackStatus;
    }

    public int getMc_memberid() {
        return mc_memberid;
    }

    public void setMc_memberid(int mc_memberid) {
        this.mc_memberid = mc_memberid;
    }

    public String getM_account() {
        return m_account;
    }

    public void setM_account(String m_account) {
        this.m_account = m_account;
    }

    public String getM_name() {
        return m_name;
    }

    public void setM_name(String m_name) {
        this.m_name = m_name;
    }

    public int getM_tracks() {
        return m_tracks;
    }

    public void setM_tracks(int m_tracks) {
        this.m_tracks = m_tracks;
    }

    public String getM_photo() {
        return m_photo;
    }

    public void setM_photo(String m_photo) {
        this.m_photo = m_photo;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public void setVideoNum(int videoNum) {
        this.videoNum = videoNum;
    }

    public String getVideoPicture() {
        return videoPicture;
    }

    public void setVideoPicture(String videoPicture) {
        this.videoPicture = videoPicture;
    }

    /**
     * Reads 0 for rows built with the first constructor unless setTrackStatus was called.
     */
    public int getTrackStatus() {
        return trackStatus;
    }

    public void setTrackStatus(int trackStatus) {
        this.trackStatus = trackStatus;
    }
}
