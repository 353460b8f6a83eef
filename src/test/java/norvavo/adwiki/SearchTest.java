/*
 * Robolectric tests that drive search end to end against a stub server: the toolbar search action
 * in MainActivity, SearchResultActivity's tabbed results built on TabPagerAdapter, and a tag chip
 * on VideoDetailActivity. Each test starts the server through TestSupport, directly or through
 * results, before building an activity. Replies arrive asynchronously, so each test polls with
 * waitFor until its views and lists fill. The helpers share the setup: results builds the results
 * screen, tab reaches a pager page's view, and pullUp drags up from the end of a list to ask for
 * the next page. Search history lives in default SharedPreferences across tests, so the tests that
 * assert it seed it first.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.TabPagerAdapter;
import norvavo.adwiki.widget.VideoListItem;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search: the toolbar's search action with the hot and recent keywords, the three result tabs by
 * keyword or by tag with count, sort, paging and row taps, and a video's tag chip.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport {

    /**
     * The application context, used for the stored preferences and for explicit intents to the
     * activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchActionShowsHotAndHistoryKeywordsAndOpensResults() throws Exception {
        TestSupport.startServer();
        // The history is a JSON array string; seeding one keyword makes it the first row of the
        // recent list.
        CommonUtils.setSearchRecord(context, "[\"早餐\"]");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This goes through onOptionsItemSelected, which puts PreSearchFragment in the container;
        // its views exist only once that transaction runs, hence the wait.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        TestSupport.waitFor(() -> activity.findViewById(R.id.hot_search_lv) != null);
        final ListView hot = (ListView) activity.findViewById(R.id.hot_search_lv);
        // The hot keywords come from the stub server asynchronously, so the list is polled until
        // it has rows.
        TestSupport.waitFor(() -> hot.getCount() > 0);
        assertEquals("回家", hot.getItemAtPosition(0));
        assertEquals("早餐", ((ListView) activity.findViewById(R.id.search_record_lv)).getItemAtPosition(0));

        // A hot keyword row starts a search with the keyword as the tag_name extra.
        hot.performItemClick(null, 0, 0);
        assertEquals("回家", shadowOf(activity).getNextStartedActivity().getStringExtra("tag_name"));

        // The SearchView is the action view of the toolbar's search item; setQuery with submit
        // true runs onQueryTextSubmit, which starts SearchResultActivity.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        searchView.setQuery("夜市", true);
        Intent typed = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), typed.getComponent().getClassName());
        // Building the started intent runs the typed search, which appends the keyword after the
        // seeded one in the history.
        Robolectric.buildActivity(SearchResultActivity.class, typed).setup();
        assertEquals("[\"早餐\",\"夜市\"]", CommonUtils.getSearchRecord(context));
    }

    @Test
    public void keywordResultsCountPageSortAndOpenVideoAndArticleRows() throws Exception {
        // The asserts expect ten video results delivered five per page: the first page now, the
        // second after a pull.
        SearchResultActivity activity = results(new Intent().putExtra("tag_name", "的"));
        View videos = tab(activity, 0);
        final ListView list = (ListView) videos.findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getCount() == 5);
        assertEquals("共 10 個結果", ((TextView) videos.findViewById(R.id.total_result)).getText().toString());

        // The second page is appended, so 5 + 5 = 10 rows.
        pullUp(list);
        TestSupport.waitFor(() -> list.getCount() == 10);

        // Upload time, newest first, from page 1 again.
        videos.findViewById(R.id.sort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // A new sort restarts from page 1, so the count falls back to 5 and the first row is video
        // 12.
        TestSupport.waitFor(() -> list.getCount() == 5);
        list.performItemClick(null, 0, 0);
        assertEquals(12, shadowOf(activity).getNextStartedActivity().getIntExtra("video_id", 0));

        // The articles tab loads on its own; a row opens the article detail with its id as the
        // string extra blog_Id.
        final ListView articles = (ListView) tab(activity, 1).findViewById(R.id.listview);
        TestSupport.waitFor(() -> articles.getCount() == 5);
        articles.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("blog_Id"));
        // The row menu is for members.
        MemberPrefUtils.setMID(context, "1");
        // The share item opens a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent that
        // carries the text.
        MainActivityTest.menu(articles, 0, R.id.share_layout);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/page/article1"));
    }

    @Test
    public void videoTagChipOpensTagResultsAndMemberOpensCollections() throws Exception {
        TestSupport.startServer();
        MemberPrefUtils.setMID(context, "2");
        // Its tag chips are added to tag_flowlayout once the detail loads, hence the wait below.
        Intent intent = new Intent(context, VideoDetailActivity.class)
                .putExtra("video_id", 1).putExtra("youtube_video_id", "stubVid0001").putExtra("video_type", "youtube");
        final VideoDetailActivity video = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> video.findViewById(R.id.tag_flowlayout) != null);
        ((android.view.ViewGroup) video.findViewById(R.id.tag_flowlayout)).getChildAt(0).performClick();
        Intent tagIntent = shadowOf(video).getNextStartedActivity();
        // The first chip gives tag id 1, so the results screen runs a tag search rather than a
        // keyword one.
        assertEquals(1, tagIntent.getIntExtra("tag_id", -1));

        final SearchResultActivity activity = results(tagIntent);
        final View videos = tab(activity, 0);
        TestSupport.waitFor(() -> ((ListView) videos.findViewById(R.id.listview)).getCount() == 5);
        assertEquals("共 5 個結果", ((TextView) videos.findViewById(R.id.total_result)).getText().toString());

        final ListView members = (ListView) tab(activity, 2).findViewById(R.id.listview);
        // Row 2 of the members tab is a member that member 2 already tracks, so the opened
        // collection page shows the tracked button.
        TestSupport.waitFor(() -> members.getCount() == 3);
        // Member 2 already tracks 張志明.
        members.performItemClick(null, 2, 0);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrackingCollectFragment);
        assertEquals("張志明", ((TextView) activity.findViewById(R.id.user_name_text_collect)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracked_button).getVisibility());
        // Back pops the collection page and the tag search fragment returns with its tabs visible
        // again.
        activity.onBackPressed();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchTagFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void onlyKeywordSearchesJoinTheHistory() throws Exception {
        CommonUtils.setSearchRecord(context, "");
        // A tag_id makes this a tag search, which leaves the history untouched.
        results(new Intent().putExtra("tag_id", 1).putExtra("tag_name", "台灣"));
        assertEquals("", CommonUtils.getSearchRecord(context));
        results(new Intent().putExtra("tag_name", "冰箱"));
        // The same keyword searched twice is stored twice.
        results(new Intent().putExtra("tag_name", "冰箱"));
        assertEquals("[\"冰箱\",\"冰箱\"]", CommonUtils.getSearchRecord(context));
    }

    /** A sort picked while the next page loads: the old rows go at once, and only the new sort's first page comes. */
    @Test
    public void aSortChangeDropsThePageStillLoading() throws Exception {
        SearchResultActivity activity = results(new Intent().putExtra("tag_name", "的"));
        View videos = tab(activity, 0);
        final ListView list = (ListView) videos.findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getCount() == 5);
        pullUp(list);
        videos.findViewById(R.id.sort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // The old rows are cleared as soon as the sort is picked, before any reply.
        assertEquals(0, list.getCount());
        // After settling, the page that was loading and the new first page have both replied, yet
        // only the new sort's five rows are shown.
        TestSupport.settle();
        assertEquals(5, list.getCount());
        assertEquals(12, ((VideoListItem) list.getItemAtPosition(0)).getId());
    }

    /** A bottom pull that gets no reply stops its spinner, so the next pull still pages. */
    @Test
    public void aBottomPullWithoutReplyStopsItsSpinner() throws Exception {
        SearchResultActivity activity = results(new Intent().putExtra("tag_name", "的"));
        final ListView list = (ListView) tab(activity, 0).findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getCount() == 5);
        TestSupport.settle();
        // The searchData handler is swapped for null during the pull and put back in finally, so
        // later pulls get replies even if the pull throws.
        StubServer.Api search = StubServer.on("searchData", null);
        try {
            pullUp(list);
            TestSupport.settle();
        } finally {
            StubServer.on("searchData", search);
        }
        // The swipe layout is the list's parent; its spinner must be off for the next pull to page
        // again.
        assertFalse(((SwipyRefreshLayout) list.getParent()).isRefreshing());
        pullUp(list);
        TestSupport.waitFor(() -> list.getCount() == 10);
    }

    /** Leaving the results within the half second after a pull. */
    @Test
    public void leavingRightAfterAPull() throws Exception {
        TestSupport.startServer();
        Intent intent = new Intent(context, SearchResultActivity.class).putExtra("member_id", "0").putExtra("tag_name", "的");
        ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.viewpager) != null);
        ((SearchListFragment) ((TabPagerAdapter) ((ViewPager) controller.get().findViewById(R.id.viewpager)).getAdapter())
                .getItem(0)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // The activity is torn down right after the refresh; idling half a second then runs any
        // delayed work of the pull against a destroyed activity, and the test passes if nothing
        // throws.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private SearchResultActivity results(Intent extras) throws Exception {
        TestSupport.startServer();
        // Every results screen gets member id "0"; the test's extras decide between a tag search
        // (tag_id present) and a keyword search (tag_name only).
        Intent intent = new Intent(context, SearchResultActivity.class).putExtra("member_id", "0").putExtras(extras);
        final SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpager) != null);
        return activity;
    }

    private static View tab(SearchResultActivity activity, int i) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Pages come from the adapter's own list by index; a page's view is null until the pager
        // has built it.
        return ((TabPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** The list scrolled to its end, then a finger pulling up. */
    private static void pullUp(ListView list) {
        // Selecting the last row scrolls the list to its end, where a bottom pull can start;
        // idling lays the list out.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp and drag the finger 300 pixels up, from y 400 to
        // 100.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100, 0));
        // Half a second of main-looper time lets the refresh start and send its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
