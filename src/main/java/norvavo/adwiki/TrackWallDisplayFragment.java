/*
 * Shows one sorted page of the track wall: members fetched for the logged-in member from the
 * social-list URL, each row with a video thumbnail, profile image, name, tracker count and video
 * count. The constructor maps a tab title id to a sort value and saves it in the arguments.
 * onCreate reads it back, and getMySubscribeList adds it to the request when it is nonzero. The
 * fragment and adapter share one ArrayList, which the task's onPostExecute clears, refills from
 * the JSON data array and announces with notifyDataSetChanged. updateFragmentContent re-reads the
 * member id and requests again, and tapping a row opens TrackingCollectFragment.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.TrackingListItem;
import norvavo.adwiki.utils.SQLUtils;

public class TrackWallDisplayFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Read in onCreate, but the constructor stores only the sort, and initListView sets mMemberId
     * from stored member data in any case.
     */
    private static final String ARG_MEMBER_ID = "member_id";
    private static final String ARG_SORT_METHOD = "sort_method";

    private ArrayList<TrackingListItem> mTrackingListItem = new ArrayList<TrackingListItem>();
    private TrackingListAdapter mTrackingListAdapter;
    private GetMySubscribeListTask mGetMySubscribeListTask = null;
    private String mMemberId;
    /**
     * 0, 1 or 2, as set by the constructor's switch; only nonzero values reach the request.
     */
    private int mSortMethod;

    public TrackWallDisplayFragment() {
        // Required empty public constructor: a recreated fragment reads its sort from the
        // arguments in onCreate.
    }

    /**
     * A title id outside these three cases leaves mSortMethod at its default of 0, the same as
     * update_time. The sort goes into the arguments, so the system can recreate the fragment.
     */
    public TrackWallDisplayFragment(int titleResId) {
        // maps the tab title to the sort value; 0 sends no sort parameter
        switch (titleResId){
            case R.string.update_time:
                mSortMethod = 0;
                break;
            case R.string.search_sort_item_3:
                mSortMethod = 1;
                break;
            case R.string.search_sort_item_4:
                mSortMethod = 2;
                break;
        }
        Bundle args = new Bundle();
        args.putInt(ARG_SORT_METHOD, mSortMethod);
        setArguments(args);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMemberId = getArguments().getString(ARG_MEMBER_ID);
            // Bundle.getInt yields 0 when the key is absent, which sends no sort parameter.
            mSortMethod = getArguments().getInt(ARG_SORT_METHOD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking_list, container, false);
        initListView(view);

        return view;
    }

    private void initListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.tracking_listview);
        listView.setOnItemClickListener(this);
        mTrackingListAdapter = new TrackingListAdapter(getActivity(), mTrackingListItem);
        listView.setAdapter(mTrackingListAdapter);

        // Replaces any id taken from the arguments with the stored member id before the first
        // request.
        mMemberId = MemberPrefUtils.getMID(getActivity());
        getMySubscribeList();
    }

    private void getMySubscribeList() {
        if (mGetMySubscribeListTask == null) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", mMemberId);
            // Example: the search_sort_item_4 tab has mSortMethod 2, so pairs gets sort set to
            // "2", while the update_time tab sends memberId alone.
            if (mSortMethod != 0) {
                pairs.put("sort", Integer.toString(mSortMethod));
            }
            String url = SQLUtils.URL_GET_SOCIAL_LIST;
            mGetMySubscribeListTask = new GetMySubscribeListTask(getActivity(), url, pairs);
            mGetMySubscribeListTask.execute((Void) null);
        }
    }

    public static class TrackingListAdapter extends BaseAdapter {

        private Context mContext;
        private final LayoutInflater mInflater;
        /**
         * The constructor swaps this for the fragment's own list, so refills done by the task show
         * up after notifyDataSetChanged.
         */
        private ArrayList<TrackingListItem> mTrackingListItem = new ArrayList<TrackingListItem>();

        public TrackingListAdapter(Context context, ArrayList<TrackingListItem> TrackingListItem) {
            mContext = context;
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
            // No stable ids; onItemClick looks the row up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            TrackingListItem currentListData = getItem(position);
            ViewHolder holder;

            // Child views are looked up only when a row is inflated; recycled rows take the holder
            // from their tag.
            if (rowView == null) {

                rowView = mInflater.inflate(R.layout.list_item_track_wall, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
                holder.userIcon = (ImageView) rowView.findViewById(R.id.user_icon_image);
                holder.userName = (TextView) rowView.findViewById(R.id.user_name_text);
                holder.fansNumber = (TextView) rowView.findViewById(R.id.fans_number_text);
                holder.videoNumber = (TextView) rowView.findViewById(R.id.video_number_text);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();

            }
            // All five views are rebound because a recycled row keeps the previous item's images
            // and text; with m_tracks 12 and videoNum 3 the row shows 12 and "3 部影片".
            CommonUtils.setThumbnailImageResource(mContext, currentListData.getVideoPicture(), holder.thumbnail);
            CommonUtils.setProfileImageResource(mContext, currentListData.getM_photo(), holder.userIcon);
            holder.userName.setText(currentListData.getM_name());
            holder.fansNumber.setText(Integer.toString(currentListData.getM_tracks()));
            holder.videoNumber.setText(Integer.toString(currentListData.getVideoNum()) + " 部影片");

            return rowView;
        }

        private static class ViewHolder {
            public ImageView thumbnail;
            public ImageView userIcon;
            public TextView userName;
            public TextView fansNumber;
            public TextView videoNumber;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity mainActivity = (MainActivity)getActivity();
        // Same call as the tracking list's click handler, but with 32 as the first argument, plus
        // the tapped row and the member id.
        mainActivity.setContentFragment(new TrackingCollectFragment(32, mTrackingListItem.get(position),mMemberId), true);
    }

    /**
     * Refreshes with the current stored member id and sort; a call made while a request is still
     * pending is dropped by the guard in getMySubscribeList.
     */
    public void updateFragmentContent() {
        mMemberId = MemberPrefUtils.getMID(getActivity());
        getMySubscribeList();
    }

    public class GetMySubscribeListTask extends AsyncTaskBase {


        public GetMySubscribeListTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // Reset before parsing so the next refresh can start even if this reply is unusable.
            mGetMySubscribeListTask = null;
            if (jobj != null) {
                String result = null;
                try {
                    result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");
                        // Reached only after status is success and the data array exists, so other
                        // replies keep the rows already shown.
                        mTrackingListItem.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);
                            // Unlike the tracking list, these rows also read m_account and take
                            // trackStatus from the reply; any missing or mistyped key throws and
                            // ends the loop.
                            mTrackingListItem.add(new TrackingListItem(jsonData.getInt("mc_memberid"),
                                    jsonData.getString("m_account"),
                                    jsonData.getString("m_name"),
                                    jsonData.getInt("m_tracks"),
                                    jsonData.getString("m_photo"),
                                    jsonData.getInt("videoNum"),
                                    jsonData.getString("videoPicture"),
                                    jsonData.getInt("trackStatus")));
                        }
                        mTrackingListAdapter.notifyDataSetChanged();
                    } else if (TextUtils.equals(result, "fail")) {
                        result = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // After a parse error, the rows added before the failing entry stay in the
                    // list and are redrawn.
                    mTrackingListAdapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected void onCancelled() {
            mGetMySubscribeListTask = null;
        }
    }

}
