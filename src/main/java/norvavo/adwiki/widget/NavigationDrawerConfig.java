/*
 * Holds the drawer's item lists as parallel arrays, one pair for logged-out users and one for
 * logged-in users. Index i of a divider array applies to the string id at index i of the matching
 * name array, so each pair must keep equal lengths (4 and 10). For example, before login, settings
 * (index 0) and about (index 2) show dividers.
 */
package norvavo.adwiki.widget;

import norvavo.adwiki.R;

/**
 * This class is config navigation drawer layout
 *
 * isShowDivider: if the value equal one, show divider on the item
 */
public class NavigationDrawerConfig {

    private static final int[] BeforeIsShowDivider =
            {1, 0, 1, 0};
    private static final int[] BeforeDrawerItemName =
            {R.string.settings, R.string.contact_us, R.string.about, R.string.login_register};
    private static final int[] IsShowDivider =
            {0, 0, 0, 0, 0, 1, 1, 0, 1, 0};
    private static final int[] DrawerItemName =
            {R.string.my_list, R.string.tracking_list, R.string.my_recommend, R.string.bonus_exchange,
                    R.string.watch_history, R.string.watch_article, R.string.settings, R.string.contact_us,
                    R.string.about, R.string.nav_logout};

    /**
     * Returns the array instance itself, not a copy, so every caller shares it.
     */
    public static int[] getBeforeIsShowDivider() {
        return BeforeIsShowDivider;
    }

    public static int[] getBeforeLoginDrawerItemName() {
        return BeforeDrawerItemName;
    }

    public static int[] getIsShowDivider() {
        return IsShowDivider;
    }

    public static int[] getDrawerItemName() {
        return DrawerItemName;
    }


}
