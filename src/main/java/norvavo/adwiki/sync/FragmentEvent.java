package norvavo.adwiki.sync;

/**
 * Carries a view id (a sign-in button) or a FragmentFactory string key.
 */
public class FragmentEvent {
    private int rid;

    public FragmentEvent(int rid) {
        this.rid = rid;
    }

    public int getRid() {
        return rid;
    }
}
