package norvavo.adwiki.widget;

import norvavo.adwiki.BaseFragment;

/**
 * An empty page, for FragmentFactory key 0.
 */
public class NullFragment extends BaseFragment {
}
