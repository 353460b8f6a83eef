package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts to home with its five tabs; a drawer row opens its screen on the back stack, and
 * back returns to home.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsToHomeAndDrawerRowOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // Logged out, the last drawer row is login/register.
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        drawerList.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.drawer_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginRegisterFragment);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
