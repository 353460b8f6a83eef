/*
 * Holds one recommended video as given by its creator and turns its text status into a boolean for
 * the audit label.
 */
package norvavo.adwiki.widget;

import android.text.TextUtils;

public class VideoRecommendListItem {
	
	private int id;
	private String videoType;
	private String videoUrl;
	private String videoId;
	private String subject;
	private String status;
	
	
	public VideoRecommendListItem(int id, String videoUrl, String videoId, String subject, String status,String videoType) {
		this.id = id;
		this.videoUrl = videoUrl;
		this.videoId = videoId;
		this.subject = subject;
		this.status = status;
		this.videoType = videoType;
	}

	public int getId() {
		return id;
	}


	public String getVideoUrl() {
		return videoUrl;
	}

	public String getVideoId() {
		return videoId;
	}
	
	public String getVideoType() {
		return videoType;
	}

	public String getVideoSubject() {
		return subject;
	}
	
	
	/**
	 * True only when status is exactly "1". "0", null and any other text all give false, and
	 * TextUtils.equals handles null without throwing.
	 */
	public boolean getVideoStatus(){
		boolean ststus = false;
		if(TextUtils.equals(status, "1"))
			ststus = true;
		else if(TextUtils.equals(status, "0")){
			ststus = false;
		}
			

		return ststus;
		
	}

	
}
