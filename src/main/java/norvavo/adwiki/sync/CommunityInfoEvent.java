/*
 * Carries a social sign-in profile to the subscriber that registers or logs the member in. All
 * four values are set once in the constructor and are only read after that.
 */
package norvavo.adwiki.sync;

/**
 * The profile a Facebook ("2") or Google ("3") sign-in returned.
 */
public class CommunityInfoEvent {
    /**
     * The kind of sign-in, as the type comment gives it.
     */
    private String registerReference;
    private String loginid;
    private String name;
    private String email;

    public CommunityInfoEvent(String registerReference, String loginid, String name, String email) {
        this.registerReference = registerReference;
        this.loginid = loginid;
        this.name = name;
        this.email = email;
    }

    public String getRegisterReference() {
        return registerReference;
    }

    public String getloginid() {
        return loginid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
