/*
 * Tests the collection folders reached from the first logged-in drawer row, and adding videos to
 * folders from home and from the video screen. startLoggedInApp starts the server, stores the
 * member id and name, builds MainActivity and waits for the home pager. openDrawerRow then taps a
 * row and waits until a list with the given id has rows. Rows are read through fresh adapter views
 * with texts, dialogs through answer and dialogTitle, and popup menus through popup. The server's
 * own state is checked by calling getMyCollectList through SQLUtils, in folder and folderNames.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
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
import norvavo.adwiki.widget.TabPagerAdapter;

/**
 * My list from the logged-in drawer: the folders, adding, renaming, deleting and sharing one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListTest extends TestSupport {

    /** Logs in as the app's login stores a member, then starts the app at home. */
    static MainActivity startLoggedIn(String memberId, String name) throws Exception {
        // Returns only the activity; callers that need recreate() use startLoggedInApp instead.
        return startLoggedInApp(memberId, name).get();
    }

    /** As startLoggedIn, keeping the controller, whose recreate() turns the screen. */
    static ActivityController<MainActivity> startLoggedInApp(String memberId, String name) throws Exception {
        TestSupport.startServer();
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), memberId);
        MemberPrefUtils.save(RuntimeEnvironment.getApplication(), name, "");
        // setup brings the activity to resumed; the wait then covers the home pager, which appears
        // after that.
        final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> app.get().findViewById(R.id.viewpager) != null);
        return app;
    }

    /** Taps a drawer row and waits for its screen's list to fill. */
    static ListView openDrawerRow(final MainActivity activity, int position, final int listId) throws Exception {
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        // The holder is neither scrolled to nor waited for, so the row at this position must
        // already be bound.
        drawerList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.drawer_item).performClick();
        // Both the view and a non-empty list are awaited, since the list fills from a server reply
        // after the screen appears.
        TestSupport.waitFor(() -> activity.findViewById(listId) != null
                && ((ListView) activity.findViewById(listId)).getCount() > 0);
        return (ListView) activity.findViewById(listId);
    }

    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Loops over the adapter count, not the visible children, so rows off screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Presses a dialog button, typing the text first into its folder_name field when given. */
    static void answer(String text, int button) {
        // The latest dialog must be an AlertDialog; any other kind throws ClassCastException here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text presses the button without typing, as for the success alert.
        if (text != null) {
            ((TextView) dialog.findViewById(R.id.folder_name)).setText(text);
        }
        dialog.getButton(button).performClick();
    }

    /** The title of the latest dialog while it shows, else null. */
    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is null both when no dialog exists and when the latest one is dismissed, so a
        // wait for a title does not match a stale dialog.
        TextView title = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static void popup(ListView list, int row, int item) {
        // The collect button on a freshly built row opens the popup; the application's shadow
        // keeps the latest popup window.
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
        // The count before adding; later waits compare against it, so the test does not depend on
        // how many folders exist.
        final int folders = list.getCount();

        shadowOf(activity).clickMenuItem(R.id.action_add_collection);
        // Typed into the dialog's folder_name field and confirmed.
        answer("新清單", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> list.getCount() == folders + 1);
        int added = texts(list, R.id.collect_name_textview).indexOf("新清單");
        // A newly added folder reports zero videos.
        assertEquals("共0部影片", texts(list, R.id.collect_video_number).get(added));

        // Popup rows: 刪除, 分享, 重新命名.
        popup(list, added, 2);
        answer("改名清單", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> texts(list, R.id.collect_name_textview).contains("改名清單"));
        assertFalse(texts(list, R.id.collect_name_textview).contains("新清單"));

        // Item 0 deletes with no confirmation dialog: the count drops without any answer call.
        popup(list, texts(list, R.id.collect_name_textview).indexOf("改名清單"), 0);
        TestSupport.waitFor(() -> list.getCount() == folders);
        assertFalse(texts(list, R.id.collect_name_textview).contains("改名清單"));

        // Sharing starts a chooser whose wrapped intent carries the folder link, ending in this
        // folder's id, 1.
        popup(list, texts(list, R.id.collect_name_textview).indexOf("溫馨感人"), 1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collect/1"));
    }

    @Test
    public void folderVideosSwitchRemoveShareOpenDelete() throws Exception {
        final MainActivity activity = startLoggedIn("1", "王小美");
        ListView folders = openDrawerRow(activity, 0, R.id.listview);
        // The folder is found by name, since its position depends on the order of the server's
        // reply.
        folders.performItemClick(null, texts(folders, R.id.collect_name_textview).indexOf("創意好笑"), 0);
        TestSupport.waitFor(() -> activity.findViewById(R.id.video_count_text) != null
                && ((ListView) activity.findViewById(R.id.listview)).getCount() == 2);
        final ListView videos = (ListView) activity.findViewById(R.id.listview);
        final TextView count = (TextView) activity.findViewById(R.id.video_count_text);
        assertEquals("創意好笑", activity.getSupportActionBar().getTitle());
        assertEquals("2部影片", count.getText().toString());
        // Newest added first.
        assertEquals("一口就笑了", texts(videos, R.id.video_title).get(0));

        // Private (0) until the switch is flipped.
        ((SwitchCompat) activity.findViewById(R.id.collect_folder_track)).setChecked(true);
        // The server's copy of folder 2 is polled until its status is 1, so flipping the switch
        // alone sends the change.
        TestSupport.waitFor(() -> folder("1", 2).getInt("mf_status") == 1);

        // Removing the top video through its menu's delete item updates both the list and the
        // count label, and the server's videoNum drops from 2 to 1.
        videos.getAdapter().getView(0, null, videos).findViewById(R.id.video_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del_layout).performClick();
        TestSupport.waitFor(() -> videos.getCount() == 1);
        assertEquals("1部影片", count.getText().toString());
        assertEquals(1, folder("1", 2).getInt("videoNum"));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Folder 2's share link ends in its id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collect/2"));

        // After the removal, row 0 is the remaining video, id 7.
        videos.performItemClick(null, 0, 0);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(7, video.getIntExtra("video_id", 0));

        // Deleting the folder alerts; OK returns to the list, without the folder.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // The deletion result shows as an alert titled "success"; pressing its OK button leads
        // back.
        TestSupport.waitFor(() -> "success".equals(dialogTitle()));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Waits for three things: my list back in the container, the deleted name gone, and the
        // list refilled, so an empty list cannot pass the name check.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CollectFragment
                && !texts((ListView) activity.findViewById(R.id.listview), R.id.collect_name_textview).contains("創意好笑")
                && ((ListView) activity.findViewById(R.id.listview)).getCount() > 0);
        // folder returns null when no folder with id 2 is in the member's reply.
        assertEquals(null, folder("1", 2));
    }

    @Test
    public void videoFromHomeListGoesToTheChosenFolder() throws Exception {
        MainActivity activity = startLoggedIn("1", "王小美");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        final ListView ranking = (ListView) ((TabPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
        TestSupport.waitFor(() -> ranking.getCount() > 1);
        // Row 1 is the video added below; asserting its title pins down which video that is.
        assertEquals("說走就走", texts(ranking, R.id.video_title).get(1));

        ranking.getAdapter().getView(1, null, ranking).findViewById(R.id.video_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.favorite_layout).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choices are searched by label, since the dialog lists the member's folders in the order
        // of the server's reply.
        int choice = 0;
        while (!"溫馨感人".equals(choices.getAdapter().getItem(choice).toString())) {
            choice++;
        }
        choices.performItemClick(null, choice, 0);
        TestSupport.waitFor(() -> "success".equals(dialogTitle()));

        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("folderId", "1");
        // The folder's videos come newest first, so the video just added is at index 0, with id 6.
        JSONObject newest = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT_FOLDER_VIDEO, "POST", pairs).getJSONArray("data").getJSONObject(0);
        assertEquals(6, newest.getInt("v_id"));

        // From the video screen, into a folder made on the way.
        Intent intent = new Intent(activity, VideoDetailActivity.class)
                .putExtra("video_id", 11).putExtra("youtube_video_id", "stubVid0011").putExtra("video_type", "youtube");
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> detail.findViewById(R.id.collect_layout) != null);
        // The latest dialog is dismissed first, so the wait below passes only once the collect
        // dialog shows.
        ShadowDialog.getLatestDialog().dismiss();
        detail.findViewById(R.id.collect_layout).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last choice creates a new folder and opens a naming dialog whose custom area holds
        // the name field as its first child.
        choices.performItemClick(null, choices.getCount() - 1, 0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) name.findViewById(R.id.custom)).getChildAt(0)).setText("廣告金句");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "success".equals(dialogTitle()));
        JSONArray folders = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT, "POST", memberPairs("1")).getJSONArray("data");
        // The new folder is taken as the last one in the member's folder list and must hold
        // exactly one video.
        JSONObject made = folders.getJSONObject(folders.length() - 1);
        assertEquals("廣告金句", made.getString("mf_name"));
        assertEquals(1, made.getInt("videoNum"));
    }

    @Test
    public void videoAlreadyInTheFolderIsRefusedWithTheReason() throws Exception {
        MainActivity activity = startLoggedIn("1", "王小美");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        final ListView ranking = (ListView) ((TabPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
        TestSupport.waitFor(() -> ranking.getCount() > 0);
        // Taken before the attempt; the count must be unchanged after the refusal.
        final int videos = folder("1", 1).getInt("videoNum");

        // 回家的路 is in 溫馨感人 from the seed.
        ranking.getAdapter().getView(0, null, ranking).findViewById(R.id.video_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.favorite_layout).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> "fail".equals(dialogTitle()));
        // The refusal comes as an alert titled "fail" with the reason as its message.
        assertEquals("影片已在清單中", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(videos, folder("1", 1).getInt("videoNum"));
    }

    @Test
    public void folderRenamedOrDeletedWhileTheScreenTurns() throws Exception {
        final ActivityController<MainActivity> app = startLoggedInApp("1", "王小美");
        final ListView list = openDrawerRow(app.get(), 0, R.id.listview);
        final int folders = list.getCount();
        shadowOf(app.get()).clickMenuItem(R.id.action_add_collection);
        answer("轉向清單", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> list.getCount() == folders + 1);

        popup(list, texts(list, R.id.collect_name_textview).indexOf("轉向清單"), 2);
        answer("轉向改名", DialogInterface.BUTTON_POSITIVE);
        // The rename is confirmed and the activity is recreated, as on a screen turn, right away;
        // the new instance's list must still show the new name.
        app.recreate();
        TestSupport.waitFor(() -> texts((ListView) app.get().findViewById(R.id.listview), R.id.collect_name_textview).contains("轉向改名"));

        ListView renamed = (ListView) app.get().findViewById(R.id.listview);
        renamed.performItemClick(null, texts(renamed, R.id.collect_name_textview).indexOf("轉向改名"), 0);
        // video_count_text marks the folder's own screen.
        TestSupport.waitFor(() -> app.get().findViewById(R.id.video_count_text) != null);
        shadowOf(app.get()).clickMenuItem(R.id.action_delete);
        // Recreated right after delete is chosen, with no dialog answered. The server must still
        // drop the folder, and the recreated screen keeps the folder's name as its title.
        app.recreate();
        TestSupport.waitFor(() -> !folderNames("1").contains("轉向改名"));
        assertEquals("轉向改名", app.get().getSupportActionBar().getTitle());
    }

    @Test
    public void myListOpenedTwiceThenBackSharesFromItsOwnRows() throws Exception {
        final MainActivity activity = startLoggedIn("1", "王小美");
        openDrawerRow(activity, 0, R.id.listview);
        // Opening my list twice stacks two entries; back pops one, leaving a back stack of 1.
        openDrawerRow(activity, 0, R.id.listview);
        activity.onBackPressed();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1
                && activity.findViewById(R.id.listview) != null);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The popup must act on the rows of the list now shown, so sharing gives folder 1's link.
        popup(list, texts(list, R.id.collect_name_textview).indexOf("溫馨感人"), 1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collect/1"));
    }

    private static HashMap<String, String> memberPairs(String memberId) {
        // Request body for getMyCollectList: only the member id.
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        return pairs;
    }

    /** A member's folder names as getMyCollectList replies them. */
    static List<String> folderNames(String memberId) throws Exception {
        // Each call asks the server afresh, so the names reflect its state at that moment.
        JSONArray data = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT, "POST", memberPairs(memberId)).getJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            names.add(data.getJSONObject(i).getString("mf_name"));
        }
        return names;
    }

    /** A member's folder as getMyCollectList replies it, or null. */
    static JSONObject folder(String memberId, int folderId) throws Exception {
        JSONArray data = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_COLLOCT, "POST", memberPairs(memberId)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            // Matched by mf_id, not by position, since the order of the reply can change.
            if (data.getJSONObject(i).getInt("mf_id") == folderId) {
                return data.getJSONObject(i);
            }
        }
        return null;
    }
}
