/*
 * Shows one tab of search results (videos, articles or tracked members), loaded page by page from
 * the server and appended to a list. Each page is fetched by a SearchTagTask, which snapshots the
 * fragment's member id, tag id, keyword, type, sort and page when it is created. Its
 * onPostExecute, on the UI thread, appends rows to the list that the adapter shares. It then
 * advances mPageNumber and updates the total label. Resuming the fragment or choosing a sort
 * clears the list and restarts at page 1. A pull from the bottom requests the next page.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.TrackingListItem;
import norvavo.adwiki.widget.VideoListAdapter;
import norvavo.adwiki.widget.VideoListItem;

public class SearchListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, SwipyRefreshLayout.OnRefreshListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so the fragment's inputs
     * survive recreation by the system.
     */
    private static final String ARG_MEMBER_ID = "member_id";
    private static final String ARG_VIDEO_TAG_ID = "tag_id";
    private static final String ARG_KEYWORD = "keyword";
    private static final String ARG_SEARCH_TYPE = "search_type";

    private static final String TAG = SearchResultActivity.class.getSimpleName();

    private String mMemberId;
    /**
     * -1 selects a keyword search on mKeyword; any other value selects a search by this tag id
     * (see doInBackground).
     */
    private int mVideoTagId;
    private String mKeyword; // tag name
    private int mSearchType; // 1: Video, 2: Article, 3: Track

    /**
     * Only one of the two adapters is created, chosen by mSearchType in initListView; the other
     * stays null.
     */
    private VideoListAdapter mVideoListAdapter;
    private TrackingListAdapter mTrackingListAdapter;
    private SwipyRefreshLayout mSwipyRefreshLayout;

    private TextView mSortView;
    private TextView mTotalResultView;
    /**
     * Sort labels from resources; the chosen index doubles as the sort code sent to the server.
     */
    private CharSequence[] mSortArray;

    /**
     * Both lists are handed by reference to their adapters, so adding here and calling
     * notifyDataSetChanged is how rows appear.
     */
    private ArrayList<TrackingListItem> mTrackingListItem = new ArrayList<TrackingListItem>();
    private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();

    /**
     * The newest request; onPostExecute compares against it to discard responses from superseded
     * requests.
     */
    private SearchTagTask mSearchTagTask = null;
    private AlertDialog mAlertDialog = null;

    /**
     * Index into mSortArray; 0 sends no sort parameter at all (see filterParameter).
     */
    private int mSelectedSort = 0;
    /**
     * Next page to request: starts at 1, reset by updateFragmentContent, advanced only by a
     * response with status "success".
     */
    private int mPageNumber = 1;

    public SearchListFragment() {
    }

    public static SearchListFragment newInstance(String memberId, int tagId, String tagName, int type) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        args.putInt(ARG_VIDEO_TAG_ID, tagId);
        args.putString(ARG_KEYWORD, tagName);
        args.putInt(ARG_SEARCH_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMemberId = getArguments().getString(ARG_MEMBER_ID);
            mVideoTagId = getArguments().getInt(ARG_VIDEO_TAG_ID);
            mKeyword = getArguments().getString(ARG_KEYWORD);
            mSearchType = getArguments().getInt(ARG_SEARCH_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initListView runs after onCreate, so mSearchType is already read from the arguments when
        // it picks the adapter.
        View view = inflater.inflate(R.layout.fragment_search_list, container, false);
        mTotalResultView = (TextView) view.findViewById(R.id.total_result);
        initSpinner(view);
        initListView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the return from a detail screen, reloads from page 1 and
        // discards the rows already shown.
        updateFragmentContent();
    }

    private void initSpinner(View view) {
        mSortView = (TextView) view.findViewById(R.id.sort);
        mSortView.setOnClickListener(this);
        mSortArray = getResources().getTextArray(R.array.search_sort);
        mSortView.setText(mSortArray[mSelectedSort]);
    }

    private void initListView(View view) {

        mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.search_swipe_layout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);

        ListView listView = (ListView) view.findViewById(R.id.listview);

        // Videos and articles share one row layout and item type; tracked members get their own
        // adapter and a thicker divider.
        if (mSearchType == SearchTagFragment.TYPE_VIDEO || mSearchType == SearchTagFragment.TYPE_ARTICLE) {
            ColorDrawable dividerDrawable = new ColorDrawable(getResources().getColor(R.color.line_color));
            listView.setDivider(dividerDrawable);
            listView.setDividerHeight(1);
            mVideoListAdapter = new VideoListAdapter(getActivity(),
                    R.layout.list_item_advertisement_video, mVideoListItem);
            listView.setAdapter(mVideoListAdapter);

        } else if (mSearchType == SearchTagFragment.TYPE_TRACK) {
            ColorDrawable dividerDrawable = new ColorDrawable(getResources().getColor(R.color.discovery_divider_color));
            listView.setDivider(dividerDrawable);
            listView.setDividerHeight(4);
            mTrackingListAdapter = new TrackingListAdapter(getActivity(), mTrackingListItem);
            listView.setAdapter(mTrackingListAdapter);
        }

        listView.setOnItemClickListener(this);
    }

    private void createSortChoiceDialog() {
        // Prevents a second dialog while one is open, such as on a double tap of the sort label.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.sort_prompt));
            builder.setSingleChoiceItems(mSortArray, mSelectedSort, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Set before updateFragmentContent so the new task's snapshot carries the new
                    // sort code.
                    mSelectedSort = i;
                    mSortView.setText(mSortArray[i]);
                    // A new sort order starts again from the first page
                    updateFragmentContent();
                    dialogInterface.dismiss();
                }
            });
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Restarts the search by resetting the page counter and emptying this type's list (and its
     * rows) before requesting page 1. The list stays empty until the response is handled.
     */
    public void updateFragmentContent() {
        mPageNumber = 1;
        if (mSearchType == SearchTagFragment.TYPE_VIDEO || mSearchType == SearchTagFragment.TYPE_ARTICLE) {
            mVideoListItem.clear();
            mVideoListAdapter.notifyDataSetChanged();
        } else if (mSearchType == SearchTagFragment.TYPE_TRACK) {
            mTrackingListItem.clear();
            mTrackingListAdapter.notifyDataSetChanged();
        }
        doSearchTask();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter draws, so the row and the item always match.
        if (mSearchType == SearchTagFragment.TYPE_ARTICLE) {
            // The parent fragment (the tab host) starts the detail screen.
            getParentFragment().startActivity(getArticleIntent(mVideoListItem.get(position).getId()));
        } else if (mSearchType == SearchTagFragment.TYPE_VIDEO) {
            // The video detail intent needs the server id, the external video id and the video
            // type.
            int videoId = mVideoListItem.get(position).getId();
            String youtubeVideoId = mVideoListItem.get(position).getVideoId();
            String videoType = mVideoListItem.get(position).getVideoType();
            getParentFragment().startActivity(getVideoDetailIntent(videoId, youtubeVideoId, videoType));
        } else if (mSearchType == SearchTagFragment.TYPE_TRACK) {
            ((SearchResultActivity) getActivity()).setContentFragment(new TrackingCollectFragment(
                    32, mTrackingListItem.get(position), mMemberId), true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sort:
                createSortChoiceDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // Only a pull from the bottom loads more, and the request starts 500 ms after the gesture.
        // A pull from the top starts no request and stops its spinner, which would otherwise block
        // the next bottom pull.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left during the wait; then there is nothing to do.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                            doSearchTask();
                        } else {
                            mSwipyRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }, 500);
    }

    /**
     * A task already running is not cancelled, only replaced in mSearchTagTask, so its late
     * response is ignored.
     */
    private void doSearchTask() {
        Log.i(TAG, " pagenumber is " + mPageNumber);
        mSearchTagTask = new SearchTagTask(mMemberId, mVideoTagId, mKeyword, mSearchType, mSelectedSort, mPageNumber);
        mSearchTagTask.execute((Void) null);
    }

    /**
     * Its fields shadow the fragment's fields of the same names, so doInBackground and
     * onPostExecute see the values from creation time. mPageNumber, the lists and mSearchTagTask
     * still refer to the fragment.
     */
    public class SearchTagTask extends AsyncTask<Void, Void, JSONObject> {

        String mMemberId;
        int mVideoTagId;
        String mKeyword;
        int mSearchType;
        int mSelectedSort;
        int page;

        public SearchTagTask(String MemberId, int TagId, String Keyword, int SearchType, int Sort, int pages) {
            mMemberId = MemberId;
            mVideoTagId = TagId;
            mKeyword = Keyword;
            mSearchType = SearchType;
            mSelectedSort = Sort;
            page = pages;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Every request sends memberId, page and type; for example, the track tab's third page
            // sends type "3" and page "3".
            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("memberId", mMemberId);
            pairs.put("page", String.valueOf(page));
            pairs.put("type", String.valueOf(mSearchType));
            filterParameter(pairs, "sort", mSelectedSort);

            JSONObject json;

            // determined by normally search or tag search from outside
            if (mVideoTagId == -1) {
                pairs.put("search", mKeyword);
                json = SQLUtils.makeHttpRequest(SQLUtils.URL_SEARCH_DATA, "POST", pairs);
            } else {
                pairs.put("tagId", String.valueOf(mVideoTagId));
                json = SQLUtils.makeHttpRequest(SQLUtils.URL_SEARCH_TAG, "POST", pairs);
            }

            // A null response is passed on as is; onPostExecute then only stops the spinner.
            if (json != null) {
                Log.i(TAG, mSearchType + "=" + json.toString());
            } else {
                json = null;
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // A request replaced by a newer one (a resume or sort change restarted the list, or a
            // pull asked again) is dropped, so only the newest one fills the list and the page.
            if (mSearchTagTask != this) {
                return;
            }
            mSearchTagTask = null;
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        // The counter advances before the data is parsed, so a reply whose rows
                        // fail to parse still moves the next pull on to the following page. With
                        // page 1 loaded, the next bottom pull asks for page 2.
                        mPageNumber += 1;
                        JSONObject jsonData;
                        // A missing "data" or field throws JSONException; rows added before the
                        // failure stay in the list but the adapter is not notified.
                        JSONArray jArray = jobj.getJSONArray("data");
                        if (mSearchType == SearchTagFragment.TYPE_VIDEO || mSearchType == SearchTagFragment.TYPE_ARTICLE) {
                            for (int i = 0; i < jArray.length(); i++) {
                                jsonData = jArray.getJSONObject(i);
                                // Rows are appended, never replaced, so earlier pages stay visible
                                // above the new one.
                                mVideoListItem.add(new VideoListItem(
                                        jsonData.getInt("v_id"), jsonData.getString("v_url"),
                                        jsonData.getString("video_videoid"), jsonData.getString("v_subject"),
                                        jsonData.getInt("v_views"), jsonData.getString("v_playingtime"),
                                        jsonData.getString("video_photo"), jsonData.getString("video_type"), jsonData.getString("view_status")));
                            }
                            // data_length is shown as the total count reported by the server, not
                            // the number of rows on this page.
                            setCustomTotalResult(mTotalResultView, jobj.getString("data_length"));
                            mVideoListAdapter.notifyDataSetChanged();

                        } else if (mSearchType == SearchTagFragment.TYPE_TRACK) {
                            for (int i = 0; i < jArray.length(); i++) {
                                jsonData = jArray.getJSONObject(i);
                                mTrackingListItem.add(new TrackingListItem(
                                        jsonData.getInt("mc_memberid"), jsonData.getString("m_account"),
                                        jsonData.getString("m_name"), jsonData.getInt("m_tracks"),
                                        jsonData.getString("m_photo"), jsonData.getInt("videoNum"),
                                        jsonData.getString("videoPicture"), jsonData.getInt("trackStatus")));
                            }
                            setCustomTotalResult(mTotalResultView, jobj.getString("data_length"));
                            mTrackingListAdapter.notifyDataSetChanged();
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after every response, whether it succeeded, failed, threw JSONException or
            // never came.
            mSwipyRefreshLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask skips onPostExecute for a cancelled task, so this is the only place its
            // reference is released then.
            mSearchTagTask = null;
        }

        /**
         * Puts the total between the label's fixed leading and trailing text, with a space on each
         * side; a total of "12" shows as " 12 " inside it.
         */
        private void setCustomTotalResult(TextView tv, String total) {
            StringBuilder sb = new StringBuilder();
            sb.append("共").append(" ").append(total).append(" ").append("個結果");
            tv.setText(sb);
        }

        /**
         * Adds the key only for a non-zero value; sort index 0 leaves "sort" out and index 2 sends
         * "2".
         */
        private void filterParameter(HashMap<String, String> pairs, String key, int value) {
            if (value != 0) {
                pairs.put(key, String.valueOf(value));
            }
        }
    }

    /**
     * Draws a tracked member's row from the list it shares with the fragment; getCount reads that
     * list's live size.
     */
    public static class TrackingListAdapter extends BaseAdapter {

        private Context mContext;
        private final LayoutInflater mInflater;
        private ArrayList<TrackingListItem> mTrackingListItem = new ArrayList<TrackingListItem>();

        public TrackingListAdapter(Context context, ArrayList<TrackingListItem> TrackingListItem) {
            mContext = context;
            // Replaces the empty list from the field initializer with the caller's list, so the
            // fragment's additions show after notifyDataSetChanged.
            mTrackingListItem = TrackingListItem;

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTrackingListItem.size();
        }

        @Override
        public TrackingListItem getItem(int position) {
            return mTrackingListItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final TrackingListItem current = mTrackingListItem.get(position);
            ViewHolder holder;

            // A recycled row reuses the holder stored in its tag, so findViewById runs only once
            // per inflated row.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_track_wall, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                holder.userIcon = (ImageView) view.findViewById(R.id.user_icon_image);
                holder.userName = (TextView) view.findViewById(R.id.user_name_text);
                holder.fansNumber = (TextView) view.findViewById(R.id.fans_number_text);
                holder.videoNumber = (TextView) view.findViewById(R.id.video_number_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Every field is set on each call, so a recycled row never shows the member it showed
            // before.
            CommonUtils.setThumbnailImageResource(mContext, current.getVideoPicture(), holder.thumbnail);
            CommonUtils.setProfileImageResource(mContext, current.getM_photo(), holder.userIcon);
            holder.userName.setText(current.getM_name());
            holder.fansNumber.setText(Integer.toString(current.getM_tracks()));
            // The video count is followed by a fixed suffix.
            holder.videoNumber.setText(Integer.toString(current.getVideoNum()) + " 部影片");

            return view;
        }

        private static class ViewHolder {

            public ImageView thumbnail;

            public ImageView userIcon;

            public TextView userName;

            public TextView fansNumber;

            public TextView videoNumber;

        }
    }
}
