/*
 * Shows one blog article. onCreate requests the article info for the blog_Id extra, and each
 * DataEvent reply sends the next request in a fixed chain: info, then tags, then related articles,
 * then comments. Each reply fills a shared field along the way. When the comments arrive, the
 * activity records a view on the server in a background task, loads the header image from the
 * article source, and shows the related-articles fragment, handing it the lists and info. A
 * CommonEvent then switches between the related-articles and message-board fragments. Events reach
 * this activity only between onResume and onPause, so a reply posted while it is paused is not
 * delivered, and the rest of the chain is then not requested.
 */
package norvavo.adwiki;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.CommonEvent;
import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.ArticleApi;
import norvavo.adwiki.widget.ArticleInfo;
import norvavo.adwiki.widget.ArticleListItem;
import norvavo.adwiki.widget.ReplyHeadMessageListItem;
import norvavo.adwiki.widget.ReplyMessageListItem;
import norvavo.adwiki.widget.VideoTagListItem;

/**
 * 部落格詳情頁
 */
public class WatchArticleDetailActivity extends BaseActivity {
    private static final String TAG = WatchArticleDetailActivity.class.getSimpleName();

    /**
     * These are the request codes a CommonEvent can carry to pick the fragment; any other code
     * makes selectDisplayFragment do nothing.
     */
    public static final int FRAGMENT_RELATED_ARTICLE = 2;
    public static final int FRAGMENT_MESSAGE_BOARD = 3;

    private ImageView mArticleImageView;

    /**
     * Related articles are filled by the EVENT_GET_RELATED_BLOG reply and given to
     * RelatedBlogListFragment.
     */
    private ArrayList<ArticleListItem> mArticleListItem = new ArrayList<>();
    /**
     * The article's tags are given to both fragments.
     */
    private ArrayList<VideoTagListItem> mArticleTagListItem = new ArrayList<>();
    /**
     * Comments for the message board. Index 0 always holds an empty placeholder for the article
     * info, so comment n sits at index n; two comments give a size of 3.
     */
    private List<ReplyHeadMessageListItem> mReplyHeadMessageListItem = new ArrayList<>();

    private String blogId;
    private String mMemberId;

    /**
     * This is non-null while a view-count task runs. doSetViews checks it so a repeated comments
     * reply starts no second task, and both onPostExecute and onCancelled reset it.
     */
    private SetViewsTask mSetViewsTask = null;
    /**
     * Set by the article-info reply. The comments branch reads its source for the header image and
     * relies on the chain having run that reply first.
     */
    private ArticleInfo mArticleInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        initActionBar();
        initLayout();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, blogId stays null and no request in the chain is sent.
        if (extras != null) {
            //得到blogId
            blogId = extras.getString("blog_Id");
            // This starts the chain; each later request is made from onEvent when the previous
            // reply is parsed.
            ArticleApi.getInstance().executeArticleInfo(this, blogId);
        }
        // Read after the first request is sent; the value is only needed later, when the fragments
        // and the view-count task are built.
        mMemberId = MemberPrefUtils.getMID(this);
        CommonUtils.sendTrackScreenNameToGA("看文章>內頁");

    }

    // Registered only while in front: the article events carry no blogId, so an article opened
    // from this one must not feed this screen.
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // 向Eventbus註銷自己
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void initActionBar() {
        //找到ToolBar這個View
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // 啟用ToolBar上的左上角按鈕
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hides the toolbar title text while keeping the up button enabled above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void initLayout() {
        mArticleImageView = (ImageView) findViewById(R.id.article_image);
    }

    /**
     * 決定顯示哪一個Fragment
     *
     * @param pos
     */
    private void selectDisplayFragment(int pos) {
        ArticleMessageBoardFragment articleMessageBoardFragment;
        RelatedBlogListFragment relatedBlogListFragment;
        // Each call builds a fresh fragment and hands it the lists and mArticleInfo as they stand
        // at that moment.
        if (pos == FRAGMENT_RELATED_ARTICLE) {
            relatedBlogListFragment = RelatedBlogListFragment.newInstance(mMemberId);
            relatedBlogListFragment.setArticleListItem(mArticleListItem);
            relatedBlogListFragment.setArticleInfo(mArticleInfo);
            // 把tag的資訊傳送至相關文章頁面
            relatedBlogListFragment.setArticleTagListItem(mArticleTagListItem);
            setContentFragment(relatedBlogListFragment, false);
        } else if (pos == FRAGMENT_MESSAGE_BOARD) {
            articleMessageBoardFragment = ArticleMessageBoardFragment.newInstance(mMemberId);
            articleMessageBoardFragment.setReplyHeadMessageListItem(mReplyHeadMessageListItem);
            articleMessageBoardFragment.setArticleInfo(mArticleInfo);
            // 把tag的資訊傳送至留言板頁面
            articleMessageBoardFragment.setArticleTagListItem(mArticleTagListItem);
            setContentFragment(articleMessageBoardFragment, false);
        }

    }

    /**
     * A CommonEvent's request code chooses the fragment, either FRAGMENT_RELATED_ARTICLE or
     * FRAGMENT_MESSAGE_BOARD.
     */
    public void onEvent(CommonEvent event) {
        selectDisplayFragment(event.getmEventRequestCode());
    }

    // 依序取得文章資訊、標籤、相關文章與留言
    public void onEvent(DataEvent event) {
        String type = event.getListType();
        JSONArray jArray;
        // A single try covers every branch, so a missing key in any reply ends that branch before
        // its next request is sent, and the chain stops.
        try {
            if (TextUtils.equals(type, DataEvent.EVENT_GET_ARTICLE_INFO)) {
                JSONObject jObj = event.getJsonObject();
                // b_id is read as an int; every other field, including counts such as views, is
                // read as a string.
                mArticleInfo = new ArticleInfo(
                        jObj.getInt("b_id"),
                        jObj.getString("b_author"),
                        jObj.getString("b_recommend"),
                        jObj.getString("video_type"),
                        jObj.getString("b_content"),
                        jObj.getString("b_views"),
                        jObj.getString("b_datetime"),
                        jObj.getString("b_subject"),
                        jObj.getString("b_source"),
                        jObj.getString("b_messages")
                );
                // Sent only after the info is parsed, so mArticleInfo is set before any later
                // branch uses it.
                ArticleApi.getInstance().executeGetBlogTagList(this, blogId);
            } else if (TextUtils.equals(type, DataEvent.EVENT_GET_BLOG_TAG)) {
                jArray = event.getJsonArray();
                // Cleared before refilling, so a repeated tag reply replaces the tags instead of
                // doubling them.
                mArticleTagListItem.clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonData = jArray.getJSONObject(i);
                    mArticleTagListItem.add(new VideoTagListItem(
                            jsonData.getInt("t_id"),
                            jsonData.getString("t_name")
                    ));
                }
                // The next link in the chain is sent only after all tags parse.
                ArticleApi.getInstance().executeGetRelatedBlogList(this, blogId);

            } else if (TextUtils.equals(type, DataEvent.EVENT_GET_RELATED_BLOG)) {
                jArray = event.getJsonArray();
                // Cleared for the same reason as the tags, so the related list never mixes two
                // replies.
                mArticleListItem.clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonData = jArray.getJSONObject(i);
                    mArticleListItem.add(new ArticleListItem(
                            jsonData.getInt("b_id"),
                            jsonData.getString("b_subject"),
                            jsonData.getString("b_datetime"),
                            jsonData.getString("b_views"),
                            jsonData.getString("b_recommend"),
                            jsonData.getString("b_picture")
                    ));
                }
                // This is the last request in the chain; its reply triggers the final setup below.
                ArticleApi.getInstance().executeGetCommentBlogList(this, blogId);
            } else if (TextUtils.equals(type, DataEvent.EVENT_GET_COMMENT_BLOG)) {
                jArray = event.getJsonArray();
                mReplyHeadMessageListItem.clear();
                // 第三個 Fragment 需要用到部落格資訊
                // 先加入一個空項目表示為部落格資訊
                mReplyHeadMessageListItem.add(new ReplyHeadMessageListItem());

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonData = jArray.getJSONObject(i);
                    ReplyHeadMessageListItem replyHeadMessageListItem = new ReplyHeadMessageListItem(
                            jsonData.getString("mm_id"),
                            jsonData.getString("mm_memberid"),
                            jsonData.getString("mm_itemid"),
                            jsonData.getString("mm_type"),
                            jsonData.getString("mm_feel"),
                            jsonData.getString("mm_text"),
                            jsonData.getString("mm_replys"),
                            jsonData.getString("created_date"),
                            jsonData.getString("m_name"),
                            jsonData.getString("m_account")
                    );
                    // 留言找到自己的回覆
                    JSONArray jArray2 = jsonData.getJSONArray("mm_replydata");
                    // Each comment's nested replies are attached to its own item, in array order,
                    // before the item is added.
                    for (int j = 0; j < jArray2.length(); j++) {
                        JSONObject jsonData2 = jArray2.getJSONObject(j);
                        replyHeadMessageListItem.getReplyMessageListItem().add(new ReplyMessageListItem(
                                jsonData2.getString("mmi_id"),
                                jsonData2.getString("mmi_memberid"),
                                jsonData2.getString("mmi_text"),
                                jsonData2.getString("created_date"),
                                jsonData2.getString("m_name"),
                                jsonData2.getString("m_account")
                        ));
                    }
                    // Comments keep the server's order after the placeholder at index 0.
                    mReplyHeadMessageListItem.add(replyHeadMessageListItem);
                }
                // 更新點閱數
                doSetViews();
                // 設定文章大圖
                CommonUtils.setThumbnailImageResource(this, mArticleInfo.getSource(), mArticleImageView);
                // 預設顯示相關文章
                selectDisplayFragment(FRAGMENT_RELATED_ARTICLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doSetViews() {
        // The null check allows only one view-count request at a time; after one finishes, a later
        // comments reply would send another.
        if (mSetViewsTask == null) {
            mSetViewsTask = new SetViewsTask(mMemberId, blogId, "b");
            mSetViewsTask.execute((Void) null);
        }
    }

    /**
     * Posts the member id, item id and type to the view-count URL off the main thread, then clears
     * mSetViewsTask on the main thread when done or cancelled.
     */
    private class SetViewsTask extends AsyncTask<Void, Void, JSONObject> {
        String memberId;
        String blogId;
        String type;

        public SetViewsTask(String memberId, String blogId, String type) {
            this.memberId = memberId;
            this.blogId = blogId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... args) {

            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("memberId", memberId);
            pairs.put("itemId", blogId);
            pairs.put("type", type);

            // The result may be null, which onPostExecute handles by doing nothing.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_SET_VIEWS, "POST", pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // Cleared first, so even a JSON error below leaves doSetViews able to start a new
            // task.
            mSetViewsTask = null;

            try {
                // A null result is ignored.
                if (jobj != null) {
                    String result = jobj.getString("status");
                    // Only the status field is read; any value other than success or fail falls
                    // through both branches.
                    if (TextUtils.equals(result, "success")) {
                        // 更新成功，不需處理
                    } else if (TextUtils.equals(result, "fail")) {
                        // 更新失敗
                        String errorMessage = jobj.getString("message");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled task also releases the guard, so doSetViews can run again.
            mSetViewsTask = null;


        }
    }
}
