/*
 * Holds one challenge's numeric id and subject text, both fixed at construction.
 */
package norvavo.adwiki.widget;

public class MissionMoreChallengeListItem {
	private int Id;
	private String subject;

	public MissionMoreChallengeListItem(int Id, String subject) {
		this.Id = Id;
		this.subject = subject;
	}
	
	public int getId() {
		return Id;
	}

	public String getSubject() {
		return subject;
	}
}
