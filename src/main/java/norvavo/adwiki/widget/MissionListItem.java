/*
 * Holds one task as plain data: its numeric id, a URL and URL id, subject, description, and its
 * questions. All fields are set once in the constructor and have no setters.
 */
package norvavo.adwiki.widget;

import java.util.ArrayList;

public class MissionListItem {
    private int taskId;
	private String taskURL;
	private String taskURLId;
	private String taskSubject;
	private String taskDesc;
	private ArrayList<TaskQuestion> taskQuestion;

	public MissionListItem(int taskId, String taskURL, String taskURLId, String taskSubject, String taskDesc, ArrayList<TaskQuestion> taskQuestion) {
        this.taskId = taskId;
        this.taskURL = taskURL;
        this.taskURLId = taskURLId;
        this.taskSubject = taskSubject;
        this.taskDesc = taskDesc;
        this.taskQuestion = taskQuestion;
	}
    
    public int getTaskId() {
        return taskId;
    }
    
    public String getTaskURL() {
		return taskURL;
	}

    public String getTaskURLId() {
        return taskURLId;
    }
    
    public String getTaskSubject() {
		return taskSubject;
	}

	public String getTaskDesc() {
		return taskDesc;
	}

    /**
     * Returns the same list the constructor received, so any changes to it are visible through
     * this item.
     */
    public ArrayList<TaskQuestion> getTaskQuestion() {
        return taskQuestion;
    }
}
