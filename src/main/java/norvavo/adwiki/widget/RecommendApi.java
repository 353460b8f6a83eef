/*
 * Requests tag and video recommendation lists for a member and republishes the results on
 * EventBus. A singleton keeps at most one in-flight task per list. Each Get method builds a
 * memberId parameter map and starts an AsyncTaskBase subclass only if no task of that kind is
 * stored, and the task clears its field when it finishes or is cancelled. A successful response
 * posts a DataEvent carrying the "data" array, tagged "TRL" for tags or "VRL" for videos.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.SQLUtils;

public class RecommendApi {
    private static RecommendApi instance = null;
    private GetTagRecommendTask mGetTagRecommendTask = null;
    private GetVideoRecommendTask mGetVideoRecommendTask = null;

    public static RecommendApi getInstance() {
        if (instance == null) {
            synchronized (RecommendApi.class) {
                if (instance == null) {
                    instance = new RecommendApi();
                }
            }
        }
        return instance;
    }

    public void GetTagRecommendList(Context context, String memberId) {
        final String URL = SQLUtils.URL_GETTAGRECOMMENDLIST;
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        // A call made while the previous request is still running is dropped, not queued, so the
        // caller gets only the earlier task's event.
        if (mGetTagRecommendTask == null){
            mGetTagRecommendTask = new GetTagRecommendTask(context, URL, pairs);
            mGetTagRecommendTask.execute((Void) null);
        }
    }

    public void GetVideoRecommendList(Context context, String memberId) {
        final String URL = SQLUtils.URL_GETVIDEORECOMMENDLIST;
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        if (mGetVideoRecommendTask == null){
            mGetVideoRecommendTask = new GetVideoRecommendTask(context, URL, pairs);
            mGetVideoRecommendTask.execute((Void) null);
        }
    }


    //HTTP get Tag recommend list
    public class GetTagRecommendTask extends AsyncTaskBase {
        public GetTagRecommendTask(Context context, String url, HashMap<String, String> pairs) {
            super(context, url, pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // Cleared before parsing so the next GetTagRecommendList call can start a task even if
            // this response is null or malformed.
            mGetTagRecommendTask = null;
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");

                    if (TextUtils.equals(result, "success")) {
                        JSONArray jsonArray = jobj.getJSONArray("data");
                        // Subscribers tell the two lists apart by the first argument.
                        EventBus.getDefault().post(new DataEvent("TRL", jsonArray));
                    } else if (TextUtils.equals(result, "fail")) {
                        // On "fail" the message is read but not passed on. Other status values and
                        // a null response post nothing.
                        String message = jobj.getString("message");
                    }

                } catch (JSONException e) {
                    // A missing "status" or "data" key lands here, and no event is posted.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Without this, a cancelled task would leave the field set and block every later tag
            // request.
            mGetTagRecommendTask = null;
        }
    }

    //HTTP get video recommend list
    public class GetVideoRecommendTask extends AsyncTaskBase {
        public GetVideoRecommendTask(Context context,String url, HashMap<String, String> pairs) {
            super(context, url, pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // As in the tag task, the field is cleared first so another video request can start
            // whatever this response holds.
            mGetVideoRecommendTask = null;
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");

                    if (TextUtils.equals(result, "success")) {
                        JSONArray jsonArray = jobj.getJSONArray("data");
                        EventBus.getDefault().post(new DataEvent("VRL", jsonArray));
                    } else if (TextUtils.equals(result, "fail")){
                        String message = jobj.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetVideoRecommendTask = null;
        }
    }
}
