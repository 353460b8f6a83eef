/*
 * Carries one row of an article list for ArticleAdapter, which reads its subject, views, picture
 * and viewStatus. Values are fixed at construction and only read back through getters.
 */
package norvavo.adwiki.widget;

public class ArticleListItem {
	private int id;
	private String subject;
	private String datetime;
	private String status;
	private String views;
	private String recommend;
	private String picture;
    private String viewStatus;
	
	public ArticleListItem(int id, String subject, String datetime, String status,
			               String views, String recommend, String picture,String viewStatus) {
		this.id = id;
		this.subject = subject;
		this.datetime = datetime;
		this.status = status;
		this.views = views;
		this.recommend = recommend;
		this.picture = picture;
        this.viewStatus = viewStatus;
	}

    /**
     * Shorter form for rows without a status: status and viewStatus become null, which the adapter
     * shows as empty text on a transparent background.
     */
    public ArticleListItem(int id, String subject, String datetime,
                           String views, String recommend, String picture){
        this(id, subject, datetime, null, views, recommend, picture,null);
    }
	
	public int getId(){
		return id;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String getDatetime()  {
		return datetime;
	}
		
	public String getStatus() {
		return status;
	}
	
	public String getViews() {
		return views;
	}
	
	public String getRecommend() {
		return recommend;
	}
		
	public String getPicture() {
		return picture;
	}

    public String getViewStatus(){
        return viewStatus;
    }
}
