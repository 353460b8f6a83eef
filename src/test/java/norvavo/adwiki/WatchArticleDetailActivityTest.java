/*
 * Robolectric tests for WatchArticleDetailActivity against TestSupport's server. The two open
 * methods log in member "1", set up the activity, record its controller and poll until the
 * related-articles list exists. tearDown takes every recorded controller through pause, stop and
 * destroy, then clears the member prefs. Tests compare the screen with article info fetched
 * through SQLUtils. They check the intents started by taps on tags, related rows, share and
 * report. They also drive the star-rating dialog and post a comment and a reply on the message
 * board.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.ReplyHeadMessageListItem;
import norvavo.adwiki.widget.ReplyMessageListItem;

/**
 * The article screen: its header (counts, page, tags), related articles, recommend, share,
 * report and its message board, with the stand-in server's seed articles; member 1 logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchArticleDetailActivityTest extends TestSupport {

    /**
     * Every screen opened in the current test, in opening order; index 0 is the first screen, and
     * tearDown destroys them all.
     */
    private final List<ActivityController<WatchArticleDetailActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // A screen in front stays on the EventBus; later tests share the bus.
        for (ActivityController<WatchArticleDetailActivity> c : controllers) {
            // The screens go down the lifecycle in order so each leaves the bus before the next
            // test.
            c.pause().stop().destroy();
        }
        // Clearing the stored member keeps one test's login from reaching the next.
        MemberPrefUtils.clean(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens one article screen as member "1" and returns once the related list exists.
     */
    private WatchArticleDetailActivity open(Intent intent) throws Exception {
        TestSupport.startServer();
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), "1");
        ActivityController<WatchArticleDetailActivity> c = Robolectric.buildActivity(WatchArticleDetailActivity.class, intent).setup();
        // The controller is recorded before the wait, so tearDown still destroys the screen if
        // waitFor fails.
        controllers.add(c);
        final WatchArticleDetailActivity activity = c.get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.lv_related_blog) != null);
        return activity;
    }

    private WatchArticleDetailActivity open(String blogId) throws Exception {
        // The article id travels as a String extra under "blog_Id".
        return open(new Intent(RuntimeEnvironment.getApplication(), WatchArticleDetailActivity.class).putExtra("blog_Id", blogId));
    }

    @Test
    public void showsArticleCountsTheViewAndOpensTagsAndRelated() throws Exception {
        TestSupport.startServer();
        // The server is started first because info() needs it, and the count is read before
        // opening so the wait below can expect views + 1.
        final int views = info("2").getInt("b_views");
        WatchArticleDetailActivity activity = open("2");
        assertEquals("汽車廣告為什麼總愛拍回家的路", text(activity, R.id.article_title));
        assertEquals(String.valueOf(views), text(activity, R.id.article_view_count));
        assertEquals("ADwiki 編輯部", text(activity, R.id.article_upload_author));
        assertEquals("2017年12月25日 發佈", text(activity, R.id.article_upload_time));
        // The WebView loads the article page, whose URL ends in the article id: article 2 gives
        // "/page/article2".
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.article_detail)).getLastLoadedUrl().endsWith("/page/article2"));
        TestSupport.waitFor(() -> info("2").getInt("b_views") == views + 1);

        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.tag_flowlayout);
        assertEquals(3, tags.getChildCount());
        // The second tag opens SearchResultActivity with tag id 11 and name 汽車.
        tags.getChildAt(1).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(11, search.getIntExtra("tag_id", 0));
        assertEquals("汽車", search.getStringExtra("tag_name"));

        // The header, then the articles sharing a tag, the most shared first.
        ListView related = (ListView) activity.findViewById(R.id.lv_related_blog);
        // Four rows: the header plus three related articles.
        assertEquals(4, related.getCount());
        // Position 1 is the first related article past the header; its id arrives as the String
        // "1".
        related.performItemClick(null, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("blog_Id"));

        // The opened article fills its own screen only; the one below keeps its article.
        controllers.get(0).pause();
        // Reusing the started intent makes the second screen go through open too, so it is also
        // recorded and destroyed.
        WatchArticleDetailActivity second = open(next);
        assertEquals("年終回顧：今年最打動人心的五支廣告", text(second, R.id.article_title));
        assertEquals(2, ((ViewGroup) second.findViewById(R.id.tag_flowlayout)).getChildCount());
        assertEquals("汽車廣告為什麼總愛拍回家的路", text(activity, R.id.article_title));
    }

    @Test
    public void recommendRefreshesTheCountShareAndReport() throws Exception {
        final WatchArticleDetailActivity activity = open("3");
        // The recommend count is shown as a plain integer; parseInt throws if it is not one.
        final int count = Integer.parseInt(text(activity, R.id.article_recommend));
        activity.findViewById(R.id.recommend_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing four stars and pressing OK raises the count by one, not by four, so the number
        // counts recommendations.
        dialog.findViewById(R.id.star_4).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> text(activity, R.id.article_recommend).equals(String.valueOf(count + 1)));

        activity.findViewById(R.id.share_layout).performClick();
        // The share tap starts a chooser, and the real share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/page/article3"));

        activity.findViewById(R.id.report_layout).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen receives the article id 3 under the "tag_id" key.
        assertEquals(3, report.getIntExtra("tag_id", 0));
    }

    /** OK on a dialog with no star chosen, before and after a rating, sends no score. */
    @Test
    public void recommendWithoutAStarSendsNothing() throws Exception {
        final WatchArticleDetailActivity activity = open("4");
        final int count = Integer.parseInt(text(activity, R.id.article_recommend));
        // Before any rating, OK with no star must send nothing.
        okWithoutAStar(activity);
        activity.findViewById(R.id.recommend_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.star_2).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> text(activity, R.id.article_recommend).equals(String.valueOf(count + 1)));
        // After a rating, a fresh dialog must not reuse the earlier star: OK alone still sends
        // nothing.
        okWithoutAStar(activity);
    }

    /**
     * Opens the rating dialog, presses OK with no star, lets pending work run, and checks that no
     * newer dialog replaced it.
     */
    private static void okWithoutAStar(Activity activity) throws Exception {
        activity.findViewById(R.id.recommend_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Letting queued work finish first means a request, had one been made, would already have
        // shown its dialog.
        TestSupport.settle();
        // No request: no progress and no refusal shown after the dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void messageBoardShowsRepliesAndPostsAtOnce() throws Exception {
        // Article 1 has one seed comment with one reply.
        final WatchArticleDetailActivity activity = open("1");
        activity.findViewById(R.id.message_board).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.exp_list_view) != null);
        final ExpandableListView board = (ExpandableListView) activity.findViewById(R.id.exp_list_view);
        // The post row, then the seed comment with its reply.
        assertEquals(2, board.getExpandableListAdapter().getGroupCount());
        // The adapter's child item is read directly, not through a row view.
        assertEquals("我也是，配樂太好了。", ((ReplyMessageListItem) board.getExpandableListAdapter().getChild(1, 0)).getText());

        // Scrolled past the article header.
        board.setSelection(1);
        // Idling the main looper lets the list lay out the rows after the selection, so
        // findViewById can reach the post row.
        shadowOf(Looper.getMainLooper()).idle();
        EditText post = (EditText) board.findViewById(R.id.post_message);
        post.setText("好文章");
        post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A third group appears once the new post is in.
        TestSupport.waitFor(() -> board.getExpandableListAdapter().getGroupCount() == 3);
        // The newest post takes group 1, above the seed comment.
        assertEquals("好文章", ((ReplyHeadMessageListItem) board.getExpandableListAdapter().getGroup(1)).getText());

        // findViewById returns the first laid-out reply button, the one on the new post at group
        // 1.
        board.findViewById(R.id.reply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("謝謝");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply becomes child 0 of group 1.
        TestSupport.waitFor(() -> board.getExpandableListAdapter().getChildrenCount(1) == 1);
        assertEquals("謝謝", ((ReplyMessageListItem) board.getExpandableListAdapter().getChild(1, 0)).getText());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Posts blogId to the article-info URL and returns the "data" object, where callers read
     * b_views.
     */
    private static JSONObject info(String blogId) throws Exception {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("blogId", blogId);
        return SQLUtils.makeHttpRequest(SQLUtils.URL_GETARTICLEINFO, "POST", pairs).getJSONObject("data");
    }
}
