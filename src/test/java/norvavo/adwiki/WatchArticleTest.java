package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.ArticleListItem;
import norvavo.adwiki.widget.TabPagerAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * 看文章 from the logged-in drawer: three tabs (newest, most viewed, most recommended), five rows a
 * page from the stand-in server, a pull up at the bottom for the next page, a row opens the article.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchArticleTest extends TestSupport {

    private ActivityController<MainActivity> controller;
    private TabPagerAdapter tabs;

    @After
    public void tearDown() {
        // The tabs stay on the EventBus until destroyed; later tests share the bus.
        controller.pause().stop().destroy();
        MemberPrefUtils.clean(RuntimeEnvironment.getApplication());
    }

    private ListView[] openWatchArticle() throws Exception {
        TestSupport.startServer();
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), "1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        drawerList.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.drawer_item).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.tabs_viewpagers) != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tabs_viewpagers);
        tabs = (TabPagerAdapter) pager.getAdapter();
        final ListView[] lists = new ListView[3];
        for (int i = 0; i < 3; i++) {
            lists[i] = (ListView) tabs.getItem(i).getView().findViewById(R.id.lv_watch_article);
        }
        TestSupport.waitFor(() -> lists[0].getCount() == 5 && lists[1].getCount() == 5 && lists[2].getCount() == 5);
        assertEquals("推薦文章", ((TabLayout) activity.findViewById(R.id.tabs_screen)).getTabAt(2).getText());
        return lists;
    }

    @Test
    public void tabsListArticlesAndARowOpensIt() throws Exception {
        ListView[] lists = openWatchArticle();
        assertEquals("年終回顧：今年最打動人心的五支廣告", title(lists[0], 0));

        lists[0].performItemClick(null, 2, 0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WatchArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("blog_Id"));
    }

    /** Each tab keeps its own sort and pages; a top pull stops its spinner; past the end adds nothing. */
    @Test
    public void eachTabKeepsItsSortAndPages() throws Exception {
        final ListView[] lists = openWatchArticle();
        assertEquals(1, id(lists[0], 0));
        assertEquals(4, id(lists[1], 0));
        assertEquals(6, id(lists[2], 0));

        pullUp(lists[1]);
        TestSupport.waitFor(() -> lists[1].getCount() == 8);
        // The most viewed ends with the least viewed; the other tabs got no rows of it.
        assertEquals(5, id(lists[1], 7));
        assertEquals(5, lists[0].getCount());
        assertEquals(5, lists[2].getCount());

        // A pull down at the top (the spinner and call the layout makes) loads nothing and stops.
        final SwipyRefreshLayout swipy = (SwipyRefreshLayout) lists[1].getParent();
        swipy.setRefreshing(true);
        ((WatchArticleTabFragment) tabs.getItem(1)).onRefresh(SwipyRefreshLayoutDirection.TOP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(8, lists[1].getCount());
        assertFalse(swipy.isRefreshing());
        pullUp(lists[1]);
        TestSupport.waitFor(() -> !swipy.isRefreshing());
        assertEquals(8, lists[1].getCount());
    }

    /** Back on the screen, the earlier rows go at once (no tap reaches them) until page 1 comes again. */
    @Test
    public void resumeEmptiesTheRowsUntilPageOneComes() throws Exception {
        final ListView[] lists = openWatchArticle();
        controller.pause().resume();
        assertEquals(0, lists[0].getCount());
        TestSupport.waitFor(() -> lists[0].getCount() == 5);
    }

    /** Back within the half second after a pull. */
    @Test
    public void leavingRightAfterAPull() throws Exception {
        openWatchArticle();
        ((WatchArticleTabFragment) tabs.getItem(0)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Scrolled to the end, a finger pull up, then the app's 500 ms wait. */
    private static void pullUp(ListView list) {
        SwipyRefreshLayout swipy = (SwipyRefreshLayout) list.getParent();
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        swipy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        swipy.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        swipy.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static int id(ListView list, int row) {
        return ((ArticleListItem) list.getItemAtPosition(row)).getId();
    }

    private static String title(ListView list, int row) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(R.id.article_title)).getText().toString();
    }
}
