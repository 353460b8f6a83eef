/*
 * Holds the data of one video for the list adapters, with getters and some setters. Four
 * constructors hand off to the full ten-argument one, with ranking 0 and with 0 or null for the
 * view count, playing time and view status when those are not given. The constructor that takes
 * sort and mv_id sets its fields directly, so only its objects have those two values. Note that
 * the full constructor takes videoType before videoPhoto, while the shorter ones take videoPhoto
 * first and swap the two when passing them on.
 */
package norvavo.adwiki.widget;

public class VideoListItem {
	private int id;
	private int ranking;
	private String videoUrl;
	private String videoId;
	private String title;
	private int viewCount;
	private String videoPhoto;
	private String playingTime;
	private String viewStatus;
	private String videoType;
	
	/**
	 * Set only by the sort constructor; all other constructors leave both null.
	 */
	private String mv_id;
	private String sort;
	
	
	/**
	 * Gives view count 0 and a null playing time and view status, so the adapters' overlay labels
	 * show with no background.
	 */
	public VideoListItem(int id, String videoUrl, String videoId, String title, String videoPhoto, String videoType) {
		this(id, 0, videoUrl, videoId, title, 0, null, videoType, videoPhoto,null);
	}
	
	public VideoListItem(int id, String videoUrl, String videoId, String title,int viewCount, String playingTime
			, String videoPhoto, String videoType,String viewStatus) {
		this(id, 0, videoUrl, videoId, title, viewCount, playingTime, videoType, videoPhoto,viewStatus);
	}
	
	public VideoListItem(int id, String videoUrl, String videoId, String title, String playingTime, String videoPhoto, String videoType) {
		this(id, 0, videoUrl, videoId, title, 0, playingTime, videoType, videoPhoto,null);
	}
	/**
	 * The only constructor that sets ranking and viewStatus, and its order puts videoType before
	 * videoPhoto.
	 */
	public VideoListItem(int id, int ranking, String videoUrl, String videoId, String title, int viewCount, String playingTime, String videoType, String videoPhoto,String viewStatus) {
		this.id = id;
		this.ranking = ranking;
		this.videoUrl = videoUrl;
		this.videoId = videoId;
		this.title = title;
		this.viewCount = viewCount;
		this.playingTime = playingTime;
		this.videoType = videoType;
		this.videoPhoto = videoPhoto;
		this.viewStatus = viewStatus;
	}
	
	/**
	 * ranking and viewCount stay 0 and viewStatus stays null, so rows built from this item show 0
	 * counts and no status label.
	 */
	public VideoListItem(String sort, String mv_id, int id, String title, String videoUrl, String videoId,
			String playingTime,String videoPhoto , String videoType) {
		super();
		this.sort = sort;
		this.mv_id = mv_id;
		this.id = id;
		this.title = title;
		this.videoUrl = videoUrl;
		this.videoId = videoId;
		this.playingTime = playingTime;
		this.videoPhoto = videoPhoto;
		this.videoType = videoType;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getRanking() {
		return ranking;
	}
	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoid) {
		this.videoId = videoid;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
	public String getPlayingTime() {
		return playingTime;
	}
	public void setPlayingTime(String playingTime) {
		this.playingTime = playingTime;
	}
	public String getVideoType() {
		return videoType;
	}
	public String getVideoPhoto() {
		return videoPhoto;
	}
	public String getViewStatus() {
		return viewStatus;
	}
	public void setViewStatus(String viewStatus) {
		this.viewStatus = viewStatus;
	}
	public String getMVId() {
		return mv_id;
	}
	public String getSort() {
		return sort;
	}
	
}
