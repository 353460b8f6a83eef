/*
 * Builds the header shown above a video's related-video list or message board, and handles the
 * rating flow started from that header. Callers must supply the VideoInfo, tag list and
 * collect-folder list through the setters before calling addHeaderForListView or
 * addHeaderForExpListView. One click handler serves every header control and the star icons in the
 * recommend dialog. The title toggles the detail block, collect, share and recommend need a
 * logged-in member, report opens a report screen, and the two tab labels post EventBus events. A
 * rating submission runs SetRecommendPointTask, and on success GetVideoInfoTask reloads the video
 * info and refreshes the recommend count.
 */
package norvavo.adwiki;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.CommonEvent;
import norvavo.adwiki.utils.CollectUtils;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.CollectListItem;
import norvavo.adwiki.widget.VideoInfo;
import norvavo.adwiki.widget.VideoTagListItem;

/**
 * The fragment registers itself as the click listener for header views and dialog stars, so all
 * click routing goes through onClick by view id.
 */
public class BaseVideoDetailFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = VideoDetailActivity.class.getSimpleName();

    private VideoInfo mVideoInfo;
    private String mMemberId;
    /**
     * The three lists start empty rather than null, so building a header before the setters are
     * called adds no tags or folder names.
     */
    private ArrayList<VideoTagListItem> mVideoTagListItem = new ArrayList<>();
    private ArrayList<CollectListItem> mCollectListItem = new ArrayList<>();
    /**
     * Folder names are appended here on every getHeaderView call and the list is never cleared, so
     * building a second header adds the same names again.
     */
    private ArrayList<String> mCollectList = new ArrayList<>();

    private TextView mVideoTitleView, mVideoRecommendView, mVideoDescriptionShortView, mRelatedVideoView, mMessageBoardView;
    private LinearLayout mVideoDetailLayout, mRecommendDialogView;
    /**
     * This is 0 until a star is tapped or the dialog preloads mr_score, and it keeps its last
     * value across dialogs. The OK button submits only when it is at least 1.
     */
    private int mRecommendScore;

    /**
     * Each task field holds the running task and is set back to null in that task's onPostExecute
     * and onCancelled.
     */
    private SetRecommendPointTask mSetRecommendPointTask = null;
    private GetVideoInfoTask mGetVideoInfoTask = null;

    /**
     * This is created only inside getHeaderView, so the collect click and doGetCollectListTask
     * depend on a header having been built first.
     */
    private CollectUtils collectUtils = null;

    /**
     * mVideoInfo must be set first, or the setText calls below throw a NullPointerException. The
     * layout is inflated with attachToRoot false, and the add methods attach it as a list header.
     */
    private ViewGroup getHeaderView(ViewGroup parentView) {

        for (CollectListItem collectListItem : mCollectListItem) {
            mCollectList.add(collectListItem.getFolderName());
        }

        collectUtils = new CollectUtils(getActivity());

        ViewGroup viewGroup = (ViewGroup) this.getActivity().getLayoutInflater().inflate(R.layout.list_item_header_video, parentView, false);

        LinearLayout collectView = (LinearLayout)viewGroup.findViewById(R.id.collect_layout);
        LinearLayout shareView = (LinearLayout)viewGroup.findViewById(R.id.share_layout);
        LinearLayout recommendView = (LinearLayout)viewGroup.findViewById(R.id.recommend_layout);
        LinearLayout reportView = (LinearLayout)viewGroup.findViewById(R.id.report_layout);

        mVideoTitleView = (TextView) viewGroup.findViewById(R.id.video_title);

        TextView videoViewsCountView = (TextView) viewGroup.findViewById(R.id.video_view_count);

        mVideoRecommendView = (TextView) viewGroup.findViewById(R.id.video_recommend);

        TextView videoUploadAuthorView = (TextView) viewGroup.findViewById(R.id.video_upload_author);
        TextView videoUploadTimeView = (TextView) viewGroup.findViewById(R.id.video_upload_time);
        mVideoDescriptionShortView = (TextView) viewGroup.findViewById(R.id.video_description_short);

        mRelatedVideoView = (TextView) viewGroup.findViewById(R.id.related_video);
        mMessageBoardView = (TextView) viewGroup.findViewById(R.id.message_board);

        mVideoTitleView.setText(mVideoInfo.getSubject());
        videoViewsCountView.setText(mVideoInfo.getViews());
        mVideoRecommendView.setText(mVideoInfo.getRecommend());
        videoUploadAuthorView.setText(mVideoInfo.getUploadAuthor());
        // getCustomDateFormat returns null when the upload time does not parse, and string
        // concatenation then shows the text "null" before the release label.
        videoUploadTimeView.setText(getCustomDateFormat(mVideoInfo.getUploadTime()) + " " + getString(R.string.text_release));
        mVideoDescriptionShortView.setText(mVideoInfo.getDescription());

        mVideoTitleView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        recommendView.setOnClickListener(this);
        reportView.setOnClickListener(this);

        // These run after the fields above are bound, and the detail block they fill starts in
        // whatever visibility the layout gives it.
        setVideoInfoLayout(viewGroup);
        setVideoTagLayout(viewGroup);

        return viewGroup;
    }

    /**
     * In the related-video list the related tab is highlighted with the indicator line, and only
     * the message-board label gets a click listener. The false passed to addHeaderView makes the
     * header non-selectable.
     */
    public void addHeaderForListView(ListView parentView) {
        ViewGroup viewGroup = getHeaderView(parentView);

        mRelatedVideoView.setTextColor(getResources().getColor(R.color.basic_color));
        mRelatedVideoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line_tab_indicator);

        mMessageBoardView.setOnClickListener(this);

        parentView.addHeaderView(viewGroup, null, false);
    }

    /**
     * This mirrors addHeaderForListView. The message-board tab is highlighted, and only the
     * related-video label is clickable.
     */
    public void addHeaderForExpListView(ExpandableListView parentView) {
        ViewGroup viewGroup = getHeaderView(parentView);

        mMessageBoardView.setTextColor(getResources().getColor(R.color.basic_color));
        mMessageBoardView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line_tab_indicator);

        mRelatedVideoView.setOnClickListener(this);

        parentView.addHeaderView(viewGroup, null, false);
    }

    /**
     * mVideoDetailLayout is kept in a field because the title click shows and hides it, swapping
     * it with the short description.
     */
    private void setVideoInfoLayout(ViewGroup viewGroup) {
        mVideoDetailLayout = (LinearLayout) viewGroup.findViewById(R.id.video_detail);
        TextView videoDescriptionView = (TextView) viewGroup.findViewById(R.id.video_description);
        FlowLayout topicFlowLayout = (FlowLayout) viewGroup.findViewById(R.id.topic_flowlayout);
        FlowLayout teamFlowLayout = (FlowLayout) viewGroup.findViewById(R.id.team_flowlayout);

        videoDescriptionView.setText(mVideoInfo.getDescription());

        // Topic and team entries come from the lists inside mVideoInfo, which GetVideoInfoTask
        // fills from the "topic" and "team" JSON arrays.
        setUpVideoInfoContent(topicFlowLayout, mVideoInfo.getTopicContentItem());
        setUpVideoInfoContent(teamFlowLayout, mVideoInfo.getTeamContentItem());
    }

    // Each inflated row shows two consecutive items side by side
    private void setUpVideoInfoContent(FlowLayout flowLayout, ArrayList<VideoInfo.ContentItem> items) {
        // i steps by 2, so with 5 items rows start at i = 0, 2 and 4. The last row fills only
        // title1 and content1, and title2 and content2 keep the layout's own text.
        for (int i = 0; i < items.size(); i += 2) {
            LinearLayout linearLayout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.flowlayout_video_info, flowLayout, false);
            // Rows after the first get a 24-pixel top margin, and setMargins takes raw pixels, not
            // dp. The cast is valid because inflating with flowLayout as parent gives the view
            // FlowLayout's params.
            if (i > 0) {
                FlowLayout.LayoutParams params = (FlowLayout.LayoutParams) linearLayout.getLayoutParams();
                params.setMargins(0, 24, 0, 0);
                linearLayout.setLayoutParams(params);
            }

            TextView tv1 = (TextView) linearLayout.findViewById(R.id.title1);
            TextView tv2 = (TextView) linearLayout.findViewById(R.id.content1);
            TextView tv3 = (TextView) linearLayout.findViewById(R.id.title2);
            TextView tv4 = (TextView) linearLayout.findViewById(R.id.content2);

            tv1.setText(items.get(i).getTitle());
            tv2.setText(items.get(i).getContent());
            if (i+1 < items.size()) {
                tv3.setText(items.get(i+1).getTitle());
                tv4.setText(items.get(i+1).getContent());
            }
            flowLayout.addView(linearLayout);
        }

    }

    /**
     * One TextView is inflated per tag, in list order. Tapping a tag starts the intent from
     * getTagSearchIntent with the member id and that tag's id and name.
     */
    private void setVideoTagLayout(ViewGroup viewGroup) {
        FlowLayout tagFlowLayout = (FlowLayout) viewGroup.findViewById(R.id.tag_flowlayout);
        // The loop variable is final so the anonymous listener can capture the tag belonging to
        // its own view.
        for(final VideoTagListItem videoTagListItem: mVideoTagListItem) {
            TextView textView = (TextView) this.getActivity().getLayoutInflater().inflate(R.layout.video_tag_textview, tagFlowLayout, false);
            textView.setText(videoTagListItem.getName());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(getTagSearchIntent(mMemberId, videoTagListItem.getId(), videoTagListItem.getName()));
                }
            });
            tagFlowLayout.addView(textView);
        }
    }

    /**
     * The input is read as year-month-day, and the output joins year, month and day with the 年/月/日
     * characters. SimpleDateFormat.parse reads from the start and may ignore trailing text, such
     * as a time after the date. A string that does not start with a parsable date returns null.
     */
    private String getCustomDateFormat(String strDate) {
        String resultDateFormat = null;
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date parsedDate = originalFormat.parse(strDate);
            SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy年MM月dd日");
            resultDateFormat = desiredFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return resultDateFormat;
    }

    /**
     * The intent carries the numeric id, the YouTube id and the type under the keys "video_id",
     * "youtube_video_id" and "video_type".
     */
    @Override
    public Intent getVideoDetailIntent(int videoId, String youtubeVideoId, String videoType) {
        Intent intent = new Intent(this.getActivity(), VideoDetailActivity.class);
        intent.putExtra("video_id", videoId);
        intent.putExtra("youtube_video_id", youtubeVideoId);
        intent.putExtra("video_type", videoType);
        return intent;
    }

    /**
     * A fresh dialog view is inflated on each call, so the five stars are rebound each time. A
     * non-empty mr_score preloads the member's earlier rating. Integer.valueOf throws
     * NumberFormatException if mr_score is not a plain integer.
     */
    private void showRecommendDialog() {
        mRecommendDialogView = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_recommend_layout, null);
        mRecommendDialogView.findViewById(R.id.star_1).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_2).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_3).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_4).setOnClickListener(this);
        mRecommendDialogView.findViewById(R.id.star_5).setOnClickListener(this);
        if (!TextUtils.isEmpty(mVideoInfo.getMrScore()))
            updateRecommendView(Integer.valueOf(mVideoInfo.getMrScore()));
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_recommend_score)
                .setView(mRecommendDialogView)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A score of 0 means no star was chosen, so OK closes the dialog without
                        // sending anything.
                        if (mRecommendScore >= 1)
                            doSetRecommendPointTask();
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
     * Every child of the dialog layout is cast to ImageView, so the layout must contain only the
     * star images. For num = 3, index is 2, so children 0 to 2 become filled and children 3 and 4
     * become outlines.
     */
    private void updateRecommendView(int num) {
        int index = num - 1;
        for (int i = 0; i < mRecommendDialogView.getChildCount(); i++) {
            ImageView imageView = (ImageView) mRecommendDialogView.getChildAt(i);
            if (i <= index)
                imageView.setImageResource(R.drawable.ic_star_black_48dp);
            else
                imageView.setImageResource(R.drawable.ic_star_border_black_48dp);
        }

        // The score is stored only after the icons are drawn. It is the value
        // doSetRecommendPointTask later sends.
        mRecommendScore = num;
    }

    @Override
    public void onClick(View view) {
        int index;
        switch (view.getId()) {
            case R.id.star_1:
            case R.id.star_2:
            case R.id.star_3:
            case R.id.star_4:
            case R.id.star_5:
                // Each star's tag is a zero-based number stored as a string. Tag "2" gives index 2
                // and a score of 3, and a missing or non-numeric tag throws.
                index = Integer.valueOf((String)view.getTag());
                updateRecommendView(index + 1);
                break;
            case R.id.video_title:
                // Tapping the title alternates between the one-line short description and the full
                // detail block. Exactly one of the two is visible after each tap.
                if (mVideoDetailLayout.getVisibility() == View.VISIBLE) {
                    mVideoDescriptionShortView.setVisibility(View.VISIBLE);
                    mVideoDetailLayout.setVisibility(View.GONE);
                } else {
                    mVideoDescriptionShortView.setVisibility(View.GONE);
                    mVideoDetailLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.collect_layout:
                // Collect, share and recommend check login first. Without it they show the same
                // login prompt with a single OK button.
                if (MemberPrefUtils.isLogin(getActivity()))
                    collectUtils.showCollectDialog(getActivity(), mMemberId, String.valueOf(mVideoInfo.getId()));
                else
                    showAlertDialog(getString(R.string.login_first), null, getString(R.string.action_ok), null);
                break;
            case R.id.share_layout:
                if (MemberPrefUtils.isLogin(getActivity()))
                    CommonUtils.shareTextTo(getActivity(), mVideoInfo.getVideoUrl());
                else
                    showAlertDialog(getString(R.string.login_first), null, getString(R.string.action_ok), null);
                break;
            case R.id.recommend_layout:
                if (MemberPrefUtils.isLogin(getContext()))
                    showRecommendDialog();
                else
                    showAlertDialog(getString(R.string.login_first), null, getString(R.string.action_ok), null);
                break;
            case R.id.report_layout:
                // The report screen receives the video's id under the key "tag_id".
                Intent intent = new Intent(getActivity(), VideoReportActivity.class);
                intent.putExtra("tag_id", mVideoInfo.getId());
                startActivity(intent);
                break;
            case R.id.message_board:
                // The header only posts the event. Acting on it is left to EventBus subscribers.
                EventBus.getDefault().post(new CommonEvent(VideoDetailActivity.FRAGMENT_MESSAGE_BOARD));
                break;
            // This mirrors the message-board case and asks subscribers to switch to the
            // related-video fragment.
            case R.id.related_video:
                EventBus.getDefault().post(new CommonEvent(VideoDetailActivity.FRAGMENT_RELATED_VIDEO));
                break;
            default:
                break;
        }
    }

    /**
     * The getters and setters hand out and store the list and object references themselves.
     * Changes a caller makes later show up here, up to the next header build.
     */
    public ArrayList<CollectListItem> getCollectListItem() {
        return mCollectListItem;
    }

    public void setCollectListItem(ArrayList<CollectListItem> collectListItem) {
        mCollectListItem = collectListItem;
    }

    public ArrayList<VideoTagListItem> getVideoTagListItem() {
        return mVideoTagListItem;
    }

    public void setVideoTagListItem(ArrayList<VideoTagListItem> videoTagListItem) {
        mVideoTagListItem = videoTagListItem;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public void setVideoInfo(VideoInfo mVideoInfo) {
        this.mVideoInfo = mVideoInfo;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public void setMemberId(String memberId) {
        mMemberId = memberId;
    }

    /**
     * The rating is sent with item type "v" and the current mRecommendScore.
     */
    private void doSetRecommendPointTask() {
        mSetRecommendPointTask = new SetRecommendPointTask(mMemberId, mVideoInfo.getId(), "v", mRecommendScore);
        mSetRecommendPointTask.execute((Void) null);
    }

    private void doGetVideoInfoTask() {
        mGetVideoInfoTask = new GetVideoInfoTask(mVideoInfo.getId(), mMemberId);
        mGetVideoInfoTask.execute((Void) null);
    }

    private void doGetCollectListTask() {
        collectUtils.getCollectList(mMemberId);
        collectUtils.showCollectDialog(getActivity(), mMemberId, String.valueOf(mVideoInfo.getId()));
    }

    /**
     * The progress indicator is shown before the request and hidden in both onPostExecute and
     * onCancelled, so it is cleared however the task ends.
     */
    public class SetRecommendPointTask extends AsyncTask<Void, Void, JSONObject> {

        int videoId, score;
        String memberId, type;

        public SetRecommendPointTask(String memberId, int videoId, String type, int score) {
            this.memberId = memberId;
            this.videoId = videoId;
            this.type = type;
            this.score = score;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BaseVideoDetailFragment.this.showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // All four values go to the server as strings. A null memberId is put into the map as
            // null.
            HashMap<String, String> parameter = new HashMap<String, String>();
            parameter.put("memberId", memberId);
            parameter.put("itemId", String.valueOf(videoId));
            parameter.put("type", type);
            parameter.put("score", String.valueOf(score));

            return SQLUtils.makeHttpRequest(SQLUtils.URL_SET_RECOMMEND_POINT, "POST", parameter);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            mSetRecommendPointTask = null;
            BaseVideoDetailFragment.this.showProgress(false);
            // A null response is ignored, and no message is shown.
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    // Only "success" and "fail" are handled, and any other status is ignored. A
                    // missing "status" or "message" key throws JSONException, which is caught and
                    // printed.
                    if (TextUtils.equals(result, "success")) {
                        // After a successful rating the video info is fetched again, so the
                        // recommend count on screen reflects the new score.
                        doGetVideoInfoTask();
                    }
                    else if (TextUtils.equals(result, "fail")) {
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
            BaseVideoDetailFragment.this.showProgress(false);
        }
    }

    /**
     * Unlike the rating task, this task shows no progress indicator, and its onPreExecute only
     * calls super.
     */
    public class GetVideoInfoTask extends AsyncTask<Void, Void, JSONObject> {

        int mVideoId;
        String mMemberId;

        public GetVideoInfoTask(int videoId, String memberId) {
            mVideoId = videoId;
            mMemberId = memberId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> parameter = new HashMap<String, String>();
            parameter.put("videoId", String.valueOf(mVideoId));
            parameter.put("memberId", mMemberId);

            // The request is a POST with videoId and memberId, and the JSON result reaches
            // onPostExecute on the UI thread.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_VIDEO_INFO, "POST", parameter);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            mGetVideoInfoTask = null;
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONObject data = jobj.getJSONObject("data");
                        JSONObject infoData = data.getJSONObject("info");
                        JSONArray topicData = data.getJSONArray("topic");
                        JSONArray teamData = data.getJSONArray("team");

                        // A new VideoInfo replaces the old object, so anything holding the
                        // previous reference keeps the old values. Any missing key in "info"
                        // throws JSONException, which leaves mVideoInfo unchanged.
                        mVideoInfo = new VideoInfo(
                                infoData.getInt("v_id"),
                                infoData.getString("v_url"),
                                infoData.getString("video_videoid"),
                                infoData.getString("video_type"),
                                infoData.getString("video_photo"),
                                infoData.getString("v_subject"),
                                infoData.getString("v_description"),
                                infoData.getString("v_classify"),
                                infoData.getString("v_uploadauthor"),
                                infoData.getString("v_uploadtime"),
                                infoData.getString("v_playingtime"),
                                infoData.getString("v_score"),
                                infoData.getString("v_views"),
                                infoData.getString("v_messages"),
                                infoData.getString("v_interesting"),
                                infoData.getString("v_boring"),
                                infoData.getString("v_touching"),
                                infoData.getString("v_recommend"),
                                infoData.getString("v_collect"),
                                infoData.getString("mr_score"));

                        JSONObject jsonData;
                        // Topic and team entries are appended in array order to the new object's
                        // lists, each built from that entry's "title" and "content".
                        for (int i = 0; i < topicData.length(); i++) {
                            jsonData = topicData.getJSONObject(i);
                            mVideoInfo.getTopicContentItem().add(new VideoInfo.ContentItem(jsonData.getString("title"), jsonData.getString("content")));
                        }
                        for (int i = 0; i < teamData.length(); i++) {
                            jsonData = teamData.getJSONObject(i);
                            mVideoInfo.getTeamContentItem().add(new VideoInfo.ContentItem(jsonData.getString("title"), jsonData.getString("content")));
                        }

                        // Only the recommend count is refreshed on screen. Title, views,
                        // description and the topic and team grids keep the values from when the
                        // header was built.
                        mVideoRecommendView.setText(mVideoInfo.getRecommend());

                    }
                    else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on cancel matches onPostExecute, so the reference is dropped
            // either way.
            mGetVideoInfoTask = null;
        }
    }

}
