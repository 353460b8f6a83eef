/*
 * Describes one task question by its id, text, type, note and list of TaskItem choices, all fixed
 * at construction, plus a free-text answer that can be changed later.
 */
package norvavo.adwiki.widget;

import java.util.ArrayList;

public class TaskQuestion {
    private int id;
    private String text;
    private int type;
    private String note;
    private ArrayList<TaskItem> item;
    /**
     * Not set by the constructor, so it stays null until setTextboxText is called; it is the only
     * field with a setter.
     */
    private String textboxText;

    public TaskQuestion(int id, String text, int type, String note, ArrayList<TaskItem> item) {
        this.id = id;
        this.text = text;
        this.type = type;
        this.note = note;
        this.item = item;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getNote() {
        return note;
    }

    public ArrayList<TaskItem> getItem() {
        return item;
    }

    public String getTextboxText() {
        return textboxText;
    }

    public void setTextboxText(String textboxText) {
        this.textboxText = textboxText;
    }
}
