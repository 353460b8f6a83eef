/*
 * Builds a drawer screen of swipeable tabs. A subclass's constructor supplies the screen title, an
 * analytics screen name and the tab string ids; onCreateView fills a TabPagerAdapter with one
 * child fragment per id from FragmentFactory and links the TabLayout and ViewPager. Once the
 * activity exists, it calls setTabLayoutViewGONE, posts an ActionBarEvent carrying the title on
 * the EventBus, and reports the screen name.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.widget.FragmentFactory;
import norvavo.adwiki.widget.TabPagerAdapter;

/**
 * A drawer screen made of tabs (MyRecommendFragment, WatchArticleFragment). Each tab id is both
 * the FragmentFactory key and the tab title; their order is the tab order.
 */
public class TabsFragment extends BaseFragment {

    private final int mTitleResId;
    private final String mScreenName;
    private final int[] mTabTitleResId;

    /**
     * Subclasses pass fixed values from their no-argument constructor, which the system also calls
     * on recreation, so these fields need no arguments bundle.
     */
    protected TabsFragment(int titleResId, String screenName, int... tabTitleResId) {
        mTitleResId = titleResId;
        mScreenName = screenName;
        mTabTitleResId = tabTitleResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        setUpLayout(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(mTitleResId), false, false));
        CommonUtils.sendTrackScreenNameToGA(mScreenName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before super adds any.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setUpLayout(View rootView) {
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs_screen);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.tabs_viewpagers);
        // Keeps every tab alive: with three tabs the limit is 2, so all three pages stay loaded;
        // with one tab it is 0, which ViewPager raises to its minimum of 1.
        viewPager.setOffscreenPageLimit(mTabTitleResId.length - 1);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getContext());
        for (int i = 0; i < mTabTitleResId.length; i++) {
            pagerAdapter.addFragment(FragmentFactory.getInstance().getDisplayFragment(mTabTitleResId[i]), getString(mTabTitleResId[i]));
        }
        viewPager.setAdapter(pagerAdapter);
        // Swiping updates the selected tab through this listener; setupWithViewPager below also
        // takes the tab titles from the adapter.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);
    }
}
