/*
 * Holds the details of one video, all passed to a single constructor: URLs and ids, subject and
 * description, uploader and time, and a set of counters and ratings kept as strings. Two lists of
 * title and content pairs, one for topics and one for the team, start empty. Callers fill them
 * through the lists their getters return.
 */
package norvavo.adwiki.widget;

import java.util.ArrayList;

public class VideoInfo {
    private int id;
    private String videoUrl;
    private String videoId;

    private String videoType;
    private String videoPhoto;
    private String subject;
    private String description;
    private String classify;
    private String uploadAuthor;

    /**
     * From here on, counters and ratings are stored as the strings supplied, with no parsing or
     * range check.
     */
    private String uploadTime;
    private String playingTime;
    private String score;
    private String views;
    private String messages;
    private String interesting;
    private String boring;
    private String touching;

    private String recommend;
    private String collect;
    private String mrScore;

    /**
     * Not set by the constructor; each list starts empty and is never replaced, so entries added
     * through the getters stay on this object.
     */
    private ArrayList<ContentItem> mTopicContentItem = new ArrayList<ContentItem>();
    private ArrayList<ContentItem> mTeamContentItem = new ArrayList<ContentItem>();

    /**
     * Nineteen of the twenty arguments are Strings, so swapping two of them still compiles;
     * callers must keep this exact order.
     */
    public VideoInfo(int id, String videoUrl, String videoId, String videoType, String videoPhoto, String subject, String description, String classify, String uploadAuthor, String uploadTime, String playingTime, String score, String views, String messages, String interesting, String boring, String touching, String recommend, String collect, String mrScore) {
        this.id = id;
        this.videoUrl = videoUrl;
        this.videoId = videoId;
        this.videoType = videoType;
        this.videoPhoto = videoPhoto;
        this.subject = subject;
        this.description = description;
        this.classify = classify;
        this.uploadAuthor = uploadAuthor;
        this.uploadTime = uploadTime;
        this.playingTime = playingTime;
        this.score = score;
        this.views = views;
        this.messages = messages;
        this.interesting = interesting;
        this.boring = boring;
        this.touching = touching;
        this.recommend = recommend;
        this.collect = collect;
        this.mrScore = mrScore;
    }

    public int getId() {
        return id;
    }

    public String getVideoUrl(){
        return videoUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoType(){
        return videoType;
    }

    public String getVideoPhoto(){
        return videoPhoto;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription(){
        return description;
    }

    public String getClassify() {
        return classify;
    }

    public String getUploadAuthor(){
        return uploadAuthor;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public String getPlayingTime() {
        return playingTime;
    }

    public String getScore(){
        return score;
    }

    public String getViews() {
        return views;
    }

    public String getMessages() {
        return messages;
    }

    public String getInteresting() {
        return interesting;
    }

    public String getBoring() {
        return boring;
    }

    public String getTouching() {
        return touching;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getCollect() {
        return collect;
    }

    public String getMrScore(){
        return mrScore;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this VideoInfo.
     */
    public ArrayList<ContentItem> getTopicContentItem() {
        return mTopicContentItem;
    }

    public ArrayList<ContentItem> getTeamContentItem() {
        return mTeamContentItem;
    }

    /**
     * Pair of a title and its content, fixed at construction, used as one entry of the topic or
     * team list.
     */
    public static class ContentItem {

        private String title;
        private String content;

        public ContentItem(String title, String content) {
            this.title = title;
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }


    }
}
