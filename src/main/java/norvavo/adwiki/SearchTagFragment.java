/*
 * Hosts a search in three tabs: videos, articles and tracked members. Each tab is a
 * SearchListFragment built from the same member id, tag id and tag name plus its type constant. It
 * has no views of its own in use. It retitles the activity's toolbar with the tag name, hides the
 * logo and wires the activity's TabLayout and ViewPager to a pager adapter. This is done in
 * onActivityCreated, once the activity's views exist.
 */
package norvavo.adwiki;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import norvavo.adwiki.widget.TabPagerAdapter;

public class SearchTagFragment extends Fragment {

    private static final String ARG_MEMBER_ID = "member_id";
    private static final String ARG_VIDEO_TAG_ID = "tag_id";
    private static final String ARG_VIDEO_TAG_NAME = "video_tag_name";

    /**
     * Sent to the server as the request's "type" value and compared in SearchListFragment to
     * choose the adapter and the parsing.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_ARTICLE = 2;
    public static final int TYPE_TRACK = 3;

    /**
     * Tab titles, in the same order as the fragments added in setUpLayout.
     */
    public static final int[] TAB_TITLE_RES_ID = {
            R.string.tab_video, R.string.tab_article, R.string.tab_track
    };

    private Toolbar mToolbar;
    private ImageView mToolbarLogo;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private String mMemberId;
    private int mVideoTagId;
    private String mVideoTagName;

    public SearchTagFragment() {
    }

    public static SearchTagFragment newInstance(String memberId, int tagId, String tagName) {
        SearchTagFragment fragment = new SearchTagFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        args.putInt(ARG_VIDEO_TAG_ID, tagId);
        args.putString(ARG_VIDEO_TAG_NAME, tagName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMemberId = getArguments().getString(ARG_MEMBER_ID);
            // Under the ARG_VIDEO_TAG_ID key, -1 means a keyword search and anything else a tag
            // search, passed on unchanged to each tab.
            mVideoTagId = getArguments().getInt(ARG_VIDEO_TAG_ID);
            mVideoTagName = getArguments().getString(ARG_VIDEO_TAG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        setUpLayout();
    }

    private void initActionBar() {
        mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbarLogo = (ImageView)mToolbar.findViewById(R.id.toolbar_logo);

        ((SearchResultActivity)getActivity()).getSupportActionBar().setTitle(mVideoTagName);
        mToolbarLogo.setVisibility(View.GONE);
    }

    private void setUpLayout() {
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        // Shown again on the way back from a member's collections, which hides the tabs.
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setBackgroundColor(Color.WHITE);
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.basic_color));
        mTabLayout.setTabTextColors(getResources().getColor(R.color.assist_text_color), getResources().getColor(R.color.basic_color));

        mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
        // A limit of two, for three tabs, keeps every tab's fragment alive, so switching tabs does
        // not destroy and rebuild them.
        mViewPager.setOffscreenPageLimit(TAB_TITLE_RES_ID.length - 1);

        // The child fragment manager makes this fragment each tab's parent, which
        // SearchListFragment uses to start detail screens.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getActivity());
        pagerAdapter.addFragment(SearchListFragment.newInstance(mMemberId, mVideoTagId, mVideoTagName, TYPE_VIDEO) , getString(TAB_TITLE_RES_ID[0]));
        pagerAdapter.addFragment(SearchListFragment.newInstance(mMemberId, mVideoTagId, mVideoTagName, TYPE_ARTICLE), getString(TAB_TITLE_RES_ID[1]));
        pagerAdapter.addFragment(SearchListFragment.newInstance(mMemberId, mVideoTagId, mVideoTagName, TYPE_TRACK), getString(TAB_TITLE_RES_ID[2]));
        mViewPager.setAdapter(pagerAdapter);
        // Keeps the tab strip in step with swipes.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setupWithViewPager(mViewPager);
    }
}
