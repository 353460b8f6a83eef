/*
 * A single Robolectric test for the watch-history list opened from MainActivity's drawer.
 * MyListTest helpers log in member "1" and open drawer row 4. Opening video 11's detail screen
 * first records a view, so that video should head the history. The test then removes, shares and
 * collects rows through each row's popup menu, opens a row and clears the list from the options
 * menu, polling with waitFor for each server-driven change.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Watch history from the logged-in drawer: the videos the member opened, newest first; delete one,
 * share one, add one to a folder, open one, clear all.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest extends TestSupport {

    @Test
    public void openedVideosDeleteShareCollectOpenClear() throws Exception {
        final MainActivity activity = MyListTest.startLoggedIn("1", "王小美");
        // The member opens a video: it heads the history.
        Intent intent = new Intent(activity, VideoDetailActivity.class)
                .putExtra("video_id", 11).putExtra("youtube_video_id", "stubVid0011").putExtra("video_type", "youtube");
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // The detail list must hold more than its one header row, showing the screen finished
        // loading before the history is read.
        TestSupport.waitFor(() -> detail.findViewById(R.id.listview) != null && ((ListView) detail.findViewById(R.id.listview)).getCount() > 1);

        final ListView list = MyListTest.openDrawerRow(activity, 4, R.id.listview);
        assertEquals("觀看紀錄", activity.getSupportActionBar().getTitle());
        // The video just opened is expected at row 0.
        TestSupport.waitFor(() -> "未來的銀行".equals(MyListTest.texts(list, R.id.video_title).get(0)));
        // The count is taken after the list has loaded, so the delete check is relative to it.
        final int count = list.getCount();

        // After the delete, row 0 holds the next video, and the share and collect steps use it.
        menu(list, 0, R.id.del_layout);
        TestSupport.waitFor(() -> list.getCount() == count - 1);
        assertTrue(!MyListTest.texts(list, R.id.video_title).contains("未來的銀行"));

        menu(list, 0, R.id.share_layout);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a share intent whose text is a youtu.be link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://youtu.be/"));

        // Add to a collection: the collect dialog lists the member's folders.
        menu(list, 0, R.id.favorite_layout);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("溫馨感人", choices.getAdapter().getItem(0).toString());
        // The dialog is dismissed without picking a folder, so no collection changes.
        ShadowDialog.getLatestDialog().dismiss();

        list.performItemClick(null, 0, 0);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());

        // The options menu item is clicked through the activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.clear_history);
        TestSupport.waitFor(() -> list.getCount() == 0);
    }

    /**
     * Builds the row's view with a null convertView, taps its menu button, then taps the item with
     * the given id in the latest popup window.
     */
    private static void menu(ListView list, int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.video_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }
}
