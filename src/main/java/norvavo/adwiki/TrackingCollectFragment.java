/*
 * Shows another member's profile header and the folders that member has collected, lets the
 * current user track or untrack that member, and opens a folder's video list when a row is tapped.
 * The constructor stores the flag, the tracked member and the user's own id in the arguments, and
 * onCreate rebuilds them from there when the system recreates the fragment. onCreateView binds the
 * header and starts one task that loads the tracked member's folders into a list it shares with
 * the adapter. A second task posts the opposite track status and, on success only, updates the
 * item, the arguments and the buttons. Each task field is non-null only while its task runs, which
 * blocks a second start.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.CollectListItem;
import norvavo.adwiki.widget.TrackingListItem;

/**
 * The same instance handles row taps on the folder list and taps on both track buttons.
 */
public class TrackingCollectFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Keys for the argument bundle: the constructor writes them and onCreate reads them back; the
     * track status key is rewritten after each successful toggle.
     */
    private static final String ARG_FLAG = "flag";
    private static final String ARG_SELF_MEMBER_ID = "self_member_id";
    private static final String ARG_TRACK_MEMBER_ID = "track_member_id";
    private static final String ARG_NAME = "name";
    private static final String ARG_TRACKS = "tracks";
    private static final String ARG_PHOTO = "photo";
    private static final String ARG_TRACK_STATUS = "track_status";

    /** Member Variable */
    private ArrayList<CollectListItem> mCollectListItem = new ArrayList<CollectListItem>();
    /**
     * Created in initListView over mCollectListItem itself, so changing that list and calling
     * notifyDataSetChanged is enough to redraw.
     */
    private TrackingCollectListAdapter mTrackingCollectListAdapter;
    /**
     * Null when no load is running; getCollectList starts a task only while this is null.
     */
    private GetCollectListTask mGetCollectListTask = null;
    /**
     * Null when no toggle is running; it is cleared in onPostExecute or onCancelled.
     */
    private ToogleSubscribeTask mToogleSubscribeTask = null;
    /**
     * The tracked member's id is kept as a decimal string, because it goes straight into request
     * pairs; the own id is stored as given.
     */
    private String mTrackMemberId, mSelfMemberId;
    private int mFlag;

    /** View Variable */
    private ImageView mUserIcon;
    private TextView mUserName;
    private TextView mTrackingNumber;
    /**
     * Source of the header values and of the current track status that the toggle task reads.
     */
    private TrackingListItem mTrackingListItem;
    private Button mTrackButton;
    private TextView mTrackedButton;

    public TrackingCollectFragment() {
        // Required empty public constructor: a recreated fragment reads its member from the
        // arguments in onCreate.
    }

    /**
     * The member id is sent to the server as a decimal string, e.g. 42 becomes "42". The values
     * shown also go into the arguments, so the system can recreate the fragment.
     */
    public TrackingCollectFragment(int flag, TrackingListItem _trackingListItem, String selfMemberId){
        mFlag = flag;
        mTrackingListItem = _trackingListItem;
        mTrackMemberId = Integer.toString(_trackingListItem.getMc_memberid());
        mSelfMemberId = selfMemberId;
        Bundle args = new Bundle();
        args.putInt(ARG_FLAG, flag);
        args.putString(ARG_SELF_MEMBER_ID, selfMemberId);
        args.putInt(ARG_TRACK_MEMBER_ID, _trackingListItem.getMc_memberid());
        args.putString(ARG_NAME, _trackingListItem.getM_name());
        args.putInt(ARG_TRACKS, _trackingListItem.getM_tracks());
        args.putString(ARG_PHOTO, _trackingListItem.getM_photo());
        args.putInt(ARG_TRACK_STATUS, _trackingListItem.getTrackStatus());
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A recreated fragment went through the empty constructor, so the item is still null here,
        // while one built with the other constructor already has it.
        if (mTrackingListItem == null) {
            // Recreated by the system: the member comes back from the arguments.
            Bundle args = getArguments();
            mFlag = args.getInt(ARG_FLAG);
            mSelfMemberId = args.getString(ARG_SELF_MEMBER_ID);
            // Two fields of the item are not kept in the arguments and come back as 0 and null.
            mTrackingListItem = new TrackingListItem(args.getInt(ARG_TRACK_MEMBER_ID), args.getString(ARG_NAME),
                    args.getInt(ARG_TRACKS), args.getString(ARG_PHOTO), 0, null, args.getInt(ARG_TRACK_STATUS));
            mTrackMemberId = Integer.toString(mTrackingListItem.getMc_memberid());
        }
        // Fragment Has Option Menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // cancel(true) makes the task finish in onCancelled instead of onPostExecute, which hides
        // the progress and clears the field so a new tap can start again.
        if(mToogleSubscribeTask!=null){
            mToogleSubscribeTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same cancel path as in onResume, so a toggle is not finished while the fragment is
        // paused.
        if(mToogleSubscribeTask!=null){
            mToogleSubscribeTask.cancel(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu before the normal inflate runs, so this screen
        // shows no menu items of its own or from the host.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_collect_track, container, false);

        // Initialize Table Header
        setSelfDeclareView(view);

        // Initialize List View
        initListView(view);

        return view;
    }

    /*
    * ****************************
    * Self Declare Methods
    * ****************************
    * */

    public void setSelfDeclareView(View view){

        mUserIcon = (ImageView)view.findViewById(R.id.user_icon_image_collect);
        mUserName = (TextView)view.findViewById(R.id.user_name_text_collect);
        mTrackingNumber = (TextView)view.findViewById(R.id.fans_number_text_collect);
        mTrackButton = (Button)view.findViewById(R.id.track_button);
        mTrackedButton = (TextView)view.findViewById(R.id.tracked_button);

        CommonUtils.setProfileImageResource(getActivity(), mTrackingListItem.getM_photo(), mUserIcon);

        mUserName.setText(mTrackingListItem.getM_name());
        // The track count is shown as plain decimal text, for example 7 becomes "7".
        mTrackingNumber.setText(Integer.toString(mTrackingListItem.getM_tracks()));


        mTrackButton.setOnClickListener(this);
        mTrackedButton.setOnClickListener(this);

        // The button state comes from the same item the toggle task later reads, so the screen and
        // the next request agree.
        updateTrackButton(mTrackingListItem.getTrackStatus());
    }

    /**
     * Both buttons go the same way: which request is sent depends on the item's status, not on the
     * button tapped.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.track_button:
            case R.id.tracked_button:
                // While a toggle is running, further taps are ignored.
                if(mToogleSubscribeTask==null) {
                    mToogleSubscribeTask = new ToogleSubscribeTask(getActivity());
                    mToogleSubscribeTask.execute();
                }
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Hide Tab Layout
        super.setTabLayoutViewGONE();

        // The title is the member's name plus a fixed suffix; under MainActivity it is posted on
        // the EventBus, under SearchResultActivity it is set on the toolbar directly, and any
        // other host gets no title.
        if(getActivity() instanceof MainActivity){
            EventBus.getDefault().post(new ActionBarEvent(mTrackingListItem.getM_name()+"的收藏", false, false));
        } else if (getActivity() instanceof SearchResultActivity){
            ((SearchResultActivity)getActivity()).getToolbar().setTitle(mTrackingListItem.getM_name()+"的收藏");
        }

        // Only a flag of exactly 16 or 32 sends a screen name; any other value, including one with
        // more bits set, sends none.
        if(mFlag == 16){
            CommonUtils.sendTrackScreenNameToGA("追蹤清單>追蹤者列表");
        } else if(mFlag == 32){
            CommonUtils.sendTrackScreenNameToGA("追蹤牆>清單");
        }

    }

    /**
     * INVISIBLE keeps the hidden button's space, so the header does not shift, and an invisible
     * view gets no taps. Any status other than 0 or 1 leaves both buttons as they were.
     */
    private void updateTrackButton(int trackStatus){
        if(trackStatus == 0){
            mTrackButton.setVisibility(View.VISIBLE);
            mTrackedButton.setVisibility(View.INVISIBLE);
        } else if(trackStatus == 1){
            mTrackButton.setVisibility(View.INVISIBLE);
            mTrackedButton.setVisibility(View.VISIBLE);
        }
    }


    /*
    * ****************************
    * AsyncTask Methods
    * ****************************
    * */

    public class ToogleSubscribeTask extends AsyncTask<Object, Void, JSONObject> {

        Context context;
        /**
         * Written on the background thread, read in onPostExecute after the server answers; it
         * stays 0 if the status matched neither case.
         */
        int nextTrackStatus;

        public ToogleSubscribeTask(Context _context){
            context = _context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            // Own id as memberId and tracked id as trackmemberId, as strings.
            HashMap<String, String> pairs = new HashMap<>();

            pairs.put("memberId", mSelfMemberId);
            pairs.put("trackmemberId", mTrackMemberId);

            // The request asks for the opposite of the current status: 0 sends "1" and expects 1,
            // 1 sends "0" and expects 0. For any other status no status pair is sent.
            if(mTrackingListItem.getTrackStatus() == 0) {
                nextTrackStatus = 1;
                pairs.put("status", "1");
            } else if(mTrackingListItem.getTrackStatus() == 1){
                nextTrackStatus = 0;
                pairs.put("status", "0");
            }

            // The reply is handed to onPostExecute on the main thread, which checks it for null
            // before reading it.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_TOOGLE_SUBSCRIBE, "POST", pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {

            // Cleared before parsing, so a later tap can start a new toggle even if parsing
            // throws.
            mToogleSubscribeTask = null;
            // Hidden whatever the reply, also a null one or bad JSON.
            showProgress(false);

            // With a null reply nothing else happens; the status and buttons stay as they were.
            if(jobj!=null)
                try {

                    // A missing status key throws JSONException, caught below. A status other than
                    // success or fail is ignored.
                    String result = jobj.getString("status");

                    if(TextUtils.equals(result, "success")){

                        String message = jobj.getString("status");

                        // The status changes only after the server reports success. The item is
                        // the same object passed to the constructor, so anyone holding it sees the
                        // new value; the arguments keep it for a recreated fragment.
                        mTrackingListItem.setTrackStatus(nextTrackStatus);
                        // The arguments set in the constructor or kept by the system are updated
                        // in place, so a recreated fragment starts with the new status.
                        getArguments().putInt(ARG_TRACK_STATUS, nextTrackStatus);
                        // Update track buttons
                        updateTrackButton(nextTrackStatus);

                        // Alert Dialog notify user the track status changed
                        showAlertDialog(message, null, getString(R.string.action_ok), null);

                    } else if(TextUtils.equals(result, "fail")) {

                        // The server's message is shown with a fixed button label; the track
                        // status is left unchanged.
                        String message = jobj.getString("message");

                        // Alert error dialog
                        showAlertDialog(message, null, "確定", null);

                    }

                } catch (JSONException e) {

                    // Only logged: no dialog, and the status and buttons keep their old state.
                    e.printStackTrace();

                } catch (Exception e) {

                    // Any other exception, for example one raised while showing the dialog, is
                    // also only logged.
                    e.printStackTrace();

                }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the progress is hidden and the field
            // cleared here.
            showProgress(false);
            mToogleSubscribeTask = null;
        }

    }

    /*
    * ****************************
    * List View Methods
    * ****************************
    * */

    private void initListView(View view){

        ListView listView = (ListView)view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // The adapter gets the fragment's own list object, not a copy, so later clears and adds
        // are visible to it.
        mTrackingCollectListAdapter = new TrackingCollectListAdapter(getActivity(), mCollectListItem);
        listView.setAdapter(mTrackingCollectListAdapter);

        // Loading starts as soon as the view is built, so it runs again each time onCreateView
        // runs.
        getCollectList();
    }

    private void getCollectList(){

        HashMap<String, String> pairs = new HashMap<>();

        // Folders are requested for the tracked member, not for the current user.
        pairs.put("memberId", mTrackMemberId);

        // While a load is running, a second call does nothing.
        if(mGetCollectListTask==null){

            // execute gets a single null argument, cast to Void so the varargs call is not
            // ambiguous.
            mGetCollectListTask = new GetCollectListTask(getActivity(), SQLUtils.URL_GET_COLLOCT, pairs);
            mGetCollectListTask.execute((Void) null);
        }

    }

    public class GetCollectListTask extends AsyncTaskBase {
        public GetCollectListTask(Context _context, String _URL, HashMap<String, String> _pair){
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {

            // Cleared first, so a later getCollectList can start a new load even if parsing fails.
            mGetCollectListTask = null;

            if(jobj!=null)
                try {

                    String status = jobj.getString("status");

                    if(TextUtils.equals(status, "success")){

                        // The data array is read before clearing, so a reply without it keeps the
                        // old rows.
                        JSONArray jArray = jobj.getJSONArray("data");
                        // Clearing makes a reload replace the rows instead of appending to them.
                        mCollectListItem.clear();
                        for(int i=0;i<jArray.length();i++) {

                            JSONObject jsonData = jArray.getJSONObject(i);

                            // A missing or wrongly typed field throws JSONException and ends the
                            // loop; rows added before that stay in the list.
                            CollectListItem clItem = new CollectListItem(
                                    jsonData.getInt("mf_id"),
                                    jsonData.getString("mf_name"),
                                    jsonData.getInt("mf_status"),
                                    jsonData.getInt("videoNum"),
                                    jsonData.getString("videoPicture"),
                                    jsonData.getString("shareURL")
                            );

                            mCollectListItem.add(clItem);
                        }

                        // Runs only after the whole array is read; on an error the catch below
                        // does the redraw instead.
                        mTrackingCollectListAdapter.notifyDataSetChanged();


                    } else if(TextUtils.equals(status, "fail")) {
                        jobj.getString("message");
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    // Redraws so a partly filled list, for example 3 of 5 rows, is still shown.
                    mTrackingCollectListAdapter.notifyDataSetChanged();

                }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load skips onPostExecute, so the field is cleared here for the next
            // getCollectList.
            mGetCollectListTask = null;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it reads the list it was given on every
     * call.
     */
    public static class TrackingCollectListAdapter extends BaseAdapter {

        private ArrayList<CollectListItem> mCollectListItem;
        private Context mContext;
        private final LayoutInflater mInflater;

        public TrackingCollectListAdapter(Context context, ArrayList<CollectListItem> CollectListItem){

            mContext = context;
            mCollectListItem = CollectListItem;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount(){
            return mCollectListItem.size();
        }

        @Override
        public CollectListItem getItem(int position){
            return mCollectListItem.get(position);
        }

        @Override
        public long getItemId(int position){
            // Every row reports id 0; onItemClick looks up rows by position, not by this id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            // A recycled row already has its ViewHolder in the tag, so the lookups by id happen
            // only once per inflated row.
            View view = convertView;
            ViewHolder viewHolder;
            final CollectListItem current = mCollectListItem.get(position);

            if(view==null){

                viewHolder = new ViewHolder();

                view = mInflater.inflate(R.layout.list_item_tracking_collect, parent, false);

                viewHolder.folder_name_text = (TextView)view.findViewById(R.id.folder_name_text);
                viewHolder.video_number_collect_text = (TextView)view.findViewById(R.id.video_number_collect_text);
                viewHolder.thumbnailView = (ImageView)view.findViewById(R.id.thumbnail);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            viewHolder.folder_name_text.setText(current.getFolderName());
            // The count is shown as decimal text followed by a fixed label, for example 3 gives
            // "3" then the label.
            String videoNumDisplay = Integer.toString(current.getVideoNum()) + " 部影片";
            viewHolder.video_number_collect_text.setText(videoNumDisplay);

            // Every row sets its image, since a recycled row would otherwise keep the previous
            // folder's thumbnail.
            CommonUtils.setThumbnailImageResource(mContext, current.getVideoPicture(), viewHolder.thumbnailView);

            return view;
        }

        /**
         * Holds a row's child views so scrolling does not repeat findViewById.
         */
        private static class ViewHolder {
            public TextView folder_name_text;
            public TextView video_number_collect_text;
            public ImageView thumbnailView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes the same list the adapter shows, so the tapped row and the folder
        // always match.
        CollectListItem current = mCollectListItem.get(position);
        int folderId = current.getFolderId();
        String folderName = current.getFolderName();
        int videoNum = current.getVideoNum();
        String folderShareUrl = current.getShareUrl();

        // mFlag|2 sets the 2 bit and keeps the others, for example 16 gives 18 and 32 gives 34.
        // Hosts other than these two activities open nothing.
        if(getActivity() instanceof MainActivity) {

            ((MainActivity) getActivity()).setContentFragment(
                    CollectVideoListFragment.newInstance(
                            (mFlag|2),
                            Integer.toString(folderId),
                            folderName,
                            -1,
                            videoNum,
                            folderShareUrl
                    ),
                    true
            );
        } else if(getActivity() instanceof SearchResultActivity){
            ((SearchResultActivity) getActivity()).setContentFragment(
                    CollectVideoListFragment.newInstance(
                            mFlag | 2,
                            Integer.toString(folderId),
                            folderName,
                            -1,
                            videoNum,
                            folderShareUrl
                    ),
                    true
            );
        }
    }

}
