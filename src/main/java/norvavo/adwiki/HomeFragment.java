/*
 * Hosts the home screen by filling the activity's shared tab bar and pager with five child pages,
 * and sends an analytics screen name whenever a tab is selected. Once the activity exists, it asks
 * the server for the privacy page, but only when there is a member id other than "0". A reply with
 * a content URL opens a dialog: agree sends the agreement, and disagree finishes the activity.
 * Results from the video detail screen (request 200) either float a small video card over the home
 * layout, whose tap reopens the detail, or post a FragmentEvent for the settings screen.
 */
package norvavo.adwiki;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.FragmentEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.TabPagerAdapter;
import norvavo.adwiki.utils.SQLUtils;

/*
 * This fragment sets up the tab view of MainActivity:
 * ranking, find advertisement, discovery, mission and track wall.
 * */

public class HomeFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Action codes for doPrivacyTask.
     */
    private static final int ACTION_GET_PRIVACY = 0;
    private static final int ACTION_SET_PRIVACY = 1;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The order fixes the tab positions: indexes 0 to 4 match the pages added in setUpLayout and
     * the position checks in onTabSelected.
     */
    public static final int[] TAB_TITLE_RES_ID = {R.string.tab_ranking,
            R.string.tab_find_advertisement,
            R.string.tab_discovery,
            R.string.tab_mission,
            R.string.tab_track_wall};

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabPagerAdapter mPagerAdapter;
    private CoordinatorLayout mHomeLayout;
    /**
     * Floating card that showSmallVideoView adds to mHomeLayout. It is null whenever no card is
     * shown, and each removal path relies on that.
     */
    private ViewGroup mSmallVideoView;
    /**
     * Member id sent with both privacy requests. It is set to "0" when the stored id is empty,
     * which makes doPrivacyTask send nothing.
     */
    private String mMemberId;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Kept so the small video card can be added over, and removed from, the home content.
        mHomeLayout = (CoordinatorLayout) view.findViewById(R.id.home_layout);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onActivityCreated, so mPagerAdapter is already built when refreshAllTabs
        // uses it. The shared tab bar is made visible again because LoginRegisterFragment hides
        // it.
        super.setTabLayoutViewVISIBLE();
        refreshAllTabs();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().post(new ActionBarEvent(null, true, true));

        // An empty stored id becomes "0", the value doPrivacyTask skips, so no privacy request
        // goes out without a member.
        mMemberId = MemberPrefUtils.getMID(getActivity());
        if (mMemberId.isEmpty()) {
            mMemberId = "0";
        }
        // setUpLayout reads the tab bar and pager from the activity's layout, not from this
        // fragment's view, so it runs here rather than in onCreateView.
        setUpLayout();
        doPrivacyTask(ACTION_GET_PRIVACY, mMemberId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the request code the small video card uses to open the detail screen. Other
        // codes, cancelled results and empty data are ignored.
        if (requestCode == 200 && resultCode ==
                Activity.RESULT_OK && null != data) {
            if (data.getExtras() != null) {
                Bundle extras = data.getExtras();
                int action = extras.getInt("action");
                // Action 0 replaces any card already shown with one for the returned video, so
                // tapping a card and coming back can swap it for another. Any action other than 0
                // or 1 does nothing.
                if (action == 0) { // To show the small video
                    showSmallVideoView(extras.getInt("video_id"),
                            extras.getString("youtube_video_id"),
                            extras.getString("video_title"),
                            extras.getString("video_type"),
                            extras.getString("video_photo"));
                } else if (action == 1) { // Open the settings
                    EventBus.getDefault().post(new FragmentEvent(R.string.settings));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The card belongs to the view being torn down. Clearing the field means a recreated view
        // starts without a card and the null checks stay accurate.
        if (mSmallVideoView != null) {
            mHomeLayout.removeView(mSmallVideoView);
            mSmallVideoView = null;
        }
        super.onDestroyView();
    }

    private void setUpLayout() {
        // Set up the ViewPager with the sections adapter.
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
        // With five pages, a limit of 4 keeps every page besides the current one alive, so no page
        // is dropped while switching tabs.
        mViewPager.setOffscreenPageLimit(4);

        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getActivity());
        // Pages must be added in TAB_TITLE_RES_ID order, since onTabSelected maps positions 0 to 4
        // onto these five pages.
        mPagerAdapter.addFragment(new RankingFragment(), getString(TAB_TITLE_RES_ID[0]));
        mPagerAdapter.addFragment(new FindAdvertisementFragment(), getString(TAB_TITLE_RES_ID[1]));
        mPagerAdapter.addFragment(new DiscoveryFragment(), getString(TAB_TITLE_RES_ID[2]));
        mPagerAdapter.addFragment(new MissionFragment(), getString(TAB_TITLE_RES_ID[3]));
        mPagerAdapter.addFragment(new TrackWallFragment(), getString(TAB_TITLE_RES_ID[4]));

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(this);
        // Called directly so that the page shown first also reports its screen name. The listener
        // was only set after the tab bar was filled.
        onTabSelected(mTabLayout.getTabAt(mViewPager.getCurrentItem()));
    }

    /**
     * Only runs for a real member id; "0" sends nothing. ACTION_GET_PRIVACY fetches the privacy
     * content and ACTION_SET_PRIVACY records agreement. Any other action does nothing.
     */
    private void doPrivacyTask(int action, String memberId) {
        if (!TextUtils.equals(memberId, "0")) {
            // The member id is the only request parameter for both endpoints.
            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("memberId", memberId);
            if (action == ACTION_GET_PRIVACY) {
                new PrivacyTask(getActivity(), SQLUtils.URL_GET_PRIVACY, pairs).execute((Void) null);
            } else if (action == ACTION_SET_PRIVACY) {
                new PrivacyTask(getActivity(), SQLUtils.URL_SET_PRIVACY_AGREE, pairs).execute((Void) null);
            }
        }
    }

    /**
     * Shows the privacy page in a WebView inside an alert dialog. url is the privacy_content value
     * from the server reply.
     */
    private void showPrivacy(String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        WebView wv = new WebView(getActivity());
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        alert.setView(wv);
        // Agreeing sends ACTION_SET_PRIVACY for the same member, and that reply is also parsed by
        // PrivacyTask.onPostExecute.
        alert.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doPrivacyTask(ACTION_SET_PRIVACY, mMemberId);
                dialog.dismiss();
            }
        });
        // Disagreeing finishes the hosting activity.
        alert.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                getActivity().finish();
            }
        });

        alert.show();

        // The privacy screen name is sent to analytics every time this dialog opens.
        CommonUtils.sendTrackScreenNameToGA("隱私權");
    }

    private void showSmallVideoView(final int videoId, final String youtubeVideoId,
                                    String videoTitle, final String videoType, String videoPhoto) {
        // Only one card exists at a time: any earlier card is removed before the new one is
        // inflated.
        if (mSmallVideoView != null) {
            mHomeLayout.removeView(mSmallVideoView);
            mSmallVideoView = null;
        }
        // Inflated with mHomeLayout as parent only for its layout params; it is attached by the
        // addView call at the end.
        mSmallVideoView = (ViewGroup) getActivity().getLayoutInflater().
                inflate(R.layout.small_video_view, mHomeLayout, false);
        RelativeLayout smallVideoLayout = (RelativeLayout)
                mSmallVideoView.findViewById(R.id.small_video_layout);
        ImageView thumbnailView = (ImageView)
                mSmallVideoView.findViewById(R.id.thumbnail);
        TextView titleView = (TextView)
                mSmallVideoView.findViewById(R.id.video_title);
        ImageView closeView = (ImageView)
                mSmallVideoView.findViewById(R.id.close);

        // Thumbnail
        CommonUtils.setThumbnailImageResource(getActivity(), videoPhoto, thumbnailView);
        titleView.setText(videoTitle);

        // Video detail
        smallVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses request code 200 so the detail screen's result comes back to
                // onActivityResult, which may show a new card.
                startActivityForResult(getVideoDetailIntent(videoId, youtubeVideoId,
                        videoType), 200);
            }
        });

        // Close small video view
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the field null, the state that onDestroyView and the next
                // showSmallVideoView check for.
                mHomeLayout.removeView(mSmallVideoView);
                mSmallVideoView = null;
            }
        });

        mHomeLayout.addView(mSmallVideoView);
    }

    private void refreshAllTabs() {
        // Makes the adapter re-evaluate its pages on every resume.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        mViewPager.setCurrentItem(position);
        // Positions follow TAB_TITLE_RES_ID, and each one sends a single analytics screen name.
        if (position == 0) {
            CommonUtils.sendTrackScreenNameToGA("排行榜");
        } else if (position == 1) {
            CommonUtils.sendTrackScreenNameToGA("找廣告");
        } else if (position == 2) {
            CommonUtils.sendTrackScreenNameToGA("探索");
        } else if (position == 3) {
            // The mission tab's name depends on the static page index kept by MissionFragment.
            // Values 0 and 1 each have a name; any other value sends nothing.
            if (MissionFragment.mCurrentMissionPage == 0) {
                CommonUtils.sendTrackScreenNameToGA("任務");
            } else if (MissionFragment.mCurrentMissionPage == 1) {
                CommonUtils.sendTrackScreenNameToGA("任務>完成頁");
            }
        } else if (position == 4) {
            CommonUtils.sendTrackScreenNameToGA("追蹤牆");
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    /**
     * Background request for a privacy endpoint. AsyncTaskBase receives the context, URL and
     * parameters, and the reply arrives as a JSONObject in onPostExecute.
     */
    public class PrivacyTask extends AsyncTaskBase {

        public PrivacyTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // A reply that comes after the fragment has left its activity shows nothing; the
            // home made anew asks again.
            if (jobj != null && getActivity() != null) {
                try {
                    String result = jobj.getString("status");
                    // Only "success" with data.privacy_content opens the dialog; "fail" logs the
                    // server message, and any other status is ignored.
                    if (TextUtils.equals(result, "success")) {
                        JSONObject jObj = jobj.getJSONObject("data");
                        String url = jObj.getString("privacy_content");
                        if (url != null) {
                            showPrivacy(jObj.getString("privacy_content"));
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        Log.i(TAG, message);
                    }
                } catch (JSONException e) {
                    // A reply missing status, data, privacy_content or message ends here and shows
                    // nothing.
                    e.printStackTrace();
                }
            }
        }
    }
}
