/*
 * Shows a ranked list of videos that the user can filter by category, upload time and sort order,
 * and extend page by page with a pull from the bottom. Each filter row opens a single-choice
 * dialog; picking an item stores the choice and calls getVideoList, which starts a GetVideoTask
 * that posts the current filters to the leaderboard URL and, on success, replaces the list. A
 * bottom pull runs getVideoListPageNumber instead, which sends the stored next page number so the
 * reply's rows are appended. Category names and tag ids arrive through the TagListApi observer
 * callback update and are read by the category dialog.
 */
package norvavo.adwiki;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.Pattern;
import norvavo.adwiki.widget.TagListApi;
import norvavo.adwiki.widget.TagListItem;
import norvavo.adwiki.widget.VideoListAdapter;
import norvavo.adwiki.widget.VideoListItem;

public class RankingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SwipyRefreshLayout.OnRefreshListener, Pattern.Observer {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Next page a bottom pull asks for; a full reload resets it to 2 and each successful page load
     * raises it by one. Being static, it is held by the class rather than by one fragment
     * instance.
     */
    private static int mPageNumberRanking = 2;

    private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();

    private TextView mCategoryView;

    private TextView mUploadTimeView;

    private TextView mSortView;

    private CharSequence[] mCategoryArray;
    private CharSequence[] mUploadTimeArray;
    private CharSequence[] mSortArray;

    private View mainView;

    private GetVideoTask mGetVideoTask = null;

    /**
     * Current filters: mSelectedCategory is a tag id, the other two are row indexes in their text
     * arrays; filterParameter leaves a value of 0 out of the request, so row 0 sends no filter.
     */
    private int mSelectedCategory = 0, mSelectedUploadTime = 0, mSelectedSort = 0;
    // Row of the chosen category in the dialog; mSelectedCategory keeps its tag id
    private int mSelectedCategoryRow = 0;

    /**
     * One field for all three dialogs, so while any of them is showing, a tap on another filter
     * row opens nothing.
     */
    private AlertDialog mAlertDialog = null;

    private VideoListAdapter mVideoListAdapter;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    /**
     * Filled by update in the same order as mCategoryArray, so a dialog row maps to its tag id by
     * index.
     */
    private int[] mCategoryTagIdArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.fragment_ranking, container, false);
        mSwipyRefreshLayout = (SwipyRefreshLayout) mainView.findViewById(R.id.ranking_swipe_layout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);

        initSpinner(mainView);

        initListView(mainView);

        return mainView;
    }

    private void initSpinner(View view) {
        // 取得TagList
        TagListApi.getInstance().registerObserver(this);
        // Registers before asking, so an update caused by this request reaches update below; 2 is
        // the tag type that update handles.
        TagListApi.getInstance().get(getContext(), 2);

        RelativeLayout categoryLayoutView = (RelativeLayout) view
                .findViewById(R.id.category_layout);
        categoryLayoutView.setOnClickListener(this);

        mCategoryView = (TextView) view.findViewById(R.id.category);

        RelativeLayout uploadTimeLayoutView = (RelativeLayout) view
                .findViewById(R.id.upload_time_layout);
        uploadTimeLayoutView.setOnClickListener(this);

        mUploadTimeView = (TextView) view.findViewById(R.id.upload_time);

        mUploadTimeArray = getResources().getTextArray(R.array.upload_time);
        // The labels start on row 0, matching the initial selection of 0.
        mUploadTimeView.setText(mUploadTimeArray[mSelectedUploadTime]);

        RelativeLayout sortLayoutView = (RelativeLayout) view.findViewById(R.id.sort_layout);
        sortLayoutView.setOnClickListener(this);

        mSortView = (TextView) view.findViewById(R.id.sort);

        mSortArray = getResources().getTextArray(R.array.ranking_sort);
        mSortView.setText(mSortArray[mSelectedSort]);
    }

    /**
     * Only tag type 2, the type requested in initSpinner, is handled. The id and name arrays are
     * filled in the same order, so row i of the category dialog maps to mCategoryTagIdArray[i].
     */
    @Override
    public void update(int TagType) {
        if (TagType == 2) {
            ArrayList<TagListItem> list = TagListApi.getInstance().getDataList(TagType);
            int[] TagId = new int[list.size()];
            List<CharSequence> TagNamecharSequences = new ArrayList<CharSequence>();
            for (int i = 0; i < list.size(); i++) {
                TagId[i] = list.get(i).getTagId();
                TagNamecharSequences.add(
                        new String(list.get(i).getTagName()));
            }
            mCategoryTagIdArray = TagId;
            mCategoryArray = TagNamecharSequences.toArray(new CharSequence[TagNamecharSequences.size()]);

        }
    }

    private void initListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // GetVideoTask later changes this same list object and then calls notifyDataSetChanged on
        // the adapter.
        mVideoListAdapter = new VideoListAdapter(getActivity(), R.layout.list_item_ranking_video, mVideoListItem);

        listView.setAdapter(mVideoListAdapter);

        // The first load starts as soon as the list exists, with every filter at 0.
        getVideoList();
    }

    private void getVideoList() {
        String memberId = MemberPrefUtils.getMID(getActivity());
        CommonUtils.printLog(TAG, "memberId= " + memberId + ", category= " + mSelectedCategory + ", UploadTime= "
                + mSelectedUploadTime + ", sort= " + mSelectedSort);
        // Sends no page number, so the reply replaces the whole list and sets the next page back
        // to 2.
        mGetVideoTask = new GetVideoTask(memberId, mSelectedCategory, mSelectedUploadTime, mSelectedSort);
        mGetVideoTask.execute((Void)null);
    }

    private void getVideoListPageNumber() {
        String memberId = MemberPrefUtils.getMID(getActivity());
        // A page load starts only when no task is in flight, so repeated pulls while a load runs
        // do not request the same page again.
        if (mGetVideoTask == null) {
            mGetVideoTask = new GetVideoTask(memberId, mSelectedCategory, mSelectedUploadTime, mSelectedSort,
                    mPageNumberRanking);
            mGetVideoTask.execute((Void)null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sort_layout:
            createSortChoiceDialog();
            break;

        case R.id.category_layout:
            createCategoryChoiceDialog();
            break;

        case R.id.upload_time_layout:
            createUploadTimeChoiceDialog();
            break;
        }
    }

    private void createCategoryChoiceDialog() {
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.category_prompt));

            // The checked row comes from mSelectedCategoryRow, because mSelectedCategory holds a
            // tag id rather than a row.
            builder.setSingleChoiceItems(mCategoryArray, mSelectedCategoryRow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen row maps to its tag id, e.g. row 3 sends mCategoryTagIdArray[3]
                    // as "classify".
                    mSelectedCategory = mCategoryTagIdArray[which];
                    mCategoryView.setText(mCategoryArray[which]);

                    getVideoList();
                    mSelectedCategoryRow = which;
                    dialog.dismiss();
                }
            });

            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    private void createUploadTimeChoiceDialog() {
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.upload_time_prompt));

            builder.setSingleChoiceItems(mUploadTimeArray, mSelectedUploadTime, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The row index itself is the value sent as "datetime"; row 0 sends none.
                    mSelectedUploadTime = which;
                    mUploadTimeView.setText(mUploadTimeArray[which]);

                    getVideoList();

                    dialog.dismiss();
                }
            });

            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    private void createSortChoiceDialog() {
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.sort_prompt));

            builder.setSingleChoiceItems(mSortArray, mSelectedSort, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The row index itself is the value sent as "sort"; row 0 sends none.
                    mSelectedSort = which;
                    mSortView.setText(mSortArray[which]);

                    getVideoList();

                    dialog.dismiss();
                }
            });

            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int videoId = mVideoListItem.get(position).getId();
        String youtubeVideoId = mVideoListItem.get(position).getVideoId();
        String videoType = mVideoListItem.get(position).getVideoType();
        // The intent from getVideoDetailIntent is started from the parent fragment with request
        // code 200, so the result goes to the parent's onActivityResult.
        getParentFragment().startActivityForResult(getVideoDetailIntent(videoId, youtubeVideoId, videoType),
                200);
    }

    /**
     * Public entry point that reloads from the first page with the current filters.
     */
    public void updateFragmentContent() {
        getVideoList();
    }

    /**
     * Snapshots the member id and filters at creation, so a filter picked while a request runs
     * does not change that request.
     */
    public class GetVideoTask extends AsyncTask<Void, Void, JSONObject> {

        int mPageNumber = 1;
        String mMemberId;
        int mSelectedCategory, mSelectedUploadTime, mSelectedSort;
        boolean refreshBySwipe = false;

        public GetVideoTask(String id, int selectedCategory, int selectedUploadTime, int selectedSort) {
            mMemberId = id;
            mSelectedCategory = selectedCategory;
            mSelectedUploadTime = selectedUploadTime;
            mSelectedSort = selectedSort;
            refreshBySwipe = false;
        }

        /**
         * Used only for bottom pulls; refreshBySwipe makes the page number get sent and the reply
         * get appended.
         */
        public GetVideoTask(String id, int selectedCategory, int selectedUploadTime, int selectedSort, int pageNumber) {
            mMemberId = id;
            mSelectedCategory = selectedCategory;
            mSelectedUploadTime = selectedUploadTime;
            mSelectedSort = selectedSort;
            mPageNumber = pageNumber;
            refreshBySwipe = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", mMemberId);
            // filterParameter drops zero values, so the unfiltered defaults add no keys.
            filterParameter(pairs, "classify", mSelectedCategory);
            filterParameter(pairs, "datetime", mSelectedUploadTime);
            filterParameter(pairs, "sort", mSelectedSort);

            if (refreshBySwipe) {
                filterParameter(pairs, "page", mPageNumber);
            }

            CommonUtils.printLog(TAG, " mPageNumber on asynctask is : " + mPageNumber);

            // Runs on the background thread; the parsed reply, or null, goes to onPostExecute on
            // the main thread.
            JSONObject json = SQLUtils.makeHttpRequest(
                    SQLUtils.URL_GET_LEADER_BOARD_VIDEO_LIST, "POST", pairs);

            if (json != null) {
                CommonUtils.printLog(TAG, "RankingFragment= " + json.toString());
            } else {
                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first so getVideoListPageNumber may start the next page load.
            mGetVideoTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");

                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");
                        // A page reply is appended and moves the counter on; a full reply replaces
                        // the list and resets it. A "fail" status or a missing "data" array
                        // changes neither, so the next bottom pull asks for the same page.
                        if (refreshBySwipe) {
                            mPageNumberRanking++;
                        } else {
                            mVideoListItem.clear();
                            mPageNumberRanking = 2;
                        }
                        // Extract data.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);
                            // The rank is the row's place on its page plus five for each earlier
                            // page: page 1 row 0 gives 1, page 3 row 1 gives 2 + 10 = 12.
                            mVideoListItem.add(new VideoListItem(
                                    jsonData.getInt("v_id"),
                                    i + 1 + ((mPageNumber - 1) * 5),
                                    jsonData.getString("v_url"),
                                    jsonData.getString("video_videoid"),
                                    jsonData.getString("v_subject"),
                                    jsonData.getInt("v_views"),
                                    jsonData.getString("v_playingtime"),
                                    jsonData.getString("video_type"),
                                    jsonData.getString("video_photo"),
                                    jsonData.getString("view_status")));
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also after a row that cannot be read, as the rows before it are in the list.
                mVideoListAdapter.notifyDataSetChanged();
            }

            // Stops the spinner whatever the reply was, a null reply included.
            mSwipyRefreshLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            mGetVideoTask = null;
        }

        /**
         * Adds the key only for a non-zero value; 0 means no filter, and page numbers here start
         * at 2, so they are always sent.
         */
        private void filterParameter(HashMap<String, String> pairs, String key, int value) {
            if (value != 0) {
                pairs.put(key, String.valueOf(value));
            }
        }
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {

        CommonUtils.printLog(TAG, "Refresh triggered at "
                + (direction == SwipyRefreshLayoutDirection.TOP ? "top" : "bottom"));

        // Only a pull from the bottom loads data, after a 500 ms delay; a pull from the top starts
        // no request here and stops its spinner, which would otherwise block the next bottom pull.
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
                            // If a load is already running, nothing starts here; that load's
                            // onPostExecute then stops the spinner.
                            getVideoListPageNumber();
                        } else {
                            mSwipyRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }, 500);
    }
}
