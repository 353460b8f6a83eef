/*
 * Shows the logged-in member's tracking list: when the view is built it reads the stored member
 * id, starts one background request to the tracking-member URL and fills a list from the JSON
 * reply. The fragment and its adapter hold the same ArrayList instance, so the task's
 * onPostExecute only clears and refills that list and then calls notifyDataSetChanged to redraw.
 * The task field also acts as an in-flight guard and is reset when the task finishes or is
 * cancelled. Tapping a row opens TrackingCollectFragment for the item at that position.
 */
package norvavo.adwiki;

import android.content.Context;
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
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.TrackingListItem;
import norvavo.adwiki.utils.SQLUtils;

public class TrackListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Handed by reference to the adapter and read by position in onItemClick, so its order must
     * match the rows on screen.
     */
    private ArrayList<TrackingListItem> mTrackingListItem = new ArrayList<TrackingListItem>();
    private TrackingListAdapter mTrackingListAdapter;
    /**
     * Non-null while a request is outstanding: getMySubscribeList starts nothing while it is set,
     * and onPostExecute and onCancelled reset it to null.
     */
    private GetMySubscribeListTask mGetMySubscribeListTask = null;
    private String mMemberId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracklist, container, false);
        initListView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // hide tab layout
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.tracking_list), false, false));
        CommonUtils.sendTrackScreenNameToGA("追蹤清單");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before this fragment's callback runs; this fragment
        // adds none of its own here.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        mTrackingListAdapter = new TrackingListAdapter(getActivity(), mTrackingListItem);
        listView.setAdapter(mTrackingListAdapter);

        // The member id is read just before the request because it is the only parameter sent.
        mMemberId = MemberPrefUtils.getMID(getActivity());
        getMySubscribeList();
    }

    private void getMySubscribeList() {
        // Skips a second request while one is still pending.
        if (mGetMySubscribeListTask == null) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", mMemberId);

            String url = SQLUtils.URL_GET_TRACKING_MEMBER;
            mGetMySubscribeListTask = new GetMySubscribeListTask(getActivity(), url, pairs);
            mGetMySubscribeListTask.execute((Void) null);
        }
    }

    public static class TrackingListAdapter extends BaseAdapter {

        private Context mContext;
        private final LayoutInflater mInflater;
        /**
         * The constructor replaces this initial list with the caller's list, so the adapter
         * follows every later change the fragment makes to that shared list.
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
            // Rows have no stable ids; the click handler works from the position, not from this
            // value.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            TrackingListItem currentListData = getItem(position);
            ViewHolder holder;

            // Only a freshly inflated row looks up its child views; a recycled row reuses the
            // holder stored in its tag.
            if (rowView == null) {

                rowView = mInflater.inflate(R.layout.list_item_track, parent, false);
                holder = new ViewHolder();
                holder.userImage = (ImageView) rowView.findViewById(R.id.user_image);
                holder.userName = (TextView) rowView.findViewById(R.id.user_name);
                holder.totalVideo = (TextView) rowView.findViewById(R.id.total_video);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();

            }
            // Every field is bound on every call because a recycled row still shows the previous
            // item's data; with videoNum 5 the count text becomes 共5部影片.
            CommonUtils.setProfileImageResource(mContext, currentListData.getM_photo(), holder.userImage);
            holder.userName.setText(currentListData.getM_name());
            holder.totalVideo.setText("共" + Integer.toString(currentListData.getVideoNum()) + "部影片");

            return rowView;
        }

        private static class ViewHolder {
            public TextView totalTracks;
            public ImageView userImage;
            public TextView totalVideo, userName;
        }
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
            // Cleared first so a later call can start a new request whatever the reply turns out
            // to be.
            mGetMySubscribeListTask = null;
            if (jobj != null) {
                String result = null;
                try {
                    result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");
                        // Old rows are dropped only once status is success and the data array
                        // exists, because getJSONArray throws before this line if the array is
                        // missing; other replies leave the current list as it was.
                        mTrackingListItem.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);
                            // Each entry needs all six keys; a missing or mistyped one throws
                            // JSONException and ends the loop. The last argument is fixed at 1 for
                            // every row built here.
                            mTrackingListItem.add(new TrackingListItem(
                                jsonData.getInt("mt_trackmemberid"),
                                jsonData.getString("m_name"),
                                jsonData.getInt("m_tracks"),
                                jsonData.getString("m_photo"),
                                jsonData.getInt("videoNum"),
                                jsonData.getString("videoPicture"),
                                1
                            ));
                        }
                        mTrackingListAdapter.notifyDataSetChanged();
                    } else if (TextUtils.equals(result, "fail")) {
                        result = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If parsing fails part way, the list already holds the rows built before the
                    // bad entry, and this redraws them.
                    mTrackingListAdapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected void onCancelled() {
            mGetMySubscribeListTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity mainActivity = (MainActivity)getActivity();
        // Passes the row at the tapped position and the member id, with 16 as the fixed first
        // argument.
        mainActivity.setContentFragment(new TrackingCollectFragment(16, mTrackingListItem.get(position), mMemberId), true);
    }
}
