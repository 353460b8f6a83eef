package norvavo.adwiki.sync;

/**
 * Asks a detail screen to switch its sub-page: 0 related videos, 1 video message board,
 * 2 related articles, 3 article message board.
 */
public class CommonEvent {
    private int mEventRequestCode;

    public CommonEvent(int requestCode) {
        this.mEventRequestCode = requestCode;
    }

    public int getmEventRequestCode() {
        return mEventRequestCode;
    }
}
