package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import norvavo.adwiki.utils.MemberPrefUtils;

/**
 * My list from the logged-in drawer: the folders, adding, renaming, deleting and sharing one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {

    /** Logs in as the app's login stores a member, then starts the app at home. */
    static MainActivity startLoggedIn(String memberId, String name) throws Exception {
        TestSupport.startServer();
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), memberId);
        MemberPrefUtils.save(RuntimeEnvironment.getApplication(), name, "");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpager) != null);
        return activity;
    }

    /** Taps a drawer row and waits for its screen's list to fill. */
    static ListView openDrawerRow(final MainActivity activity, int position, final int listId) throws Exception {
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        drawerList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.drawer_item).performClick();
        TestSupport.waitFor(() -> activity.findViewById(listId) != null
                && ((ListView) activity.findViewById(listId)).getCount() > 0);
        return (ListView) activity.findViewById(listId);
    }

    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Presses a dialog button, typing the text first into its folder_name field when given. */
    static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((TextView) dialog.findViewById(R.id.folder_name)).setText(text);
        }
        dialog.getButton(button).performClick();
    }

    private static void popup(ListView list, int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.collect_image_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) ((ViewGroup) popup.getContentView()).getChildAt(0)).performItemClick(null, item, 0);
    }

    @Test
    public void foldersAddRenameDeleteShare() throws Exception {
        MainActivity activity = startLoggedIn("1", "王小美");
        final ListView list = openDrawerRow(activity, 0, R.id.listview);
        assertEquals("我的收藏", activity.getSupportActionBar().getTitle());
        assertTrue(texts(list, R.id.collect_name_textview).contains("溫馨感人"));
        final int folders = list.getCount();

        shadowOf(activity).clickMenuItem(R.id.action_add_collection);
        answer("新清單", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> list.getCount() == folders + 1);
        int added = texts(list, R.id.collect_name_textview).indexOf("新清單");
        assertEquals("共0部影片", texts(list, R.id.collect_video_number).get(added));

        // Popup rows: 刪除, 分享, 重新命名.
        popup(list, added, 2);
        answer("改名清單", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> texts(list, R.id.collect_name_textview).contains("改名清單"));
        assertFalse(texts(list, R.id.collect_name_textview).contains("新清單"));

        popup(list, texts(list, R.id.collect_name_textview).indexOf("改名清單"), 0);
        TestSupport.waitFor(() -> list.getCount() == folders);
        assertFalse(texts(list, R.id.collect_name_textview).contains("改名清單"));

        popup(list, texts(list, R.id.collect_name_textview).indexOf("溫馨感人"), 1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collect/1"));
    }
}
