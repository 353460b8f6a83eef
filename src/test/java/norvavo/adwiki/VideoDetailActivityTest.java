/*
 * Robolectric tests that drive VideoDetailActivity against the server started by
 * TestSupport.startServer. The first test checks the header fields, the topic, team and tag rows,
 * the YouTube fragment's video id and the related list, and that opening the screen raises the
 * video's view count by exactly one, read back through SQLUtils. The other two open the message
 * board tab, logged in and logged out. The helpers are static and package-visible. start sets the
 * member before building the activity, and messageBoard needs an activity that has already loaded.
 * Every check after a request polls with TestSupport.waitFor.
 */
package norvavo.adwiki;

import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import norvavo.adwiki.utils.MemberPrefUtils;

import norvavo.adwiki.utils.SQLUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest extends TestSupport {



    @Test
    public void showsVideoTagsRelatedAndCountsTheView() throws Exception {
        // The server must be up before views() runs, because views() makes a real HTTP request.
        TestSupport.startServer();
        // The count is read before the screen opens, so the later wait can expect exactly one
        // more.
        final int views = views();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("video_id", 1).putExtra("youtube_video_id", "stubVid0001").putExtra("video_type", "youtube");
        // The controller is kept so the screen can be paused, stopped and resumed later; setup()
        // takes the activity through create, start and resume.
        ActivityController<VideoDetailActivity> controller = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        final VideoDetailActivity activity = controller.get();
        // The list view may not exist right after setup, so the test polls for it before reading
        // any field.
        TestSupport.waitFor(() -> activity.findViewById(R.id.listview) != null);
        ListView listView = (ListView) activity.findViewById(R.id.listview);

        assertEquals("回家的路", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        // The screen shows the count from before its own view is counted; the increment is awaited
        // separately further down.
        assertEquals(String.valueOf(views), text(activity, R.id.video_view_count));
        // The expected date is now minus three days (3 × 86,400,000 ms), so the text matches on
        // whatever day the test runs.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date(System.currentTimeMillis() - 3 * 86400000L)) + " 發佈",
                text(activity, R.id.video_upload_time));
        assertEquals("一台老車載著一家人回家過年。", text(activity, R.id.video_description));
        // Topic: country, industry, category, two a row; team: the uploader.
        ViewGroup topic = (ViewGroup) activity.findViewById(R.id.topic_flowlayout);
        assertEquals(2, topic.getChildCount());
        assertEquals("產業", ((TextView) topic.getChildAt(0).findViewById(R.id.title2)).getText().toString());
        assertEquals("汽車", ((TextView) topic.getChildAt(0).findViewById(R.id.content2)).getText().toString());
        assertEquals("ADwiki 編輯部", ((TextView) ((ViewGroup) activity.findViewById(R.id.team_flowlayout))
                .getChildAt(0).findViewById(R.id.content1)).getText().toString());
        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.tag_flowlayout);
        // The first of the three tag views holds 台灣.
        assertEquals(3, tags.getChildCount());
        assertEquals("台灣", ((TextView) tags.getChildAt(0)).getText().toString());
        // The fragment is looked up by its container id, and its video id must be the
        // youtube_video_id extra.
        assertEquals("stubVid0001", ((YouTubePlayerSupportFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.youtube_player)).getVideoId());
        // The header, then five videos sharing a tag, the most shared first.
        assertEquals(6, listView.getCount());
        // This polls the server until the view is counted, one above the value read at the start.
        TestSupport.waitFor(() -> views() == views + 1);

        // Position 0 is the header, so position 1 is the first related video, which must carry
        // video id 9.
        listView.performItemClick(null, 1, 0);
        Intent related = shadowOf(activity).getNextStartedActivity();
        assertEquals(9, related.getIntExtra("video_id", 0));
        // The related video's tab switch does not reach the stopped screen below, where its
        // commit would fail and EventBus would log it.
        controller.pause().stop();
        // A second detail screen for video 9 opens with member "0" while the first is stopped, and
        // its board tab is tapped.
        messageBoard(start(9, "0"));
        // An empty "Event" log means no delivery reached the stopped first screen.
        assertEquals(0, ShadowLog.getLogsForTag("Event").size());
        // The first screen is resumed before back is pressed, as it would be when the second
        // screen closes.
        controller.start().resume();
        activity.onBackPressed();
        // Going back returns action 0 and the video title to the caller.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("action", -1));
        assertEquals("回家的路", result.getStringExtra("video_title"));
    }

    /**
     * This posts videoId 1 and memberId "0" to the video-info URL and reads data.info.v_views; a
     * missing field makes getJSONObject or getInt throw.
     */
    private static int views() throws Exception {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("videoId", "1");
        pairs.put("memberId", "0");
        JSONObject reply = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_VIDEO_INFO, "POST", pairs);
        return reply.getJSONObject("data").getJSONObject("info").getInt("v_views");
    }

    @Test
    public void messageBoardShowsRepliesAndTakesPostsAndRepliesAtOnce() throws Exception {
        // Video 1 opens with member "1" logged in, then the board tab is tapped.
        ExpandableListView board = messageBoard(start(1, "1"));
        ExpandableListAdapter adapter = board.getExpandableListAdapter();
        // The post box, then the comments, newest first, each with its replies.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("老車好有味道", groupText(board, 1, R.id.message));
        // Only the older comment, group 2, has a reply.
        assertEquals(1, adapter.getChildrenCount(2));
        assertEquals("王小美", ((TextView) adapter.getChildView(2, 0, true, null, board).findViewById(R.id.name)).getText().toString());

        // The post box is group 0; an Enter key-up on its text field sends the typed text.
        EditText post = (EditText) adapter.getGroupView(0, true, null, board).findViewById(R.id.post_message);
        post.setText("好想回家");
        post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A fourth group appears once the post is added; being newest, it lands at group 1.
        TestSupport.waitFor(() -> adapter.getGroupCount() == 4);
        assertEquals("好想回家", groupText(board, 1, R.id.message));

        // Tapping reply on group 1 targets the post just made and opens a dialog.
        adapter.getGroupView(1, false, null, board).findViewById(R.id.reply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // editText, from TestSupport, finds the text field in the dialog's view tree.
        editText(dialog.getWindow().getDecorView()).setText("我也是");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply becomes child 0 of group 1.
        TestSupport.waitFor(() -> adapter.getChildrenCount(1) == 1);
        assertEquals("我也是", ((TextView) adapter.getChildView(1, 0, true, null, board).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void loggedOutMessageBoardSendsNothing() throws Exception {
        // Member "0" means no one is logged in.
        ExpandableListView board = messageBoard(start(1, "0"));
        EditText post = (EditText) board.getExpandableListAdapter().getGroupView(0, true, null, board).findViewById(R.id.post_message);
        post.setText("匿名留言");
        post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The reply button of the first comment is tapped as well, so both paths are checked by
        // the single dialog assertion.
        board.getExpandableListAdapter().getGroupView(1, false, null, board).findViewById(R.id.reply).performClick();
        // Neither the post's progress nor the reply dialog opened.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /**
     * This opens a detail screen for any video id as the given member and returns once its list
     * view exists.
     */
    static VideoDetailActivity start(int videoId, String memberId) throws Exception {
        TestSupport.startServer();
        // The member id is stored before the activity is built, so the screen sees it from its
        // first lifecycle call.
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), memberId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("video_id", videoId).putExtra("youtube_video_id", "stubVid000" + videoId).putExtra("video_type", "youtube");
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.listview) != null);
        return activity;
    }

    /** Taps the header's message board tab. */
    static ExpandableListView messageBoard(VideoDetailActivity activity) throws Exception {
        // The tab lives in the list header, so the header must already be shown.
        activity.findViewById(R.id.message_board).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.exp_list_view) != null);
        return (ExpandableListView) activity.findViewById(R.id.exp_list_view);
    }

    static String text(VideoDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This builds the group's view fresh, with a null convertView and not expanded, and reads the
     * TextView with the given id.
     */
    static String groupText(ExpandableListView board, int group, int id) {
        return ((TextView) board.getExpandableListAdapter().getGroupView(group, false, null, board).findViewById(id)).getText().toString();
    }
}
