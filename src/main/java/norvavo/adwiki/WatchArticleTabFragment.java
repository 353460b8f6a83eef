/*
 * Shows one paged article list for the sort method given to newInstance. Each onResume resets to
 * page 1, empties the list and requests the first page, and a bottom swipe requests the next page.
 * DataEvent replies tagged "WAT" whose sort equals this instance's sort value append their items
 * and advance the page counter; replies for other sort values are skipped. Tapping a row opens
 * that article through the parent fragment.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.ArticleAdapter;
import norvavo.adwiki.widget.ArticleApi;
import norvavo.adwiki.widget.ArticleListItem;

/**
 * 文章清單
 */
public class WatchArticleTabFragment extends BaseFragment implements BaseFragment.declareByView, AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String ARG = "arg";

    private SwipyRefreshLayout mSwipyRefreshLayout;
    private ListView mListView;

    private ArticleAdapter mArticleAdapter;
    private ArrayList<ArticleListItem> mArticleList = new ArrayList<>();
    /**
     * Holds the next page to request. It starts at 1, is reset by updateFragmentContent, and rises
     * by one per accepted reply, so after pages 1 and 2 arrive it is 3.
     */
    private int mPageNumber = 1;
    private String mMemberId;

    /**
     * With 0, the request carries no sort argument; any other value is sent as a string. onEvent
     * compares event.getSort() with this value as a string in both cases.
     */
    private int mSortMethod;

    public static WatchArticleTabFragment newInstance(int sortMethod) {
        WatchArticleTabFragment fragment = new WatchArticleTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG, sortMethod);
        fragment.setArguments(args);
        return fragment;
    }

    // 初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before onResume sends the first request.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            // Without arguments, mSortMethod stays 0.
            mSortMethod = getArguments().getInt(ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_article_tab, container, false);
        // Views are bound from this fragment's own view during onCreateView, so mArticleAdapter
        // exists before onResume calls updateFragmentContent.
        setSelfDeclareView(view);

        return view;
    }

    // Activity建立完成時...
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before onResume runs. getVideoArticleList sends nothing while this is empty or null,
        // even though the request itself reads the member id again from preferences.
        mMemberId = MemberPrefUtils.getMID(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning to this screen reloads from page 1 and drops
        // pages loaded earlier.
        updateFragmentContent();
    }

    @Override
    public void setSelfDeclareView(View v) {
        mSwipyRefreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.article_swipe_layout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);

        mListView = (ListView) v.findViewById(R.id.lv_watch_article);
        mListView.setOnItemClickListener(this);

        mArticleAdapter = new ArticleAdapter(
                getContext(), R.layout.list_item_article, mArticleList
        );
        mListView.setAdapter(mArticleAdapter);
    }

    public void updateFragmentContent() {
        mPageNumber = 1;
        mArticleList.clear();
        // The adapter is told about the emptied list right away, so no stale rows show while the
        // first page loads.
        mArticleAdapter.notifyDataSetChanged();
        getVideoArticleList();
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mArticleList directly, since the adapter is built over that list.
        int blogID = mArticleList.get(position).getId();
        getParentFragment().startActivity(getArticleIntent(blogID));
    }

    @Override
    public void onDestroy() {
        // 向Eventbus註銷自己
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        // After a 500 ms delay, only a bottom swipe loads the next page. A top swipe requests
        // nothing and stops its spinner, which would otherwise block the next bottom swipe.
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
                            getVideoArticleList();
                        } else {
                            mSwipyRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }, 500);
    }

    //讀文章列表
    private void getVideoArticleList() {
        // With no member id, no request is sent, and a bottom-swipe spinner is left running
        // because no reply arrives to stop it.
        if (!TextUtils.isEmpty(mMemberId)) {
            Log.i(TAG, " pagenumber is " + mPageNumber);
            if (mSortMethod == 0) {
                ArticleApi.getInstance().ExecuteGetArticleTask(getContext(),
                        MemberPrefUtils.getMID(getContext()), mPageNumber);
            } else {
                ArticleApi.getInstance().ExecuteGetArticleTask(getContext(),
                        MemberPrefUtils.getMID(getContext()),
                        mPageNumber,
                        Integer.toString(mSortMethod));
            }
        }
    }

    // 抓文章清單
    public void onEvent(DataEvent event) {
        if (event.getListType().equals("WAT")) {
            if (event.getSort().equals(Integer.toString(mSortMethod))) {
                // Advanced before parsing, so the next request asks for the following page even
                // when this page fails to parse.
                mPageNumber++;
                JSONArray jsonArray = event.getJsonArray();
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        // Items are only appended here; only updateFragmentContent empties the
                        // list, which lets pages accumulate.
                        mArticleList.add(new ArticleListItem(
                                jsonData.getInt("b_id"),
                                jsonData.getString("b_subject"),
                                jsonData.getString("b_datetime"),
                                jsonData.getString("b_status"),
                                jsonData.getString("b_views"),
                                jsonData.getString("b_recommend"),
                                jsonData.getString("b_source"),
                                jsonData.getString("view_status")
                        ));
                    }
                    // Skipped on a JSONException, though any items added before the failing entry
                    // stay in the list and show on the next notify.
                    mArticleAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This runs for every "WAT" reply, whether its sort matches or not, so a reply for
            // another sort value also stops this spinner.
            mSwipyRefreshLayout.setRefreshing(false);
        }
    }
}
