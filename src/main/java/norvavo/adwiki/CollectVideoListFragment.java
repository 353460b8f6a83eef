/*
 * Shows the videos of one collect folder and lets the user manage it. The launch arguments read in
 * onCreate decide the menu, the analytics screen name and the tracking switch. Creating the view
 * fills the count line, wires the switch and builds the list, which starts GetVideoTask to fill
 * mVideoListItem from the server. Deleting one video runs RemoveCollectVideoTask, which on success
 * reloads the list and lowers mVideoNum. Deleting the whole folder runs RemoveCollectListTask,
 * whose success dialog leaves the screen. The switch sends nothing itself; it posts an
 * AsyncTaskEvent on the default EventBus for its subscribers.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.AsyncTaskEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.VideoListAdapter;
import norvavo.adwiki.widget.VideoListItem;

/**
 * my collect's all videos fragment
 */
public class CollectVideoListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * the fragment initialization parameters
     */
    private static final String ARG_FLAG = "flag";
    private static final String ARG_FOLDER_ID = "folder_id";
    private static final String ARG_FOLDER_NAME = "folder_name";
    private static final String ARG_FOLDER_STATUS = "folder_status";
    private static final String ARG_VIDEO_NUMBER = "video_number";
    private static final String ARG_FOLDER_SHARE_URL = "folder_share_url";

    private EventBus mEventBus;

    /**
     * Handed to VideoListAdapter when the list is built. GetVideoTask clears and refills this same
     * object before calling notifyDataSetChanged. The delete listener and onItemClick both look up
     * rows in it by list position, so positions here must match the rows on screen.
     */
    private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();
    private VideoListAdapter mVideoListAdapter;
    private GetVideoTask mGetVideoTask = null;
    private RemoveCollectListTask mRemoveCollectListTask = null;
    private String mFolderName;
    private String mFolderId;
    private String mFolderShareUrl;
    /**
     * Launch mode. 1 enables the delete and share menu and the collect screen name. 18 and 34 only
     * pick other analytics screen names. The value is also passed on to VideoListAdapter.
     */
    private int mFlag = 0;
    /**
     * -1 hides the tracking switch, 0 shows it off, 1 shows it on; any other value leaves it
     * visible in its layout default. Each flip of the switch posts one request and leaves
     * mFolderStatus at its launch value, so the field does not track later toggles.
     */
    private int mFolderStatus = 0;
    /**
     * Count shown in mVideoNumView. It starts from the launch argument and is only lowered, by one
     * per successful single-video removal. It is never recounted from the reloaded list.
     */
    private int mVideoNum = 0;
    private TextView mVideoNumView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CollectVideoListFragment.
     */
    public static CollectVideoListFragment newInstance(int flag, String folderId,
                                                       String folderName, int folderStatus, int videoNum,
                                                       String folderShareUrl) {
        // The six values go into the arguments bundle, not into fields. When the system recreates
        // the fragment it calls the empty constructor, and onCreate reads them back from the
        // bundle.
        CollectVideoListFragment fragment = new CollectVideoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FLAG, flag);
        args.putString(ARG_FOLDER_ID, folderId);
        args.putString(ARG_FOLDER_NAME, folderName);
        args.putInt(ARG_FOLDER_STATUS, folderStatus);
        args.putInt(ARG_VIDEO_NUMBER, videoNum);
        args.putString(ARG_FOLDER_SHARE_URL, folderShareUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public CollectVideoListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: flag 0 (no menu), status 0, count 0
        // and a null folder id. With a null id, getVideoList loads nothing.
        if (getArguments() != null) {
            mFlag = getArguments().getInt(ARG_FLAG);
            mFolderId = getArguments().getString(ARG_FOLDER_ID);
            mFolderName = getArguments().getString(ARG_FOLDER_NAME);
            mFolderStatus = getArguments().getInt(ARG_FOLDER_STATUS);
            mVideoNum = getArguments().getInt(ARG_VIDEO_NUMBER);
            mFolderShareUrl = getArguments().getString(ARG_FOLDER_SHARE_URL);
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // event bus
        mEventBus = EventBus.getDefault();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Do something that differs the Activity's menu here
        menu.clear();
        // The menu was cleared just above, which drops the activity's items. Only flag 1 gets the
        // delete and share actions; any other flag leaves this fragment with no items of its own.
        if (mFlag == 1) {
            inflater.inflate(R.menu.menu_collect_video_list, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Delete removes the whole folder, not a single video. Share hands the folder's share URL
        // to CommonUtils.shareTextTo. Both branches still fall through to the superclass call.
        if (id == R.id.action_delete) {
            doRemoveCollectListTask();
        } else if (id == R.id.action_share) {
            // 分享
            CommonUtils.shareTextTo(getActivity(), mFolderShareUrl);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_collect_video_list, container, false);
        mVideoNumView = (TextView) view.findViewById(R.id.video_count_text);
        // Uses the count from the arguments, e.g. 12 gives "12部影片".
        mVideoNumView.setText(getFormatVideoNumberTitle(mVideoNum));

        initTrack(view);
        // initListView also starts the first load, so the request goes out as soon as the view
        // exists.
        initListView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setTabLayoutViewGONE();
        // 修改 Toolbar title
        if (this.getActivity() instanceof MainActivity) {
            // A MainActivity host gets the title through an ActionBarEvent. A SearchResultActivity
            // host gets it set straight on its toolbar. Any other host keeps its own title.
            EventBus.getDefault().post(new ActionBarEvent(mFolderName, false, false));
        } else if (this.getActivity() instanceof SearchResultActivity) {
            ((SearchResultActivity) this.getActivity()).getToolbar().setTitle(mFolderName);
        }

        // Flags other than 1, 18 and 34 send no screen name.
        if (this.mFlag == 1) {
            // GA
            CommonUtils.sendTrackScreenNameToGA("我的收藏>清單內頁");
        } else if (this.mFlag == 18) {
            // GA
            CommonUtils.sendTrackScreenNameToGA("追蹤清單>追蹤者列表>影片列表");
        } else if (this.mFlag == 34) {
            //   GA
            CommonUtils.sendTrackScreenNameToGA("追蹤牆>清單>清單影片");
        }
    }

    private void initTrack(View view) {
        SwitchCompat switchBtn = (SwitchCompat) view.findViewById(R.id.collect_folder_track);
        if (mFolderStatus == -1) {
            // 不能設定追蹤
            switchBtn.setVisibility(View.GONE);
        }
        // The checked state is set before the listener below is attached, so restoring the launch
        // status does not post a toggle request.
        if (mFolderStatus == 0) {
            switchBtn.setChecked(false);
        } else if (mFolderStatus == 1) {
            switchBtn.setChecked(true);
        }

        // Each user flip sends folderId with status "1" for on or "0" for off to
        // URL_TOGGLE_PUCLIC_COLLECT. Any reply is not handled in this fragment.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HashMap<String, String> pairs = new HashMap<String, String>();
                pairs.put("folderId", mFolderId);
                if (isChecked) {
                    pairs.put("status", "1");
                } else {
                    pairs.put("status", "0");
                }
                AsyncTaskEvent event = new AsyncTaskEvent(getActivity(),
                        SQLUtils.URL_TOGGLE_PUCLIC_COLLECT,
                        pairs);
                mEventBus.post(event);
            }
        });
    }

    private void initListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // Create the adapter to convert the array to views
        mVideoListAdapter = new VideoListAdapter(getActivity(), R.layout.list_item_advertisement_video, mVideoListItem,
                mFlag, mFolderId);
        // The adapter reports a row position, and the video's numeric id is read from
        // mVideoListItem at that position. It is sent as a string, e.g. id 57 becomes "57".
        mVideoListAdapter.setOnDeleteListener(new VideoListAdapter.OnDeleteListener() {
            @Override
            public void OnItemDelete(int position) {
                // remove video
                String videoId = String.valueOf(mVideoListItem.get(position).getId());
                doRemoveCollectVideoTask(videoId);
            }
        });
        // Attach the adapter to a ListView
        listView.setAdapter(mVideoListAdapter);

        // Loading starts only after the adapter is set, so the first notifyDataSetChanged reaches
        // a list that already shows this adapter.
        getVideoList();
    }

    /**
     * Builds the text from the field mVideoNum, e.g. 3 gives "3部影片". Both callers pass that same
     * field as the argument.
     */
    private String getFormatVideoNumberTitle(int videoNum) {
        String prefix_text = String.valueOf(this.mVideoNum);
        String suffix_text = "部影片";
        return prefix_text + suffix_text;
    }

    private void getVideoList() {
        // An empty or null folder id skips the request and leaves the current rows as they are.
        if (!TextUtils.isEmpty(mFolderId)) {
            mGetVideoTask = new GetVideoTask(mFolderId);
            mGetVideoTask.execute((Void) null);
        }
    }

    private void doRemoveCollectListTask() {
        // remove a collect-list
        mRemoveCollectListTask = new RemoveCollectListTask(mFolderId);
        // Runs with no parameters; the folder id travels in the task's own field.
        mRemoveCollectListTask.execute();
    }

    private void doRemoveCollectVideoTask(String videoId) {
        // remove a collect-video
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("folderId", mFolderId);
        pairs.put("videoId", videoId);
        // The reply is handled in RemoveCollectVideoTask.onPostExecute. The map carries both the
        // folder and the video id.
        new RemoveCollectVideoTask(getActivity(), SQLUtils.URL_REMOVE_COLLECT_VIDEO,
                pairs).execute((Void) null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // a list item click event
        int videoId = mVideoListItem.get(position).getId();
        // All three values come from the row at the clicked position. Request code 200 lets a
        // result handler tell this launch apart from others.
        String youtubeVideoId = mVideoListItem.get(position).getVideoId();
        String videoType = mVideoListItem.get(position).getVideoType();
        startActivityForResult(getVideoDetailIntent(videoId, youtubeVideoId, videoType), 200);

    }

    /***** AsyncTaskBase *****/
    public class RemoveCollectVideoTask extends AsyncTaskBase {

        public RemoveCollectVideoTask(Context _context, String _URL,
                                      HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    // On "success" the list is reloaded from the server and the count lowered by
                    // one, e.g. 4 becomes "3部影片". "fail", any other status and a null reply all
                    // leave both unchanged.
                    if (TextUtils.equals(result, "success")) {

                        getVideoList();
                        mVideoNum--;
                        mVideoNumView.setText(getFormatVideoNumberTitle(mVideoNum));

                    } else if (TextUtils.equals(result, "fail")) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /***** AsyncTask *****/
    public class RemoveCollectListTask extends AsyncTask<Void, Void, JSONObject> {
        String folderId;

        public RemoveCollectListTask(String _folderId) {
            folderId = _folderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showProgress comes from BaseFragment. onPostExecute and onCancelled are the two
            // paths that turn it off again.
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("folderId", folderId);
            // Runs off the main thread. A null reply reaches onPostExecute, which then only hides
            // the progress.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_DEL_COLLOCT_FOLDER, "POST", pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            showProgress(false);

            // A fragment left meanwhile (the screen turned) has no activity for the reply.
            if (jobj != null && isAdded()) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        String message = jobj.getString("status");
                        // The dialog title is the status value itself. This unqualified call
                        // resolves to the task's own showAlertDialog, whose OK button leaves the
                        // screen. The fail branch below deliberately calls the fragment's version
                        // instead.
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        // The fragment's dialog: the folder stays, and so does this screen.
                        CollectVideoListFragment.this.showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }

        /**
         * Builds a dialog with a title and a positive button. That button sends a back press to
         * the host, cast as MainActivity, so the deleted folder's screen is closed.
         */
        private void showAlertDialog(String title, String message, String positive, String negative) {
            new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(message).setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).onBackPressed();
                }
            }).show();
        }
    }

    public class GetVideoTask extends AsyncTask<Void, Void, JSONObject> {
        String folderId;

        public GetVideoTask(String _folderId) {
            folderId = _folderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("folderId", folderId);
            // Sends folderId as a POST form field and returns the parsed reply, or null, to
            // onPostExecute.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT_FOLDER_VIDEO, "POST", pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // The reference is cleared before any parsing, so it marks no load as running even
            // when the reply is null or malformed.
            mGetVideoTask = null;

            /*
        	 * data: 目前清單中的影片
        	 * v_subject:影片名稱
        	 * v_url:影片網址
        	 */
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");
                        // Clearing first makes a reload replace the rows instead of appending;
                        // each entry needs all seven keys, and a missing one throws JSONException
                        // and ends the loop; the catch below still notifies the adapter.
                        mVideoListItem.clear();
                        // JsonArray to ArrayList
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);
                            mVideoListItem.add(new VideoListItem(jsonData.getInt("v_id"),
                                    jsonData.getString("v_url"), jsonData.getString("video_videoid"), jsonData.getString("v_subject"),
                                    jsonData.getString("v_playingtime"), jsonData.getString("video_photo"), jsonData.getString("video_type")));
                        }

                        // notify adapter
                        mVideoListAdapter.notifyDataSetChanged();
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mVideoListAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the reference the same way completion does.
            mGetVideoTask = null;
        }
    }


}
