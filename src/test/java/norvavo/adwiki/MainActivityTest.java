package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norvavo.adwiki.widget.TabPagerAdapter;

/**
 * The app starts to home with its five tabs and the stand-in server's ranking rows; a drawer row
 * opens its screen on the back stack, and back returns to home.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsToHomeAndDrawerRowOpensItsScreen() throws Exception {
        TestSupport.startServer();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

        activity.onBackPressed();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
