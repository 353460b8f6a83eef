package norvavo.adwiki.sync;

/**
 * Posted when the stored member photo URL has changed and the drawer should reload it.
 */
public class RefreshPhotoEvent {
    private boolean refresh;

    public RefreshPhotoEvent(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }
}
