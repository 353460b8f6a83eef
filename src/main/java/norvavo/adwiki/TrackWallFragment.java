/*
 * Hosts the track wall. When the member is logged in, it builds a ViewPager of three pages linked
 * to a TabLayout, one page per sort title. Otherwise it removes any leftover child pages and shows
 * an empty layout. The pages live in the child fragment manager, so they belong to this fragment
 * rather than to the activity.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.FragmentFactory;
import norvavo.adwiki.widget.TabPagerAdapter;

public class TrackWallFragment extends BaseFragment{

    /**
     * The same three title ids that TrackWallDisplayFragment's constructor maps to sort values 0,
     * 1 and 2; their order here is the tab order.
     */
    public static final int[] TAB_TITLE_RES_ID = {R.string.update_time, R.string.search_sort_item_3, R.string.search_sort_item_4};

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabPagerAdapter mPagerAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MemberPrefUtils.isLogin(getActivity())) {
            View rootView = inflater.inflate(R.layout.fragment_track_wall, container, false);
            setUpLayout(rootView);
            return rootView;
        } else {
            // When logged out, setUpLayout is skipped, so the pager, tabs and adapter fields stay
            // null. Pages built while logged in have no pager here any more: they are dropped.
            FragmentTransaction pages = getChildFragmentManager().beginTransaction();
            for (Fragment page : getChildFragmentManager().getFragments()) {
                pages.remove(page);
            }
            // commitNow applies the removals before the empty view is returned.
            pages.commitNow();
            View rootView = inflater.inflate(R.layout.fragment_empty, container, false);
            return rootView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void setUpLayout(View rootView) {
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs_track_wall);
        mViewPager = (ViewPager) rootView.findViewById(R.id.track_wall_viewpagers);
        // With three pages, a limit of two keeps every page's view alive, so switching tabs does
        // not rebuild a list and rerun its request from onCreateView.
        mViewPager.setOffscreenPageLimit(2);
        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getContext());
        for (int i = 0; i < TAB_TITLE_RES_ID.length; i++) {
            // Each page comes from FragmentFactory for its title id and is labeled with that
            // title's string.
            mPagerAdapter.addFragment(FragmentFactory.getInstance().getDisplayFragment(TAB_TITLE_RES_ID[i]), getString(TAB_TITLE_RES_ID[i]));
        }
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Builds the tabs from the adapter's page titles, so it has to run after setAdapter.
        mTabLayout.setupWithViewPager(mViewPager);

    }

}
