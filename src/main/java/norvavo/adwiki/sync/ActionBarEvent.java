package norvavo.adwiki.sync;

/**
 * Asks the host activity to redraw its toolbar. A null title with both flags true is the home
 * look (logo and the home menu); a screen title with both flags false shows that title instead.
 */
public class ActionBarEvent {
    private String title;
    private boolean showLogo;
    private boolean showMenu;

    public ActionBarEvent(String title, boolean showLogo, boolean showMenu) {
        this.title = title;
        this.showLogo = showLogo;
        this.showMenu = showMenu;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public boolean isShowMenu() {
        return showMenu;
    }
}
