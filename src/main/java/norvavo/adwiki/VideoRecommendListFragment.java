/*
 * Shows a list of recommended videos. Once the activity is created, it hides the tab layout, binds
 * an adapter over a shared item list to a ListView, and requests the list for the stored member
 * id. The reply arrives on EventBus as a DataEvent, and onEvent rebuilds the shared list from its
 * JSON array and refreshes the adapter. Tapping a row opens the video detail screen for that item.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.RecommendApi;
import norvavo.adwiki.widget.VideoRecommendAdapter;
import norvavo.adwiki.widget.VideoRecommendListItem;

/**
 * 推薦影片清單頁
 */
public class VideoRecommendListFragment extends BaseFragment implements BaseFragment.declareByActivity, AdapterView.OnItemClickListener {

    private VideoRecommendAdapter mVideoAdapter;

    /**
     * The adapter wraps this same list instance, so it is cleared and refilled in place; assigning
     * a new list would leave the adapter showing the old one.
     */
    private ArrayList<VideoRecommendListItem> mVideoRecommendListItem = new ArrayList<>();
    private String mMemberId;

    // 初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before onActivityCreated sends the request, and kept until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_recommend_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 隱藏tabLayout
        super.setTabLayoutViewGONE();
        setSelfDeclareView();
    }

    @Override
    public void onDestroy() {
        // 向Eventbus註銷自己
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setSelfDeclareView() {
        // Read on each call, so the request uses the member id stored at that moment.
        mMemberId = MemberPrefUtils.getMID(getActivity());

        // Looked up through the activity's view hierarchy rather than this fragment's inflated
        // view, so the id must be reachable there when this runs.
        ListView listview = (ListView) getActivity().findViewById(R.id.lv_video_recommend);
        listview.setOnItemClickListener(this);
        mVideoAdapter = new VideoRecommendAdapter(
                getContext(),
                R.layout.list_item_video_recommend,
                mVideoRecommendListItem
        );
        listview.setAdapter(mVideoAdapter);
        // Nothing comes back from this call; the items arrive later through onEvent.
        RecommendApi.getInstance().GetVideoRecommendList(getContext(), mMemberId);
    }

    // 開啟影片詳情頁
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mVideoRecommendListItem directly, which matches the rows because
        // the adapter is built over the same list.
        VideoRecommendListItem current = mVideoRecommendListItem.get(position);
        int videoId = current.getId();
        String youtubeVideoId = current.getVideoId();
        String videoType = current.getVideoType();
        startActivity(getVideoDetailIntent(videoId, youtubeVideoId, videoType));
    }

    // 取得推薦影片清單
    public void onEvent(DataEvent event){
        // EventBus hands every posted DataEvent to this method, so replies with any other list
        // type are ignored here.
        if (event.getListType().equals("VRL")) {
            // Clearing first makes each reply replace the rows rather than append: two replies of
            // 5 items leave 5 rows.
            mVideoRecommendListItem.clear();
            JSONArray jsonArray = event.getJsonArray();
            try {
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    // getInt and getString throw JSONException when a key is missing, which ends
                    // the loop at that entry.
                    mVideoRecommendListItem.add(new VideoRecommendListItem(
                            jsonData.getInt("v_id"),
                            jsonData.getString("v_url"),
                            jsonData.getString("video_videoid"),
                            jsonData.getString("v_subject"),
                            jsonData.getString("v_status"),
                            jsonData.getString("video_type")
                    ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also after a JSONException partway through, as the items parsed before it stay in
            // the list.
            mVideoAdapter.notifyDataSetChanged();
        }
    }

}
