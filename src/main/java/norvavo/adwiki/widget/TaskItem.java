package norvavo.adwiki.widget;

/**
 * One answer option of a mission question. The id is used as a view id, so it must be positive
 * and unique across all questions. Starts unselected.
 */
public class TaskItem {
    private int id;
    private String text;
    private boolean isSelected;

    public TaskItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
