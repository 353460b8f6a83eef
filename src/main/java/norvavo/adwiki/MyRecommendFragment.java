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
 * 我的推薦: hosts the recommended-videos and recommended-tags lists as tabs.
 */
public class MyRecommendFragment extends BaseFragment {

    /**
     * Each id is both the FragmentFactory key and the tab title; array order is tab order.
     */
    public static final int[] TAB_TITLE_RES_ID = {R.string.video_recommended, R.string.tag_recommended};

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_recommend, container, false);
        setUpLayout(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.my_recommend), false, false));
        CommonUtils.sendTrackScreenNameToGA("我的推薦");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setUpLayout(View rootView) {
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs_my_recommend);
        mViewPager = (ViewPager) rootView.findViewById(R.id.my_recommend_viewpagers);
        mViewPager.setOffscreenPageLimit(1);
        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getContext());
        for (int i = 0; i < TAB_TITLE_RES_ID.length; i++) {
            mPagerAdapter.addFragment(FragmentFactory.getInstance().getDisplayFragment(TAB_TITLE_RES_ID[i]), getString(TAB_TITLE_RES_ID[i]));
        }
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setupWithViewPager(mViewPager);
    }
}
