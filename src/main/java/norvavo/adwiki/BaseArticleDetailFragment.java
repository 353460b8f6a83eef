/*
 * Builds the article header shared by the message board and related-article lists. It holds the
 * title, counts, author, upload date, a WebView that loads the article content as a URL, and tag
 * chips. One click handler serves every header tap: share, report, the star-rating dialog (only
 * when logged in), and tab switches posted over EventBus. A rating picked in the dialog is sent by
 * SetRecommendPointTask; on success GetArticleInfoTask refetches the article and refreshes just
 * the recommend count. setArticleInfo, setMemberId and setArticleTagListItem must be called before
 * a header is built.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.CommonEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.ArticleInfo;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.VideoTagListItem;
import norvavo.adwiki.utils.SQLUtils;

public class BaseArticleDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Non-null only while a rating request is pending; it blocks a second request until this one
     * finishes or is cancelled.
     */
    private SetRecommendPointTask mSetRecommendPointTask = null;

    private static final String TAG = WatchArticleDetailActivity.class.getSimpleName();
    private ArticleInfo mArticleInfo;
    /**
     * Starts empty, so a header built without setArticleTagListItem shows no tag chips.
     */
    private ArrayList<VideoTagListItem> mArticleTagListItem = new ArrayList<>();
    private String mMemberId;
    /**
     * The header view fields are filled by getHeaderView. If more than one header is built, the
     * last one overwrites them.
     */
    private TextView mArticleTitleView;
    private TextView mArticleRecommendView;
    private WebView mArticleDetailView;
    private LinearLayout mRecommendDialogView;
    private AlertDialog mAlertDialog = null;
    /**
     * 0 until a star is tapped in the dialog showing; each new dialog starts again at 0, and OK
     * sends nothing while it is 0.
     */
    private int mRecommendScore;
    private TextView mMessageBoardView;
    private TextView mRelatedArticleView;

    /**
     * The header is inflated against the list for layout parameters but not attached; the add
     * methods attach it as a header row. mArticleInfo must already be set.
     */
    private ViewGroup getHeaderView(ViewGroup viewGroup) {
        ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.list_item_header_article,
                viewGroup,
                false);

        LinearLayout shareView = (LinearLayout) headerView.findViewById(R.id.share_layout);
        LinearLayout recommendView = (LinearLayout) headerView.findViewById(R.id.recommend_layout);
        LinearLayout reportView = (LinearLayout) headerView.findViewById(R.id.report_layout);
        mArticleTitleView = (TextView) headerView.findViewById(R.id.article_title);
        TextView articleViewsCountView = (TextView) headerView.findViewById(R.id.article_view_count);
        mArticleRecommendView = (TextView) headerView.findViewById(R.id.article_recommend);
        TextView articleUploadAuthorView = (TextView) headerView.findViewById(R.id.article_upload_author);
        TextView articleUploadTimeView = (TextView) headerView.findViewById(R.id.article_upload_time);

        mRelatedArticleView = (TextView) headerView.findViewById(R.id.related_article);
        mMessageBoardView = (TextView) headerView.findViewById(R.id.message_board);

        mArticleTitleView.setText(mArticleInfo.getSubject());
        articleViewsCountView.setText(mArticleInfo.getViews());
        mArticleRecommendView.setText(mArticleInfo.getRecommend());
        articleUploadAuthorView.setText(mArticleInfo.getAuthor());
        // The date text is the reformatted upload date followed by the text_release string.
        articleUploadTimeView.setText(getCustomDateFormat(mArticleInfo.getDateTime()) + " " + getString(R.string.text_release));

        mArticleTitleView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        recommendView.setOnClickListener(this);
        reportView.setOnClickListener(this);
        setArticleInfoView(headerView);
        setArticleTagLayout(headerView);
        return headerView;
    }

    /**
     * Marks the related-article tab as current with the highlight colour and underline. Only the
     * message-board tab gets a listener, so tapping the current tab does nothing. The header is
     * added as a non-selectable row.
     */
    public void addHeaderForListView(ListView listView) {
        ViewGroup headerView = getHeaderView(listView);
        mRelatedArticleView.setTextColor(getResources().getColor(R.color.basic_color));
        mRelatedArticleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line_tab_indicator);
        mMessageBoardView.setOnClickListener(this);
        listView.addHeaderView(headerView, null, false);
    }

    /**
     * Mirror of addHeaderForListView for the message board: it highlights the message-board tab
     * and wires only the related-article tab.
     */
    public void addHeaderForExpListView(ExpandableListView expListView) {
        ViewGroup headerView = getHeaderView(expListView);
        mMessageBoardView.setTextColor(getResources().getColor(R.color.basic_color));
        mMessageBoardView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line_tab_indicator);
        mRelatedArticleView.setOnClickListener(this);
        expListView.addHeaderView(headerView, null, false);
    }

    /**
     * The article content string is loaded as a URL. The wide viewport with overview mode fits the
     * page to the view width, and pinch zoom is enabled without on-screen zoom buttons.
     */
    private void setArticleInfoView(ViewGroup viewGroup) {
        mArticleDetailView = (WebView) viewGroup.findViewById(R.id.article_detail);
        mArticleDetailView.getSettings().setJavaScriptEnabled(true);
        mArticleDetailView.getSettings().setUseWideViewPort(true);
        mArticleDetailView.getSettings().setLoadWithOverviewMode(true);
        mArticleDetailView.getSettings().setBuiltInZoomControls(true);
        mArticleDetailView.getSettings().setDisplayZoomControls(false);

        mArticleDetailView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mArticleDetailView.setScrollbarFadingEnabled(false);

        // With a plain WebViewClient set, followed links load inside this WebView instead of being
        // handed to another app.
        mArticleDetailView.setWebViewClient(new WebViewClient());
        mArticleDetailView.loadUrl(mArticleInfo.getContent());
    }

    /**
     * Adds one chip per tag, in list order. Each chip opens a tag search with the member id and
     * that tag's id and name.
     */
    private void setArticleTagLayout(ViewGroup viewGroup) {
        FlowLayout tagFlowLayout = (FlowLayout) viewGroup.findViewById(R.id.tag_flowlayout);
        for (final VideoTagListItem videoTagListItem : mArticleTagListItem) {
            final TextView textView = (TextView) getActivity().getLayoutInflater()
                    .inflate(R.layout.video_tag_textview, tagFlowLayout, false);
            textView.setText(videoTagListItem.getName());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(getTagSearchIntent(mMemberId, videoTagListItem.getId(), videoTagListItem.getName()));
                }
            });
            tagFlowLayout.addView(textView);
        }
    }

    /**
     * DateFormat.parse reads from the start of the text and may ignore trailing characters, so a
     * value that has a time after the date still parses. On a ParseException the method returns
     * null.
     */
    private String getCustomDateFormat(String oldDate) {
        String newDate = null;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(oldDate);
            newDate = new SimpleDateFormat("yyyy年MM月dd日").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * A fresh star layout is inflated on each call, and the score resets to 0, so every dialog
     * starts with no rating.
     */
    private void showRecommendDialog() {
        mRecommendDialogView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_recommend_layout, null);
        mRecommendDialogView.findViewById(R.id.star_1).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_2).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_3).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_4).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_5).setOnClickListener(this);
        mRecommendScore = 0;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_recommend_score)
                .setView(mRecommendDialogView)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK sends nothing until a star has been tapped.
                        if (mRecommendScore >= 1) {
                            SetRecommendPoint();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Each star's tag must be a decimal string holding its zero-based index. Every child of the
     * dialog layout must be an ImageView, in star order. For example, tag "2" fills children 0, 1
     * and 2, outlines children 3 and 4, and sets the score to 3.
     */
    private void updateRecommendView(View v) {
        int starIndex = Integer.valueOf((String) v.getTag());
        for (int i = 0; i < mRecommendDialogView.getChildCount(); i++) {
            ImageView imageView = (ImageView) mRecommendDialogView.getChildAt(i);
            if (i <= starIndex) {
                imageView.setImageResource(R.drawable.ic_star_black_48dp);
            } else {
                imageView.setImageResource(R.drawable.ic_star_border_black_48dp);
            }
        }
        mRecommendScore = starIndex + 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.star_1:
            case R.id.star_2:
            case R.id.star_3:
            case R.id.star_4:
            case R.id.star_5:
                updateRecommendView(v);
                break;
            case R.id.share_layout:
                // Shares the content string, the same one the WebView loads as a URL.
                CommonUtils.shareTextTo(getActivity(), mArticleInfo.getContent());
                break;
            case R.id.recommend_layout:
                // When the member is not logged in, the tap is ignored without any message.
                if (MemberPrefUtils.isLogin(getContext())) {
                    showRecommendDialog();
                }
                break;
            case R.id.report_layout:
                Intent intent = new Intent(getActivity(), VideoReportActivity.class);
                // The article id is passed under the extra key "tag_id".
                intent.putExtra("tag_id", mArticleInfo.getId());
                startActivity(intent);
                break;
            case R.id.related_article:
                // switch to the related article list
                EventBus.getDefault().post(new CommonEvent(WatchArticleDetailActivity.FRAGMENT_RELATED_ARTICLE));
                break;
            case R.id.message_board:
                // switch to the message board
                EventBus.getDefault().post(new CommonEvent(WatchArticleDetailActivity.FRAGMENT_MESSAGE_BOARD));
                break;
        }
    }

    public ArrayList<VideoTagListItem> getArticleTagListItem() {
        return mArticleTagListItem;
    }

    /**
     * Stores the list reference; only headers built after this call show the new tags.
     */
    public void setArticleTagListItem(ArrayList<VideoTagListItem> articleTagListItem) {
        mArticleTagListItem = articleTagListItem;
    }

    public ArticleInfo getArticleInfo() {
        return mArticleInfo;
    }

    public void setArticleInfo(ArticleInfo articleInfo) {
        mArticleInfo = articleInfo;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public void setMemberId(String memberId) {
        this.mMemberId = memberId;
    }

    /**
     * Does nothing while a previous rating request is pending. Otherwise it sends memberId,
     * itemId, type "b" and the score; for example, three stars sends score "3".
     */
    private void SetRecommendPoint() {
        if (mSetRecommendPointTask == null) {
            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("memberId", mMemberId);
            pairs.put("itemId", String.valueOf(mArticleInfo.getId()));
            pairs.put("type", "b");
            pairs.put("score", String.valueOf(mRecommendScore));
            mSetRecommendPointTask = new SetRecommendPointTask(getActivity(), SQLUtils.URL_SET_RECOMMEND_POINT, pairs);
            mSetRecommendPointTask.execute((Void) null);
        }
    }

    public class SetRecommendPointTask extends AsyncTaskBase {
        public SetRecommendPointTask(Context context, String url, HashMap<String, String> pair) {
            super(context, url, pair);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // The guard is cleared first so the user can rate again whatever the response holds.
            mSetRecommendPointTask = null;
            showProgress(false);
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        // On success the article is fetched again so that the header shows the
                        // server's updated recommend count.
                        getArticleInfo(String.valueOf(mArticleInfo.getId()));
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mSetRecommendPointTask = null;
            showProgress(false);
        }
    }

    /**
     * A fully parsed response replaces mArticleInfo as a whole, but only the recommend view is
     * redrawn; the title, counts and other header views keep their earlier values. A missing key
     * throws before the assignment, so the previous mArticleInfo stays.
     */
    private class GetArticleInfoTask extends AsyncTaskBase {
        public GetArticleInfoTask(Context context, String url, HashMap<String, String> pair) {
            super(context, url, pair);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONObject jObj = jobj.getJSONObject("data");
                        mArticleInfo = new ArticleInfo(jObj.getInt("b_id"),
                                jObj.getString("b_author"),
                                jObj.getString("b_recommend"),
                                jObj.getString("video_type"),
                                jObj.getString("b_content"),
                                jObj.getString("b_views"),
                                jObj.getString("b_datetime"),
                                jObj.getString("b_subject"),
                                jObj.getString("b_source"),
                                jObj.getString("b_messages"));
                        mArticleRecommendView.setText(mArticleInfo.getRecommend());
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This overload takes the article id as a string and sends it as "blogId". It is not tracked,
     * so repeated successful ratings can trigger overlapping fetches.
     */
    private void getArticleInfo(String blogId) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("blogId", blogId);
        new GetArticleInfoTask(getActivity(), SQLUtils.URL_GETARTICLEINFO, pairs).execute((Void) null);
    }
}
