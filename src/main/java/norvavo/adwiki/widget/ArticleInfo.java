/*
 * Holds one article's detail fields, set once by the constructor and exposed only through getters,
 * so an instance never changes after creation. Every field except the int id is a string, views
 * and dateTime included.
 */
package norvavo.adwiki.widget;

public class ArticleInfo {
	private int id;
	private String author;
	private String recommend;
	private String videoType;
	private String content;
	private String views;
	private String dateTime;
	private String subject;
	private String source;
	private String messages;	
	
	/**
	 * Arguments are stored in the order given; nine of them are strings, so swapped arguments
	 * still compile without error.
	 */
	public ArticleInfo(int id, String author, String recommend,
			           String videoType, String content, String views,
			           String dateTime, String subject, String source, String messages) {
		this.id = id;
		this.author = author;
		this.recommend = recommend;
		this.videoType = videoType;
		this.content = content;
		this.views = views;
		this.dateTime = dateTime;
		this.subject = subject;
		this.source = source;
		this.messages = messages;
	}
	
	public int getId(){
		return id;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getRecommend()  {
		return recommend;
	}
		
	public String getVideoType() {
		return videoType;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getViews() {
		return views;
	}
	
	public String getDateTime() {
		return dateTime;
	}

	public String getSubject() {
		return subject;
	}
	
	public String getSource() {
		return source;
	}
	
	public String getMessages() {
		return messages;
	}		
}
