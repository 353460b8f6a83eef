/*
 * Holds one drawer row: its display text, whether its divider shows, and RID. RID is the string
 * resource id the adapter uses to choose icon and styling, and the id the fragment reports on
 * click.
 */
package norvavo.adwiki.widget;

public class NavigationDrawerItem {
    private int RID;
    private boolean isShowDivider;
    private String itemName;

    public boolean isShowDivider() {
        return isShowDivider;
    }

    public void setIsShowDivider(boolean isShowDivider) {
        this.isShowDivider = isShowDivider;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getRID() {
        return RID;
    }

    public void setRID(int RID) {
        this.RID = RID;
    }
}
