package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import norvavo.adwiki.widget.TabPagerAdapter;

/**
 * The tracking list from the drawer and the track wall, home's fifth tab: a member's collections,
 * tracking and untracking, and a folder's videos; after logout, home's track wall is the empty page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest extends TestSupport {

    @Test
    public void trackedMemberCollectionsFolderAndUntrack() throws Exception {
        final MainActivity activity = MyListTest.startLoggedIn("1", "王小美");
        final ListView members = MyListTest.openDrawerRow(activity, 1, R.id.listview);
        assertEquals("追蹤清單", activity.getSupportActionBar().getTitle());
        assertEquals("陳大文", MyListTest.texts(members, R.id.user_name).get(0));
        assertEquals("共5部影片", MyListTest.texts(members, R.id.total_video).get(0));

        members.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> activity.findViewById(R.id.folder_name_text) != null);
        final ListView folders = (ListView) activity.findViewById(R.id.listview);
        assertEquals("陳大文的收藏", activity.getSupportActionBar().getTitle());
        assertEquals("美食", MyListTest.texts(folders, R.id.folder_name_text).get(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracked_button).getVisibility());

        // A folder opens its videos, without the public switch.
        folders.performItemClick(null, 1, 0);
        TestSupport.waitFor(() -> activity.findViewById(R.id.video_count_text) != null
                && ((ListView) activity.findViewById(R.id.listview)).getCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.collect_folder_track).getVisibility());
        activity.onBackPressed();
        TestSupport.waitFor(() -> activity.findViewById(R.id.tracked_button) != null);

        activity.findViewById(R.id.tracked_button).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.track_button).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tracked_button).getVisibility());
        activity.onBackPressed();
        TestSupport.waitFor(() -> activity.findViewById(R.id.total_video) == null && activity.findViewById(R.id.listview) != null
                && ((ListView) activity.findViewById(R.id.listview)).getCount() == 0);
    }

    @Test
    public void trackWallSortsAndOpensAMember() throws Exception {
        final MainActivity activity = MyListTest.startLoggedIn("1", "王小美");
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(4);
        ViewPager wall = (ViewPager) activity.findViewById(R.id.track_wall_viewpagers);
        String[] firsts = {"張志明", "陳大文", "林佳琪"};
        ListView list = null;
        for (int sort = 0; sort < 3; sort++) {
            list = (ListView) ((TabPagerAdapter) wall.getAdapter()).getItem(sort).getView().findViewById(R.id.tracking_listview);
            final ListView rows = list;
            TestSupport.waitFor(() -> rows.getCount() == 3);
            assertEquals(firsts[sort], MyListTest.texts(list, R.id.user_name_text).get(0));
        }
        assertEquals("6 部影片", MyListTest.texts(list, R.id.video_number_text).get(0));

        list.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> activity.findViewById(R.id.folder_name_text) != null);
        assertEquals("林佳琪的收藏", activity.getSupportActionBar().getTitle());
        assertEquals("經典廣告", MyListTest.texts((ListView) activity.findViewById(R.id.listview), R.id.folder_name_text).get(0));
    }

    @Test
    public void trackWallSortsAndAMembersCollectionsStayAfterTheScreenTurns() throws Exception {
        final ActivityController<MainActivity> app = MyListTest.startLoggedInApp("1", "王小美");
        ((ViewPager) app.get().findViewById(R.id.viewpager)).setCurrentItem(4);
        app.recreate();
        String[] firsts = {"張志明", "陳大文", "林佳琪"};
        ListView list = null;
        for (int sort = 0; sort < 3; sort++) {
            Fragment home = app.get().getSupportFragmentManager().findFragmentById(R.id.container);
            list = (ListView) page(page(home, R.id.viewpager, 4), R.id.track_wall_viewpagers, sort).getView().findViewById(R.id.tracking_listview);
            final ListView rows = list;
            TestSupport.waitFor(() -> rows.getCount() == 3);
            assertEquals(firsts[sort], MyListTest.texts(list, R.id.user_name_text).get(0));
        }

        list.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> app.get().findViewById(R.id.folder_name_text) != null);
        app.recreate();
        TestSupport.waitFor(() -> app.get().findViewById(R.id.folder_name_text) != null);
        assertEquals("林佳琪的收藏", app.get().getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.track_button).getVisibility());
        app.get().findViewById(R.id.track_button).performClick();
        TestSupport.waitFor(() -> app.get().findViewById(R.id.tracked_button).getVisibility() == View.VISIBLE);
        app.recreate();
        TestSupport.waitFor(() -> app.get().findViewById(R.id.folder_name_text) != null);
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.tracked_button).getVisibility());
        // Untracked again, as the seed has it.
        app.get().findViewById(R.id.tracked_button).performClick();
        TestSupport.waitFor(() -> app.get().findViewById(R.id.track_button).getVisibility() == View.VISIBLE);
    }

    /** The page a FragmentPagerAdapter shows at position, found by the tag that it gives it. */
    private static Fragment page(Fragment parent, int pagerId, int position) {
        return parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    @Test
    public void logoutReturnsHomeWithTheEmptyTrackWall() throws Exception {
        final MainActivity activity = MyListTest.startLoggedIn("1", "王小美");
        MyListTest.openDrawerRow(activity, 0, R.id.listview);
        // The drawer's last row, below the fold.
        activity.onDrawerItemSelected(null, 9, R.string.nav_logout);
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpager) != null);
        ViewPager home = (ViewPager) activity.findViewById(R.id.viewpager);
        home.setCurrentItem(4);
        assertNull(activity.findViewById(R.id.track_wall_viewpagers));
        TextView page = (TextView) ((TabPagerAdapter) home.getAdapter()).getItem(4).getView();
        assertEquals(activity.getString(R.string.login_first), page.getText().toString());
        // The new home's requests finish before the next test (their guards are app-wide).
        final ListView ranking = (ListView) ((TabPagerAdapter) home.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
        TestSupport.waitFor(() -> ranking.getCount() > 0);
    }
}
