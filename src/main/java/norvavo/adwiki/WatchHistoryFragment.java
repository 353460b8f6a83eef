/*
 * Shows the member's video watch history. Once the activity is created, it hides the tabs, posts
 * an ActionBarEvent with the screen title, binds the adapter to a list view found through the
 * activity, and requests the log with type "v". A DataEvent with list type "WH" rebuilds the list
 * from its JSON array. The options menu sends a clear request through the same API with the same
 * type, and rows open the video detail screen with request code 200.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.VideoListItem;
import norvavo.adwiki.widget.ViewLogApi;
import norvavo.adwiki.widget.WatchHistoryAdapter;

/**
 * 觀看歷史
 */
public class WatchHistoryFragment extends BaseFragment implements BaseFragment.declareByActivity, AdapterView.OnItemClickListener {

    /**
     * The adapter is built over mVideoListItem in setSelfDeclareView, so that list is only changed
     * in place.
     */
    private WatchHistoryAdapter mVideoListAdapter;

    private ArrayList<VideoListItem> mVideoListItem = new ArrayList<>();

    // 初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        // Registered before setSelfDeclareView sends the request, and kept until onDestroy.
        EventBus.getDefault().register(this);
    }

    // 建立menu
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by other screens, so only the menu_more items show.
        menu.clear();
        inflater.inflate(R.menu.menu_more, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // menu item選擇
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_history){
            // Only the request is sent here; this handler does not touch mVideoListItem, so the
            // rows change only if a later "WH" event arrives.
            ViewLogApi.getInstance().ClearViewLog(getContext(), MemberPrefUtils.getMID(getContext()), "v");
        }
        // The superclass result is returned for every item, including clear_history.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_history, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.watch_history), false, false));
        setSelfDeclareView();
        CommonUtils.sendTrackScreenNameToGA("觀看紀錄");
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setSelfDeclareView() {
        // Looked up through the activity's view hierarchy rather than this fragment's own view, so
        // the id must be reachable there when this runs.
        ListView listView = (ListView)getActivity().findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        mVideoListAdapter = new WatchHistoryAdapter(getContext(),R.layout.list_item_watch_history, mVideoListItem);
        listView.setAdapter(mVideoListAdapter);
        ViewLogApi.getInstance().GetViewLogList(getContext(), MemberPrefUtils.getMID(getContext()), "v");
    }

    // 開啟影片詳情頁
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list the adapter wraps.
        int videoId = mVideoListItem.get(position).getId();
        String youtubeVideoId = mVideoListItem.get(position).getVideoId();
        String videoType = mVideoListItem.get(position).getVideoType();
        startActivityForResult(getVideoDetailIntent(videoId,youtubeVideoId,videoType),200);
    }

    // 取得觀看歷史清單
    public void onEvent(DataEvent event){
        if (event.getListType().equals("WH")) {
            // Clearing first makes each reply replace the history instead of appending to it.
            mVideoListItem.clear();
            JSONArray jsonArray = event.getJsonArray();
            try {
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    mVideoListItem.add(new VideoListItem(
                            Integer.toString(i + 1),
                            jsonData.getString("mv_id"),
                            jsonData.getInt("v_id"),
                            jsonData.getString("v_subject"),
                            jsonData.getString("v_url"),
                            jsonData.getString("video_videoid"),
                            jsonData.getString("v_playingtime"),
                            jsonData.getString("video_photo"),
                            jsonData.getString("video_type")
                    ));
                }
                // This is inside the try, so after a JSONException the list has been cleared and
                // partly refilled, but the adapter is not notified here.
                mVideoListAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
