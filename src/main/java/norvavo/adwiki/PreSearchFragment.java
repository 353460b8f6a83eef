/*
 * Shows two keyword lists on the search screen, trending keywords fetched from the server and the
 * user's past searches, and opens SearchResultActivity with the tapped keyword. Each list is an
 * ArrayList owned by the fragment and handed to its own SearchListAdapter, which keeps that same
 * list object, so the lists are refilled in place and then followed by notifyDataSetChanged. On
 * every onResume the hot list is requested again through HotSearchTask and the history is re-read
 * from a stored JSON array. Taps from both ListViews arrive at one onItemClick, which tells them
 * apart by the ListView id.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.Intent;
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
import norvavo.adwiki.utils.SQLUtils;

public class PreSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mHotSearchView;
    private ListView mSearchRecordView;

    private SearchListAdapter mHotSearchListAdapter;
    private SearchListAdapter mSearchRecordListAdapter;

    private String mMemberId;
    /**
     * Passed to each adapter to pick the row icon: 1 gives the hot icon, 2 gives the history icon.
     */
    private static int FLAG_HOT_KEYWORD = 1;
    private static int FLAG_HISTORY_KEYWORD = 2;

    /**
     * Backing lists shared by reference with the two adapters; they are changed in place and never
     * reassigned, so the adapters keep showing the current contents.
     */
    private ArrayList<String> mHotKeywordListItem = new ArrayList<String>();
    private ArrayList<String> mHistoryKeywordListItem = new ArrayList<String>();

    private HotSearchTask mHotSearchTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_search, container, false);

        initHotSearchListView(view);

        initSearchRecordListView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        super.setTabLayoutViewGONE();

        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.title_search), false, false));

        // Read here, after the view exists and before any tap can reach onItemClick, which sends
        // it along with the search.
        mMemberId = MemberPrefUtils.getMID(getActivity());

        CommonUtils.sendTrackScreenNameToGA("搜尋");
    }

    private void initHotSearchListView(View view) {
        mHotSearchView = (ListView) view.findViewById(R.id.hot_search_lv);
        mHotSearchListAdapter = new SearchListAdapter(getActivity(), FLAG_HOT_KEYWORD, mHotKeywordListItem);
        mHotSearchView.setAdapter(mHotSearchListAdapter);
        mHotSearchView.setOnItemClickListener(this);
    }

    private void initSearchRecordListView(View view) {
        mSearchRecordView = (ListView) view.findViewById(R.id.search_record_lv);
        mSearchRecordListAdapter = new SearchListAdapter(getActivity(), FLAG_HISTORY_KEYWORD, mHistoryKeywordListItem);
        mSearchRecordView.setAdapter(mSearchRecordListAdapter);
        mSearchRecordView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the hot list is fetched again and the
        // history is re-read each time the screen returns.
        doHotSearchTask();

        getHistoryKeyword();
    }

    private void getHistoryKeyword() {
        String keyword = CommonUtils.getSearchRecord(getActivity());

        try {
            // An empty or missing record leaves the current list as it is; the list is cleared
            // only after the string has parsed as a JSON array, e.g. ["a","b"] gives two history
            // rows.
            if (!TextUtils.isEmpty(keyword)) {
                JSONArray jArray = new JSONArray(keyword);

                mHistoryKeywordListItem.clear();

                // Extract data.
                for (int i = 0; i < jArray.length(); i++) {
                    mHistoryKeywordListItem.add(jArray.getString(i));
                }

                mSearchRecordListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a row's two child views in the row's tag so getView does not look them up again when a
     * row view is recycled.
     */
    private static class ViewHolder {
        public ImageView iconView;
        public TextView keywordView;
    }

    private static class SearchListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int mFlag;
        private ArrayList<String> mListItem = new ArrayList<String>();

        public SearchListAdapter(Context context, int flag, ArrayList<String> listItem) {
            mContext = context;
            mFlag = flag;
            // Keeps the caller's list itself, so getCount and getView always read the fragment's
            // current contents.
            mListItem = listItem;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mListItem.size();
        }

        @Override
        public String getItem(int position) {
            return mListItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            String title = mListItem.get(position);

            ViewHolder holder = null;

            if (convertView == null) {
                // Initiate ViewHolder.
                view = mInflater.inflate(R.layout.list_item_keyword, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.keyword_icon);
                holder.keywordView = (TextView) view.findViewById(R.id.keyword_title);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Set ViewHolder data.
            if (mFlag == FLAG_HOT_KEYWORD) {
                holder.iconView.setImageResource(R.drawable.ico_hot);
            } else if (mFlag == FLAG_HISTORY_KEYWORD) {
                holder.iconView.setImageResource(R.drawable.ico_history);
            }

            holder.keywordView.setText(title);

            return view;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String queryText = null;

        // Both ListViews share this listener, so the ListView id decides which backing list the
        // position indexes.
        if (parent.getId() == R.id.hot_search_lv) {
            queryText = mHotKeywordListItem.get(position);
        } else if (parent.getId() == R.id.search_record_lv) {
            queryText = mHistoryKeywordListItem.get(position);
        }

        Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
        searchIntent.putExtra("member_id", mMemberId);
        // The keyword goes as "tag_name" next to the member id; queryText stays null only for a
        // ListView other than the two.
        searchIntent.putExtra("tag_name", queryText);
        startActivity(searchIntent);
    }

    private void doHotSearchTask() {
        // A GET to the hot-search URL with no parameters; the reply is handled in
        // HotSearchTask.onPostExecute.
        mHotSearchTask = new HotSearchTask(getActivity(), SQLUtils.URL_HOT_SEARCH,
                "GET", null);
        mHotSearchTask.execute((Void)null);
    }

    private class HotSearchTask extends AsyncTaskBase {

        public HotSearchTask(Context context, String url, String method, HashMap<String, String> pair) {
            super(context, url, method, pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first so the field never points at a finished task.
            mHotSearchTask = null;

            // A null reply, a "fail" status, or a missing "status" or "data" field leaves the
            // shown hot list unchanged.
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");

                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");

                        ArrayList<String> keywords = new ArrayList<String>();

                        // Extract data.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);
                            // Each entry is an object whose "ms_text" holds the keyword. A missing
                            // field throws before the shown list is touched, so it stays whole.
                            keywords.add(jsonData.getString("ms_text"));
                        }

                        // Refilled in place so the adapter, which holds this same list, sees the
                        // new keywords once notified.
                        mHotKeywordListItem.clear();
                        mHotKeywordListItem.addAll(keywords);
                        mHotSearchListAdapter.notifyDataSetChanged();
                    } else if (TextUtils.equals(result, "fail")) {
                        jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mHotSearchTask = null;
        }
    }
}
