package norvavo.adwiki;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import norvavo.adwiki.utils.SQLUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

    @Test
    public void showsVideoTagsRelatedAndCountsTheView() throws Exception {
        TestSupport.startServer();
        final int views = views();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("video_id", 1).putExtra("youtube_video_id", "stubVid0001").putExtra("video_type", "youtube");
        final VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.listview) != null);
        ListView listView = (ListView) activity.findViewById(R.id.listview);

        assertEquals("回家的路", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.tag_flowlayout);
        assertEquals(3, tags.getChildCount());
        assertEquals("台灣", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("stubVid0001", ((YouTubePlayerSupportFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.youtube_player)).getVideoId());
        // The header, then five videos sharing a tag, the most shared first.
        assertEquals(6, listView.getCount());
        TestSupport.waitFor(() -> views() == views + 1);

        listView.performItemClick(null, 1, 0);
        assertEquals(9, shadowOf(activity).getNextStartedActivity().getIntExtra("video_id", 0));
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("action", -1));
        assertEquals("回家的路", result.getStringExtra("video_title"));
    }

    private static int views() throws Exception {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("videoId", "1");
        pairs.put("memberId", "0");
        JSONObject reply = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_VIDEO_INFO, "POST", pairs);
        return reply.getJSONObject("data").getJSONObject("info").getInt("v_views");
    }
}
