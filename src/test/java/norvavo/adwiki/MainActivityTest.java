/*
 * Runs the home screen end to end: its five tabs, the drawer and back stack, the ranking, find
 * advertisement and discovery lists with their paging, filters and row menus, and the privacy
 * dialog. It also checks what happens when replies are held or arrive after the app has closed.
 * Most tests start the app with or without a member id, pick a tab with tab, and poll row counts
 * and titles with waitFor, because the lists fill from server replies. pick, pullUp and menu act
 * like a user on filter dialogs, the pull-to-load layout and row popups, while folderVideos and
 * privacy query the server directly to check what a tap changed.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.TabPagerAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts to home with its five tabs and the stand-in server's ranking rows; a drawer row
 * opens its screen on the back stack, and back returns to home.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {



    @Test
    public void startsToHomeAndDrawerRowOpensItsScreen() throws Exception {
        TestSupport.startServer();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the home pager ensures HomeFragment's view has been built before it is
        // inspected.
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpager) != null);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        final ListView ranking = (ListView) ((TabPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
        TestSupport.waitFor(() -> ranking.getAdapter().getCount() > 0);
        // The most viewed seed video comes first.
        assertEquals("回家的路", ((TextView) ranking.getAdapter().getView(0, null, ranking).findViewById(R.id.video_title)).getText().toString());

        // Logged out, the last drawer row is login/register.
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        drawerList.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.drawer_item).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginRegisterFragment);

        // Back pops the login/register transaction, which leaves HomeFragment in the container
        // again.
        activity.onBackPressed();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    @Test
    public void rankingTabNumbersAcrossPagesAndFiltersKeepTheCategory() throws Exception {
        MainActivity activity = startApp(null);
        View tab = tab(activity, 0);
        ListView list = (ListView) tab.findViewById(R.id.listview);
        // Five rows make up the first page.
        TestSupport.waitFor(() -> list.getCount() == 5);
        // A pull from the top loads nothing and stops its spinner, so the bottom pull still pages.
        ((SwipyRefreshLayout) tab.findViewById(R.id.ranking_swipe_layout)).setRefreshing(true);
        ((RankingFragment) ((TabPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter()).getItem(0))
                .onRefresh(SwipyRefreshLayoutDirection.TOP);
        // The idle lets the top pull's work and the end of its spinner finish before the bottom
        // pull starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pullUp(tab);
        TestSupport.waitFor(() -> list.getCount() == 10);
        // Rank numbers continue onto the second page, so row index 5 shows 6, not 1.
        assertEquals("6", text(list, 5, R.id.video_ranking));

        // Category 搞笑 (tag 22), then sort by recommendations: the category stays.
        pick(tab.findViewById(R.id.category_layout), 1);
        TestSupport.waitFor(() -> list.getCount() == 3);
        pick(tab.findViewById(R.id.sort_layout), 1);
        TestSupport.waitFor(() -> text(list, 0, R.id.video_title).equals("夜市之王"));
        assertEquals(3, list.getCount());
        assertEquals("早餐店的秘密", text(list, 2, R.id.video_title));
        pick(tab.findViewById(R.id.upload_time_layout), 1);
        // Upload-time row 1 narrows the category's three rows to one.
        TestSupport.waitFor(() -> list.getCount() == 1);

        list.performItemClick(null, 0, 0);
        // Tapping the row starts the player with the video's id in the video_id extra. The 0
        // default is returned only if the extra is absent.
        assertEquals(12, shadowOf(activity).getNextStartedActivity().getIntExtra("video_id", 0));
    }

    @Test
    public void findAdvertisementTabFiltersByCountryIndustriesAndSort() throws Exception {
        MainActivity activity = startApp(null);
        View tab = tab(activity, 1);
        ListView list = (ListView) tab.findViewById(R.id.listview);
        // The first page has ten rows, and the bottom pull adds the last two.
        TestSupport.waitFor(() -> list.getCount() == 10);
        assertEquals("夜市之王", text(list, 0, R.id.video_title));
        pullUp(tab);
        TestSupport.waitFor(() -> list.getCount() == 12);

        pick(tab.findViewById(R.id.country_layout), 0);
        // Country row 0 narrows the list to five rows.
        TestSupport.waitFor(() -> list.getCount() == 5);
        // Industries 汽車 and 食品飲料, Done.
        AlertDialog industries = pick(tab.findViewById(R.id.industry_layout), 0);
        // Row 1 is checked in addition to row 0, which pick already clicked.
        industries.getListView().performItemClick(null, 1, 1);
        industries.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The two industries leave four of the five rows.
        TestSupport.waitFor(() -> list.getCount() == 4);
        // Unchecking one and cancelling keeps both.
        pick(tab.findViewById(R.id.industry_layout), 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The count must still be 4 after sorting, which shows that the cancelled dialog kept both
        // industries and that sorting kept the filters.
        pick(tab.findViewById(R.id.sort_layout), 0);
        TestSupport.waitFor(() -> text(list, 0, R.id.video_title).equals("回家的路"));
        assertEquals(4, list.getCount());
        assertEquals("山路上的約定", text(list, 2, R.id.video_title));
    }

    @Test
    public void discoveryTabAppendsTheMembersVideosToTheTopOnes() throws Exception {
        MainActivity activity = startApp("1");
        ListView list = (ListView) tab(activity, 2).findViewById(R.id.listview);
        // The three top videos come first and the member's videos follow, so row 3 is one of the
        // member's.
        TestSupport.waitFor(() -> list.getCount() == 5);
        assertEquals("回家的路", text(list, 0, R.id.video_title));
        assertEquals("夜市之王", text(list, 3, R.id.video_title));
    }

    @Test
    public void privacyDisagreeClosesTheAppAgreeIsNotAskedAgain() throws Exception {
        MainActivity first = startApp("2");
        // A null argument accepts whichever dialog shows first for member 2.
        privacyDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(first::isFinishing);

        // The first dialog is kept so the dialog from the second start can be told apart from it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        startApp("2");
        privacyDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server's privacy status for member 2 until it is no longer "success".
        TestSupport.waitFor(() -> !"success".equals(privacy("2")));
    }

    @Test
    public void videoRowMenuSharesTheUrlAndCollectsIntoANewFolder() throws Exception {
        MainActivity activity = startApp("1");
        ListView list = (ListView) tab(activity, 0).findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getCount() == 5);
        menu(list, 0, R.id.share_layout);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the video's youtu.be address, read from the intent wrapped inside the
        // chooser.
        assertEquals("https://youtu.be/stubVid0001", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The dialog's last row makes a new folder, named in the next one.
        menu(list, 0, R.id.favorite_layout);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        folders.performItemClick(null, folders.getCount() - 1, 0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(name.getWindow().getDecorView()).setText("回家系列");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new folder is looked up on the server, and its data must contain video 1.
        TestSupport.waitFor(() -> folderVideos("1", "回家系列").contains("\"v_id\":1,"));
    }

    @Test
    public void findAdvertisementSelectorsBeforeTheIndustriesArrive() throws Exception {
        // All replies are held, so the industry tap finds no choices yet.
        CountDownLatch replies = holdRequests();
        View tab = tab(startApp(null), 1);
        // The industry selector waits for its choices; a sort picked meanwhile is the first load's.
        tab.findViewById(R.id.industry_layout).performClick();
        pick(tab.findViewById(R.id.sort_layout), 0);
        // Released only after both taps. The first load then arrives already sorted by the picked
        // sort, with ten rows.
        replies.countDown();
        ListView list = (ListView) tab.findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getCount() == 10);
        assertEquals("回家的路", text(list, 0, R.id.video_title));
    }

    @Test
    public void discoveryShowsTheTopVideosWhileTheMembersAreLoading() throws Exception {
        CountDownLatch replies = holdRequests();
        ListView list = (ListView) tab(startApp("1"), 2).findViewById(R.id.listview);
        // A second latch is taken while the first still holds. Once the first is released, the
        // requests that follow wait on this one, which leaves only the three top videos on screen.
        CountDownLatch members = holdRequests();
        replies.countDown();
        // Both the adapter count and the ListView count must show three before the member's two
        // rows arrive.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getCount());
        members.countDown();
        TestSupport.waitFor(() -> list.getCount() == 5);
    }

    @Test
    public void homeClosedWithRepliesPendingTakesNoneOfThem() throws Exception {
        // A member not yet asked about privacy; pulls at the bottom of ranking and find
        // advertisement, then the app is closed within their half second, before the privacy
        // reply.
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), "4");
        // All replies are held, so the bottom pulls below are still pending when the activity is
        // destroyed.
        CountDownLatch replies = holdRequests();
        ActivityController<MainActivity> app = AccountJobsTest.start();
        Fragment drawer = app.get().getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        TabPagerAdapter pages = (TabPagerAdapter) ((ViewPager) app.get().findViewById(R.id.viewpager)).getAdapter();
        ((RankingFragment) pages.getItem(0)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        ((FindAdvertisementFragment) pages.getItem(1)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // The full pause, stop and destroy sequence runs while the replies are still held.
        app.pause().stop().destroy();
        replies.countDown();
        TestSupport.settle();
        // Half a second of main-looper time lets any reply handling that follows the release run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The drawer fragment, captured before destroy, must not be left registered on EventBus.
        assertFalse(EventBus.getDefault().isRegistered(drawer));
    }

    @Test
    public void overlappingProgressesAllClose() throws Exception {
        BaseFragment home = (BaseFragment) startApp(null).getSupportFragmentManager().findFragmentById(R.id.container);
        // Two progress shows followed by one hide must close both dialogs, the first one and the
        // latest one.
        home.showProgress(true);
        Dialog first = ShadowDialog.getLatestDialog();
        home.showProgress(true);
        home.showProgress(false);
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoRowMenuShowsOnARowRecycledAfterLogin() throws Exception {
        MainActivity activity = startApp(null);
        ListView list = (ListView) tab(activity, 0).findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getCount() == 5);
        // This row is built while logged out, so its menu button is gone.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.video_menu).getVisibility());
        MemberPrefUtils.setMID(activity, "1");
        // Passing the old row as convertView reuses it, so the menu's visibility must be set again
        // from the login state when the row is reused.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.video_menu).getVisibility());
    }

    @Test
    public void discoveryLoggedOutShowsTheTopVideosOnly() throws Exception {
        ListView list = (ListView) tab(startApp(null), 2).findViewById(R.id.listview);
        // When logged out, only the three top videos show, with no member rows after them.
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals("第一支口紅", text(list, 2, R.id.video_title));
    }


    /** Selects the home tab and returns its page. */
    static View tab(MainActivity activity, int position) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        Fragment page = ((TabPagerAdapter) pager.getAdapter()).getItem(position);
        // getItem returns the page fragment, whose view stays null until the pager has built it.
        TestSupport.waitFor(() -> page.getView() != null);
        return page.getView();
    }

    static String text(ListView list, int row, int id) {
        // Builds a fresh row view for the position without a convertView, so it reflects the
        // adapter's current data.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Opens a filter dialog (again, until its choices have arrived) and taps one of its rows. */
    static AlertDialog pick(View layout, int row) throws Exception {
        // A one-element array, so the lambda can replace the dialog between polls.
        AlertDialog[] dialog = new AlertDialog[1];
        TestSupport.waitFor(() -> {
            // Each retry dismisses the previous try's dialog, so only one stays open.
            if (dialog[0] != null) {
                dialog[0].dismiss();
            }
            layout.performClick();
            dialog[0] = (AlertDialog) ShadowDialog.getLatestDialog();
            // Passes once the list has more rows than the index; for row 1, that means at least
            // two.
            return dialog[0].getListView() != null && dialog[0].getListView().getCount() > row;
        });
        // Both the position and the id are the row index.
        dialog[0].getListView().performItemClick(null, row, row);
        return dialog[0];
    }

    /** A finger pulled up at the end of the page's list. */
    static void pullUp(View page) {
        ListView list = (ListView) page.findViewById(R.id.listview);
        // Scrolls to the last row so the layout sees the list at its bottom before the pull.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View swipy = page.findViewById(R.id.ranking_swipe_layout);
        long t = SystemClock.uptimeMillis();
        // The array holds pairs of action and y: down at 400, move to 300, up at 200, all at x
        // 100. Together they make an upward drag of 200 pixels.
        int[] ys = {MotionEvent.ACTION_DOWN, 400, MotionEvent.ACTION_MOVE, 300, MotionEvent.ACTION_UP, 200};
        for (int i = 0; i < ys.length; i += 2) {
            // The down time and the event time are both t, and the last argument is the meta
            // state.
            swipy.dispatchTouchEvent(MotionEvent.obtain(t, t, ys[i], 100, ys[i + 1], 0));
        }
        // Half a second of main-looper time lets the work started by the pull run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens a list row's menu and taps one of its items. */
    static void menu(ListView list, int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.video_menu).performClick();
        // The item is looked up in the popup window most recently shown for the app.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The videos (reply data as text) of the member's folder of that name, "" while there is none. */
    static String folderVideos(String memberId, String folderName) throws Exception {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        // The member's folders come from the collection endpoint, and each entry has an mf_name
        // and an mf_id.
        JSONArray folders = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT, "POST", pairs).getJSONArray("data");
        for (int i = 0; i < folders.length(); i++) {
            if (folders.getJSONObject(i).getString("mf_name").equals(folderName)) {
                // The folder id is added to the same pairs, so the second request sends both
                // memberId and folderId.
                pairs.put("folderId", folders.getJSONObject(i).getString("mf_id"));
                // Returns the data array as JSON text; for a folder holding video 1, it contains
                // "v_id":1,.
                return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT_FOLDER_VIDEO, "POST", pairs).getJSONArray("data").toString();
            }
        }
        return "";
    }

    /** The privacy dialog that shows after the one given. */
    static AlertDialog privacyDialog(AlertDialog before) throws Exception {
        // The dialog must differ from before and be showing. A null before accepts the first
        // dialog that shows.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String privacy(String memberId) throws Exception {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        // Returns the reply's status string as it is.
        return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_PRIVACY, "POST", pairs).getString("status");
    }
}
