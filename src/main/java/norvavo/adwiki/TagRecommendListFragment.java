/*
 * Shows a list of recommended tags and opens a tag search when one is tapped. The request goes out
 * through RecommendApi from setSelfDeclareView. The result arrives later as a DataEvent on
 * EventBus, where events of list type "TRL" replace the list contents. The fragment is registered
 * from onCreate to onDestroy so it can receive that event.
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
import norvavo.adwiki.widget.TagRecommendAdapter;
import norvavo.adwiki.widget.TagRecommendListItem;

public class TagRecommendListFragment extends BaseFragment implements BaseFragment.declareByActivity, AdapterView.OnItemClickListener {

    private ArrayList<TagRecommendListItem> mTagRecommendListItem = new ArrayList<TagRecommendListItem>();
    private TagRecommendAdapter mTagRecommendAdapter;
    private String mMemberId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay registered until onDestroy; a response that arrives while unregistered is
        // lost.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tag_recommend_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the shared tab strip, which this screen does not use.
        super.setTabLayoutViewGONE();
        setSelfDeclareView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setSelfDeclareView() {
        mMemberId = MemberPrefUtils.getMID(getActivity());

        // Looked up through the activity, so this must run after the fragment's view is attached,
        // as in onActivityCreated.
        ListView listview = (ListView) getActivity().findViewById(R.id.lv_tag_recommend);

        listview.setOnItemClickListener(this);

        // The adapter shares mTagRecommendListItem, so onEvent fills it in place.
        mTagRecommendAdapter = new TagRecommendAdapter(getContext(), R.layout.list_item_tag_recommend, mTagRecommendListItem);

        listview.setAdapter(mTagRecommendAdapter);

        // Starts the request only; the list stays empty until onEvent handles the reply.
        RecommendApi.getInstance().GetTagRecommendList(getContext(), mMemberId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TagRecommendListItem current = mTagRecommendListItem.get(position);
        // The tag id and name of the tapped row become the tag search's inputs.
        startActivity(getTagSearchIntent(mMemberId, current.getT_id(), current.getTagName()));
    }

    public void onEvent(DataEvent event) {
        // Events for other list types are ignored.
        if (event.getListType().equals("TRL")) {
            // Cleared first so each reply replaces the previous list rather than adding to it.
            mTagRecommendListItem.clear();

            JSONArray jsonArray = event.getJsonArray();

            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);

                    mTagRecommendListItem.add(new TagRecommendListItem(
                            jsonData.getInt("t_id"), jsonData.getString("t_name"),
                            jsonData.getString("t_votes"), jsonData.getInt("v_id"),
                            jsonData.getString("v_subject"), jsonData.getInt("t_status")));
                }
            } catch (JSONException e) {
                // A missing or mistyped field ends the loop; items added before it stay in the
                // list, so the adapter is told below all the same.
                e.printStackTrace();
            }
            mTagRecommendAdapter.notifyDataSetChanged();
        }
    }
}
