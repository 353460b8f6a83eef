/*
 * Shows a list of videos loaded from two HTTP requests run in sequence. When the activity is
 * created, a background task fetches the top videos, replaces the shared list with them, and only
 * on success starts a second task that fetches the member's own videos and appends them. Both
 * tasks write into the same ArrayList the adapter holds by reference, so each notifyDataSetChanged
 * call redraws the ListView from it. Tapping a row asks the parent fragment to open a detail
 * screen with request code 200.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.VideoListItem;

public class DiscoveryFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String ARG_MEMBER_ID = "member_id";

    /**
     * Created once in the constructor and handed to the adapter by reference. It is changed only
     * in onPostExecute, which runs on the main thread.
     */
    private ArrayList<VideoListItem> mVideoListItem;
    private DiscoveryListAdapter mDiscoveryListAdapter;

    /**
     * Both task fields are set to null when their task finishes or is cancelled.
     */
    private GetTopVideoTask mGetTopVideoTask = null;
    private GetCustomVideoTask mGetCustomVideoTask = null;

    /**
     * Read from preferences just before the top-video request, then copied into GetCustomVideoTask
     * when that task is built.
     */
    private String mMemberId;


    public DiscoveryFragment() {
        mVideoListItem = new ArrayList<VideoListItem>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        initListView(view);

        return view;
    }

    private void initListView(View view){
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // The adapter stores this exact list rather than a copy, so list positions and adapter
        // positions always match.
        mDiscoveryListAdapter = new DiscoveryListAdapter(getActivity(), mVideoListItem);
        listView.setAdapter(mDiscoveryListAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the chain of requests. The custom list is requested only later, from the top
        // task's success branch.
        getTopVideoList();
    }

    private void getTopVideoList() {
        mMemberId = MemberPrefUtils.getMID(getActivity());

        mGetTopVideoTask = new GetTopVideoTask();
        mGetTopVideoTask.execute((Void) null);
    }

    private void getCustomVideoList() {
        mGetCustomVideoTask = new GetCustomVideoTask(mMemberId);
        mGetCustomVideoTask.execute((Void) null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Indexes the shared list directly, because the adapter shows this same list. The id
        // argument is not used, since getItemId returns 0 for every row.
        int videoId = mVideoListItem.get(position).getId();
        String youtubeVideoId = mVideoListItem.get(position).getVideoId();
        String videoType = mVideoListItem.get(position).getVideoType();

        // Launched through the parent fragment, so the result with request code 200 is delivered
        // to the parent's onActivityResult.
        getParentFragment().startActivityForResult(
                getVideoDetailIntent(videoId, youtubeVideoId, videoType),
                200);
    }

    public class GetCustomVideoTask extends AsyncTask<Void, Void, JSONObject> {
        String mMemberId;

        public GetCustomVideoTask(String id){
            mMemberId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HashMap<String, String> map = new HashMap<String, String>();
            // The member id is the only parameter sent with this POST.
            map.put("memberId", mMemberId);

            return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_CUSTOM_VIDEO, "POST", map);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            mGetCustomVideoTask = null;

            // With no response, the list is left as it is and the adapter is not notified.
            if(jobj == null) return;

            try {
                // A missing status field throws a JSONException, which skips both branches but
                // still reaches the notify call below.
                String result = jobj.getString("status");

                if (TextUtils.equals(result, "success")) {
                    // append the member's videos after the top videos
                    JSONArray jArray = jobj.getJSONArray("data");

                    // Items are appended after whatever the top task put in the list. For example,
                    // 10 top videos and 3 custom ones end up at positions 10 to 12.
                    for(int i = 0; i < jArray.length(); i++){
                        JSONObject jsonData = jArray.getJSONObject(i);
                        mVideoListItem.add(new VideoListItem(
                                jsonData.getInt("v_id"),
                                jsonData.getString("v_url"),
                                jsonData.getString("video_videoid"),
                                jsonData.getString("v_subject"),
                                jsonData.getString("video_photo"),
                                jsonData.getString("video_type")));
                    }

                } else if ( TextUtils.equals(result, "fail") &&
                        TextUtils.equals(mMemberId, "0") ) {
                    // A "fail" status is logged only when the member id is "0". A failure for any
                    // other member is silently ignored.
                    String message = jobj.getString("message");
                    Log.i(TAG, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on any status and after a JSONException too; items already appended before the
            // exception stay in the list until the next refresh.
            mDiscoveryListAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onCancelled() {
            // A cancelled task leaves the list and adapter untouched.
            mGetCustomVideoTask = null;
        }
    }

    public class GetTopVideoTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HashMap<String, String> map = new HashMap<String, String>();

            return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_TOP_VIDEO, "GET", map);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            mGetTopVideoTask = null;

            // A null response keeps the previous list, and the custom request is never started.
            if(jobj == null) return;

            try {
                String result = jobj.getString("status");

                if (TextUtils.equals(result, "success")) {
                    JSONArray jArray = jobj.getJSONArray("data");
                    // The clear runs only after the data array was read successfully, so a
                    // response without "data" keeps the old items. An exception while parsing a
                    // later element still leaves the list partly rebuilt.
                    mVideoListItem.clear();

                    for(int i = 0; i < jArray.length(); i++){
                        JSONObject jsonData = jArray.getJSONObject(i);
                        mVideoListItem.add(new VideoListItem(
                                jsonData.getInt("v_id"),
                                jsonData.getString("v_url"),
                                jsonData.getString("video_videoid"),
                                jsonData.getString("v_subject"),
                                jsonData.getString("video_photo"),
                                jsonData.getString("video_type")));
                    }

                    // the custom list is loaded next and appends to the top videos
                    getCustomVideoList();
                } else if ( TextUtils.equals(result, "fail") ) {
                    // On failure only the message is logged, and the custom list is not requested.
                    String message = jobj.getString("message");
                    Log.i(TAG, message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Now, as the list is shown while the custom list is still loading.
            mDiscoveryListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            // Cancelling stops the chain here, since getCustomVideoList is called only from
            // onPostExecute.
            mGetTopVideoTask = null;
        }
    }

    /**
     * Static, so it keeps no reference to the fragment. It only reads the list passed to its
     * constructor.
     */
    public static class DiscoveryListAdapter extends BaseAdapter {

        /**
         * This initial list is always replaced by the constructor's argument.
         */
        private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();
        private final LayoutInflater mInflater;
        private Context mContext;

        public DiscoveryListAdapter(Context context, ArrayList<VideoListItem> VideoListItem) {
            mContext = context;
            mVideoListItem = VideoListItem;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mVideoListItem.size();
        }

        @Override
        public VideoListItem getItem(int position) {
            return mVideoListItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers cannot tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            VideoListItem current = mVideoListItem.get(position);

            // A new row is inflated and its views looked up only when there is no recycled view. A
            // recycled view carries its holder in its tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_discovery, parent, false);
                holder = new ViewHolder();
                holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
                holder.titleView = (TextView) view.findViewById(R.id.video_title);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both the image and the title are set on every bind, because a recycled row still
            // shows the data of the row it last displayed.
            CommonUtils.setThumbnailImageResource(mContext, current.getVideoPhoto(), holder.thumbnailView);
            holder.titleView.setText(current.getTitle());

            return view;
        }

        /**
         * Caches the two child views of a row so that findViewById runs once per inflated view
         * rather than once per bind.
         */
        public static class ViewHolder {
            public ImageView thumbnailView;
            public TextView titleView;
        }
    }
}
