/*
 * Holds one collection folder: its id, name, video count, status, cover picture and share link.
 */
package norvavo.adwiki.widget;

public class CollectListItem {
    private int folderId;
    private String folderName;
    private int videoNum;
    private int folderStatus;
    private String videoPicture;
    private String shareUrl;


    /**
     * Short form for when only id, name and count are known; folderStatus stays 0, and
     * videoPicture and shareUrl stay null.
     */
    public CollectListItem(int folderId, String folderName, int videoNum){
        this.folderId = folderId;
        this.folderName = folderName;
        this.videoNum = videoNum;
    }

    /**
     * Note the argument order: folderStatus comes before videoNum, unlike the short constructor,
     * where the count is third.
     */
    public CollectListItem(int folderId, String folderName, int folderStatus, int videoNum, String videoPicture, String shareUrl){
        this.folderId = folderId;
        this.folderName = folderName;
        this.folderStatus = folderStatus;
        this.videoNum = videoNum;
        this.videoPicture = videoPicture;
        this.shareUrl = shareUrl;
    }

    public int getFolderId(){
        return folderId;
    }

    public void setFolderId(int folderId){
        this.folderId = folderId;
    }

    public String getFolderName(){
        return this.folderName;
    }

    public void setFolderName(String folderName){
        this.folderName = folderName;
    }

    public int getVideoNum(){
        return this.videoNum;
    }

    public void setVideoNum(int videoNum){
        this.videoNum = videoNum;
    }

    public int getFolderStatus(){
        return this.folderStatus;
    }

    public void setFolderStatus(int folderStatus){
        this.folderStatus = folderStatus;
    }

    public String getVideoPicture(){
        return this.videoPicture;
    }

    public void setVideoPicture(String videoPicture){
        this.videoPicture = videoPicture;
    }

    /**
     * shareUrl has no setter, so it is fixed at construction and is null for items built with the
     * short constructor.
     */
    public String getShareUrl(){
        return shareUrl;
    }
}
