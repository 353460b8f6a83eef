/*
 * Plays a video and shows its details. onCreate reads the video id, YouTube id and type from the
 * intent extras, starts the YouTube player fragment and begins a chain of VideoDetailTask
 * requests; each successful reply is parsed in onVideoData, which starts the next request. The
 * parsed info, tags, related videos and comments are kept in activity fields.
 * selectDisplayFragment passes those same lists to a new RelatedVideoListFragment or
 * MessageBoardFragment, first once the comments arrive and later whenever a CommonEvent comes in
 * on the EventBus while the activity is resumed. Once the info has loaded, back returns the video
 * to the caller as a result.
 */
package norvavo.adwiki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.CommonEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.ReplyHeadMessageListItem;
import norvavo.adwiki.widget.ReplyMessageListItem;
import norvavo.adwiki.widget.VideoInfo;
import norvavo.adwiki.widget.VideoListItem;
import norvavo.adwiki.widget.VideoTagListItem;

/**
 * 影片詳情頁
 */
public class VideoDetailActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {
    private static final String TAG = VideoDetailActivity.class.getSimpleName();

    /**
     * These values are compared with the CommonEvent request code in selectDisplayFragment. The
     * article screen's codes 2 and 3 leave the current fragment in place.
     */
    public static final int FRAGMENT_RELATED_VIDEO = 0;
    public static final int FRAGMENT_MESSAGE_BOARD = 1;

    // Each step of the request chain; the reply of one step starts the next.
    private static final int STEP_VIDEO_INFO = 0;
    private static final int STEP_VIDEO_TAG = 1;
    private static final int STEP_RELATED_VIDEO = 2;
    private static final int STEP_COMMENT_VIDEO = 3;
    private static final int STEP_SET_VIEWS = 4;

    /**
     * Related videos; this one list object is cleared and refilled, and RelatedVideoListFragment
     * holds it by reference.
     */
    private ArrayList<VideoListItem> mVideoListItem = new ArrayList<>();
    private ArrayList<VideoTagListItem> mVideoTagListItem = new ArrayList<>();
    /**
     * Comments for MessageBoardFragment; once loaded, index 0 is an empty placeholder item.
     */
    private List<ReplyHeadMessageListItem> mReplyHeadMessageListItem = new ArrayList<>();

    /**
     * Comes only from the intent extras; it is 0 if the extra is absent.
     */
    private int mVideoId;
    private String mYoutubeVideoId;
    private String mVideoType;
    private String mMemberId;

    /**
     * Null until the info reply is parsed; while it is null, onBackPressed sends no result.
     */
    private VideoInfo mVideoInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        initActionBar();

        // Read once and reused for the info request, the view-count request and both fragments.
        mMemberId = MemberPrefUtils.getMID(this);

        Bundle extras = getIntent().getExtras();
        // Without extras, neither the player nor the requests start; only the screen name is still
        // reported.
        if (extras != null) {
            mVideoId = extras.getInt("video_id");
            mYoutubeVideoId = extras.getString("youtube_video_id");
            mVideoType = extras.getString("video_type");
            // The player starts alongside the request chain; neither waits for the other.
            initPlayer();
            // 依序取得影片資訊、標籤、相關影片與留言
            HashMap<String, String> pairs = getVideoIdPairs();
            pairs.put("memberId", mMemberId);
            // First link: its reply reaches onVideoData as STEP_VIDEO_INFO, which sends the tag
            // request.
            new VideoDetailTask(this, SQLUtils.URL_GET_VIDEO_INFO, pairs, STEP_VIDEO_INFO).execute();
        }
        CommonUtils.sendTrackScreenNameToGA("看影片>內頁");
    }

    // Registered only while in front: a tab switch on a video opened from this one must not
    // reach this screen.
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

    @Override
    public void onBackPressed() {
        // Home shows this video in its small player once the user leaves (action 0).
        if (mVideoInfo != null) {
            Intent data = new Intent();
            data.putExtra("action", 0);
            data.putExtra("video_id", mVideoId);
            data.putExtra("youtube_video_id", mYoutubeVideoId);
            data.putExtra("video_title", mVideoInfo.getSubject());
            data.putExtra("video_type", mVideoType);
            data.putExtra("video_photo", mVideoInfo.getVideoPhoto());
            // RESULT_OK is set only when the info exists; otherwise the default canceled result
            // stands.
            setResult(Activity.RESULT_OK, data);
        }
        super.onBackPressed();
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // 啟用ToolBar上的左上角按鈕
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is hidden, so the toolbar carries only the up button.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow goes through onBackPressed, so it returns the same result as the
                // back key.
                onBackPressed();
            }
        });
    }

    private void initPlayer() {
        YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
        // The activity is the listener, so the video is cued in onInitializationSuccess.
        playerFragment.initialize(getString(R.string.youtube_api_key), this);
        getSupportFragmentManager().beginTransaction().replace(R.id.youtube_player, playerFragment).commit();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player already has its video, so it is cued only on a fresh start; cueVideo
        // loads it without starting playback.
        if (!wasRestored) {
            player.cueVideo(mYoutubeVideoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // A player failure is only logged; the data requests and the fragments still go ahead.
        Log.i(TAG, "YouTube player: " + result);
    }

    private HashMap<String, String> getVideoIdPairs() {
        // A new map per call, so the memberId that onCreate adds stays out of the later requests.
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("videoId", String.valueOf(mVideoId));
        return pairs;
    }

    /**
     * 決定顯示哪一個Fragment
     */
    private void selectDisplayFragment(int pos) {
        // Each call builds a new fragment and hands it the activity's own lists by reference.
        if (pos == FRAGMENT_RELATED_VIDEO) {
            RelatedVideoListFragment relatedVideoListFragment = RelatedVideoListFragment.newInstance(mMemberId);
            relatedVideoListFragment.setVideoListItem(mVideoListItem);
            relatedVideoListFragment.setVideoInfo(mVideoInfo);
            relatedVideoListFragment.setVideoTagListItem(mVideoTagListItem);
            setContentFragment(relatedVideoListFragment, false);
        } else if (pos == FRAGMENT_MESSAGE_BOARD) {
            MessageBoardFragment messageBoardFragment = MessageBoardFragment.newInstance(mMemberId);
            messageBoardFragment.setReplyHeadMessageListItem(mReplyHeadMessageListItem);
            messageBoardFragment.setVideoInfo(mVideoInfo);
            messageBoardFragment.setVideoTagListItem(mVideoTagListItem);
            setContentFragment(messageBoardFragment, false);
        }
    }

    /**
     * A CommonEvent's request code chooses the fragment, either FRAGMENT_RELATED_VIDEO or
     * FRAGMENT_MESSAGE_BOARD.
     */
    public void onEvent(CommonEvent event) {
        selectDisplayFragment(event.getmEventRequestCode());
    }

    // Each successful reply triggers the next request in turn: info, tags, related videos,
    // comments, then the view count. The page is shown once the comments have arrived.
    private void onVideoData(int step, JSONObject jobj) throws JSONException {
        JSONArray jArray;
        if (step == STEP_VIDEO_INFO) {
            // The info reply nests info, topic and team under data; if any is missing, the
            // JSONException ends this step before the tag request is sent.
            JSONObject data = jobj.getJSONObject("data");
            JSONObject infoData = data.getJSONObject("info");
            JSONArray topicData = data.getJSONArray("topic");
            JSONArray teamData = data.getJSONArray("team");
            // mVideoInfo is set only here, so the fragments and onBackPressed see it only after
            // this step succeeds.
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
            // Topic and team entries are title/content pairs, added to lists held by mVideoInfo in
            // reply order.
            for (int i = 0; i < topicData.length(); i++) {
                JSONObject jsonData = topicData.getJSONObject(i);
                mVideoInfo.getTopicContentItem().add(new VideoInfo.ContentItem(jsonData.getString("title"), jsonData.getString("content")));
            }
            for (int i = 0; i < teamData.length(); i++) {
                JSONObject jsonData = teamData.getJSONObject(i);
                mVideoInfo.getTeamContentItem().add(new VideoInfo.ContentItem(jsonData.getString("title"), jsonData.getString("content")));
            }
            // Tags, related videos and comments are asked for with the videoId alone.
            new VideoDetailTask(this, SQLUtils.URL_GET_VIDEO_TAG, getVideoIdPairs(), STEP_VIDEO_TAG).execute();
        } else if (step == STEP_VIDEO_TAG) {
            jArray = jobj.getJSONArray("data");
            // Cleared before filling, so a fragment already holding this list sees only this
            // reply's tags.
            mVideoTagListItem.clear();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonData = jArray.getJSONObject(i);
                mVideoTagListItem.add(new VideoTagListItem(
                        jsonData.getInt("t_id"),
                        jsonData.getString("t_name")
                ));
            }
            new VideoDetailTask(this, SQLUtils.URL_GET_RELATED_VIDEO, getVideoIdPairs(), STEP_RELATED_VIDEO).execute();
        } else if (step == STEP_RELATED_VIDEO) {
            jArray = jobj.getJSONArray("data");
            // Cleared for the same reason as the tags: RelatedVideoListFragment shares this list.
            mVideoListItem.clear();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonData = jArray.getJSONObject(i);
                mVideoListItem.add(new VideoListItem(
                        jsonData.getInt("v_id"),
                        jsonData.getString("v_url"),
                        jsonData.getString("video_videoid"),
                        jsonData.getString("v_subject"),
                        jsonData.getInt("v_views"),
                        jsonData.getString("v_playingtime"),
                        jsonData.getString("video_photo"),
                        jsonData.getString("video_type"),
                        jsonData.getString("view_status")
                ));
            }
            new VideoDetailTask(this, SQLUtils.URL_GET_COMMENT_VIDEO_LIST, getVideoIdPairs(), STEP_COMMENT_VIDEO).execute();
        } else if (step == STEP_COMMENT_VIDEO) {
            jArray = jobj.getJSONArray("data");
            // Index 0 is always the placeholder item (the post box), so real comments start at 1.
            mReplyHeadMessageListItem.clear();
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
                // Replies go under their head comment in reply order; an empty mm_replydata leaves
                // the comment with no replies.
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
                mReplyHeadMessageListItem.add(replyHeadMessageListItem);
            }
            // 更新點閱數, "v" is the item type sent with the view-count request.
            HashMap<String, String> pairs = new HashMap<>();
            // memberId, itemId and type make up the view-count request; onVideoData has no
            // STEP_SET_VIEWS branch, so its reply ends the chain.
            pairs.put("memberId", mMemberId);
            pairs.put("itemId", String.valueOf(mVideoId));
            pairs.put("type", "v");
            // The view count is sent without waiting: the related videos are shown right after,
            // not after this reply.
            new VideoDetailTask(this, SQLUtils.URL_SET_VIEWS, pairs, STEP_SET_VIEWS).execute();
            // 預設顯示相關影片
            selectDisplayFragment(FRAGMENT_RELATED_VIDEO);
        }
    }

    /**
     * One request of the chain. A null reply, a "fail" or a missing key stops the chain there.
     */
    private class VideoDetailTask extends AsyncTaskBase {
        /**
         * Picks the branch of onVideoData that handles this task's reply.
         */
        int step;

        public VideoDetailTask(Context context, String _URL, HashMap<String, String> pair, int step) {
            super(context, _URL, pair);
            this.step = step;
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // A reply that arrives after the user has left starts nothing more.
            if (jobj == null || isFinishing()) {
                return;
            }
            try {
                // A status other than success or fail is passed over silently, which also ends the
                // chain.
                String result = jobj.getString("status");
                if (TextUtils.equals(result, "success")) {
                    onVideoData(step, jobj);
                } else if (TextUtils.equals(result, "fail")) {
                    // On fail, the server's message is only logged; nothing is shown on screen.
                    Log.i(TAG, jobj.getString("message"));
                }
            } catch (JSONException e) {
                // Parsing runs inside onVideoData, so its JSONException lands here too and leaves
                // the lists only as far as they were filled.
                e.printStackTrace();
            }
        }
    }
}
