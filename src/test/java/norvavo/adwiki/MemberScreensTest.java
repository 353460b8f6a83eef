/*
 * Drives the main activity through its drawer rows into member screens and checks what they show
 * and send, using Robolectric views and shadows. Each test starts the app through startApp with a
 * member id, or null for a logged-out user. open taps a drawer row, waits until the content
 * container holds the expected fragment with a view, and returns it. settings wraps open and also
 * waits for the preference fragment nested in the screen's child container. Lists are read through
 * their adapters with row, dialogs through the latest shadow dialog with dialogTitle, and started
 * activities and services through the activity's shadow.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.SQLUtils;


/**
 * The drawer's member screens: my recommendations, settings with the push flags, contact us (also
 * left while its requests run) and about, against the stand-in server; then the rules of a
 * logged-out user.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest extends TestSupport {

    // Drawer rows: logged out settings 0, contact us 1, about 2; logged in my recommendations 2, settings 6.
    @Test
    public void myRecommendationsListVideosAndTags() throws Exception {
        MainActivity activity = startApp("1");
        MyRecommendFragment screen = open(activity, 2, MyRecommendFragment.class);

        final ListView videos = (ListView) activity.findViewById(R.id.lv_video_recommend);
        // The list fills from a server reply, so its count is polled rather than read at once; two
        // rows are member 1's video recommendations.
        TestSupport.waitFor(() -> videos.getCount() == 2);
        assertEquals("手機也會想家 已審核", row(videos, 0, R.id.v_subject, R.id.v_status));
        assertEquals("會跳舞的冰箱 審核中", row(videos, 1, R.id.v_subject, R.id.v_status));
        // Position 1 is the second row; the intent it starts must carry that row's video id, 7.
        videos.performItemClick(null, 1, 0);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(7, video.getIntExtra("video_id", 0));
        // A reply whose second row lacks its status: the list shows the first row alone.
        HashMap<String, String> member = new HashMap<>();
        member.put("memberId", "1");
        // Fetching the same list directly gives a JSON array that can be altered, so the screen
        // can be fed a reply with one field dropped.
        JSONArray reply = SQLUtils.makeHttpRequest(SQLUtils.URL_GETVIDEORECOMMENDLIST, "POST", member).getJSONArray("data");
        reply.getJSONObject(1).remove("v_status");
        // Posting under the key "VRL" on the default EventBus hands the altered reply to the
        // screen. The count is asserted straight after the post, with no wait, so delivery must
        // already have happened by then.
        EventBus.getDefault().post(new DataEvent("VRL", reply));
        assertEquals(1, videos.getCount());

        ((ViewPager) screen.getView().findViewById(R.id.tabs_viewpagers)).setCurrentItem(1);
        final ListView tags = (ListView) activity.findViewById(R.id.lv_tag_recommend);
        TestSupport.waitFor(() -> tags.getCount() == 2);
        assertEquals("回家的路 音樂 已審核", row(tags, 0, R.id.video_subject, R.id.tag_name, R.id.status));
        assertEquals("說走就走 旅遊 審核中", row(tags, 1, R.id.video_subject, R.id.tag_name, R.id.status));
        // Tapping a tag row opens a search carrying that tag's id and name, here 24 and the row's
        // tag text.
        tags.performItemClick(null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(24, search.getIntExtra("tag_id", 0));
        assertEquals("音樂", search.getStringExtra("tag_name"));
    }

    @Test
    public void settingsShowPushFlagsAndEachBoxIsKeptByTheServer() throws Exception {
        MainActivity activity = startApp("1");
        // The push registration that MainActivity starts.
        Intent registration = shadowOf(activity).getNextStartedService();
        // The captured intent is handed straight to onHandleIntent on the built service, so the
        // registration work finishes on the test thread before settings is opened.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);

        PreferenceFragment prefs = settings(activity, 6);
        assertTrue(box(prefs, "checkbox_preference_notify").isEnabled());
        assertTrue(box(prefs, "checkbox_preference_task_notify").isChecked());
        ((ListView) prefs.getView()).performItemClick(null, 1, 0);
        assertFalse(box(prefs, "checkbox_preference_task_notify").isChecked());

        // Back leaves settings, and reopening it builds a fresh preference fragment. The unchecked
        // task box must therefore come from what was stored, not from the old view, while the
        // notify and track boxes stay checked.
        activity.onBackPressed();
        prefs = settings(activity, 6);
        assertFalse(box(prefs, "checkbox_preference_task_notify").isChecked());
        assertTrue(box(prefs, "checkbox_preference_notify").isChecked());
        assertTrue(box(prefs, "checkbox_preference_track_notify").isChecked());
    }

    @Test
    public void contactUsShowsPrivacyAndSendsTheMessage() throws Exception {
        MainActivity activity = startApp(null);
        ContactUsFragment screen = open(activity, 1, ContactUsFragment.class);
        ((Spinner) screen.getView().findViewById(R.id.question_spinner)).setSelection(2);
        ((EditText) screen.getView().findViewById(R.id.email_edit)).setText("amy@adwiki.test");
        ((EditText) screen.getView().findViewById(R.id.description_editText)).setText("希望能依年份找影片");
        screen.getView().findViewById(R.id.privacy_checkbox).performClick();

        // The privacy link opens a dialog whose custom area holds a WebView as its first child;
        // the dialog appears asynchronously, hence the wait.
        screen.getView().findViewById(R.id.privacy_policy).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        // Only the end of the URL is checked, so any host before the path passes.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page/privacy"));
        ShadowDialog.getLatestDialog().dismiss();

        screen.getView().findViewById(R.id.send_btn).performClick();
        // Success is judged by the title of the latest dialog, polled because sending goes through
        // a server request.
        TestSupport.waitFor(() -> "感謝您的回報".equals(dialogTitle()));
    }

    @Test
    public void contactUsLeftWhileItsRequestsRunCarriesOnAtHome() throws Exception {
        MainActivity activity = startApp(null);
        ContactUsFragment screen = open(activity, 1, ContactUsFragment.class);
        ((EditText) screen.getView().findViewById(R.id.description_editText)).setText("找不到去年的廣告");
        screen.getView().findViewById(R.id.privacy_checkbox).performClick();
        // The privacy page and the message are still on their way when back is pressed.
        CountDownLatch replies = holdRequests();
        screen.getView().findViewById(R.id.privacy_policy).performClick();
        screen.getView().findViewById(R.id.send_btn).performClick();
        activity.onBackPressed();
        replies.countDown();
        // settle lets the released callbacks run; after them, home must still be in the container.
        TestSupport.settle();
        assertTrue(current(activity) instanceof HomeFragment);
    }

    @Test
    public void aboutShowsTheServersText() throws Exception {
        MainActivity activity = startApp(null);
        final AboutADWikiFragment screen = open(activity, 2, AboutADWikiFragment.class);
        // The about text comes from the server, so the view is polled until its text starts with
        // the expected opening.
        TestSupport.waitFor(() -> ((TextView) screen.getView().findViewById(R.id.about_content)).getText().toString().startsWith("ADwiki 是一個收集"));
    }

    @Test
    public void loggedOutPushBoxesAreDisabledAndContactNeedsThePrivacyTick() throws Exception {
        MainActivity activity = startApp(null);
        PreferenceFragment prefs = settings(activity, 0);
        // All three push boxes are disabled while no member is logged in.
        assertFalse(box(prefs, "checkbox_preference_notify").isEnabled());
        assertFalse(box(prefs, "checkbox_preference_task_notify").isEnabled());
        assertFalse(box(prefs, "checkbox_preference_track_notify").isEnabled());
        ((ListView) prefs.getView()).performItemClick(null, 3, 0);
        activity.onBackPressed();
        assertTrue(box(settings(activity, 0), "checkbox_preference_wifi_only").isChecked());

        // Back leaves settings so that contact us can be opened from its drawer row.
        activity.onBackPressed();
        ContactUsFragment screen = open(activity, 1, ContactUsFragment.class);
        ((EditText) screen.getView().findViewById(R.id.description_editText)).setText("沒有勾選");
        // With the privacy box never ticked, send is refused with a dialog asking for the tick.
        // The title is read without waiting, so the refusal comes before any request.
        screen.getView().findViewById(R.id.send_btn).performClick();
        assertEquals("請勾選同意隱私權", dialogTitle());
    }


    /** Taps the drawer row and waits for its screen in the content container. */
    private static <T extends Fragment> T open(MainActivity activity, int row, Class<T> screen) throws Exception {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawerList);
        // A RecyclerView binds holders only for rows it has laid out, so the row is scrolled to
        // and its holder waited for before it is clicked.
        drawer.scrollToPosition(row);
        TestSupport.waitFor(() -> drawer.findViewHolderForAdapterPosition(row) != null);
        drawer.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.drawer_item).performClick();
        // Waits for both the class and a created view, since callers read views from the returned
        // fragment straight away.
        TestSupport.waitFor(() -> screen.isInstance(current(activity)) && current(activity).getView() != null);
        return screen.cast(current(activity));
    }

    /** Opens settings and waits for its boxes. */
    private static PreferenceFragment settings(MainActivity activity, int row) throws Exception {
        NormalSettingsFragment screen = open(activity, row, NormalSettingsFragment.class);
        // Settings puts its preference fragment into its own child container after the outer
        // screen appears, so the lookup is polled.
        TestSupport.waitFor(() -> screen.getChildFragmentManager().findFragmentById(R.id.container_body) != null);
        return (PreferenceFragment) screen.getChildFragmentManager().findFragmentById(R.id.container_body);
    }

    private static Fragment current(MainActivity activity) {
        // The fragment now in the activity's main container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static CheckBoxPreference box(PreferenceFragment prefs, String key) {
        // A key naming a preference of another type throws ClassCastException here; a missing key
        // gives null.
        return (CheckBoxPreference) prefs.findPreference(key);
    }

    /** The texts of a list row's views, space-separated. */
    private static String row(ListView list, int position, int... ids) {
        // A fresh view is built from the adapter rather than taken from the screen, so it reflects
        // the adapter's data even for rows not laid out.
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // The separator goes only between texts, so three views give "a b c" with no leading
            // space.
            texts.append(texts.length() == 0 ? "" : " ").append(((TextView) v.findViewById(id)).getText());
        }
        return texts.toString();
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or it has no alertTitle view, so callers polling for
        // a title see null until one appears.
        TextView title = d == null ? null : (TextView) d.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }
}
