/*
 * Loads a member's mission, either the newest one or the one whose task id was passed in, and
 * fills the mission_content container with one of two child fragments. onCreateView starts the
 * request only for a logged-in member, and otherwise shows an empty layout. When the response
 * arrives, the task's "task_play" value chooses between the finished-answer page and the
 * fill-answer page. updateFragmentContent runs the same request again on demand.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.utils.SQLUtils;

public class MissionFragment extends BaseFragment {

    private static final String ARG_TASK_ID = "task_id";

    public static int mCurrentMissionPage = -1;

    private String mTaskId;

    /**
     * Non-null only while a request is running. It guards against starting a duplicate request for
     * the newest mission.
     */
    private GetMissionTask mGetMissionTask = null;

    private boolean hasMission = false;
    private String mMemberId;

    /**
     * The task id is kept in the arguments bundle, so a recreated fragment reloads the same task.
     */
    public static MissionFragment newInstance(String task_id) {
        MissionFragment fragment = new MissionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TASK_ID, task_id);
        fragment.setArguments(args);
        return fragment;
    }

    public MissionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created with the no-arg constructor has a null task id and therefore loads
        // the newest mission.
        if (getArguments() != null) {
            mTaskId = getArguments().getString(ARG_TASK_ID);
        } else {
            mTaskId = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // The request starts before the layout is inflated; its result lands on the main thread
        // afterwards and then fills mission_content.
        if (MemberPrefUtils.isLogin(getActivity())) {
            getMission();
            view = inflater.inflate(R.layout.fragment_mission, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_empty, container, false);
        }
        return view;
    }

    //--取得新的任務資訊
    private void getMission() {
        String memberId = MemberPrefUtils.getMID(getActivity());
        HashMap<String, String> pairs = new HashMap<>();
        String url = "";

        // An empty or null task id means the newest mission is requested, and only the member id
        // is sent.
        if (TextUtils.isEmpty(mTaskId)) {
            url = SQLUtils.URL_GET_NEWEST_MISSION;
            pairs.put("memberId", memberId);

            // Only the newest-mission path skips the request while one is still running.
            if (mGetMissionTask == null) {
                mGetMissionTask = new GetMissionTask(getActivity(), url, pairs);
                mGetMissionTask.execute((Void) null);
            }
        } else {
            url = SQLUtils.URL_GET_TASK_INFO;
            pairs.put("taskId", mTaskId);
            pairs.put("memberId", memberId);

            // A specific task is fetched every time, even while an earlier request is still
            // running.
            mGetMissionTask = new GetMissionTask(getActivity(), url, pairs);
            mGetMissionTask.execute((Void) null);
        }
    }

    public void updateFragmentContent() {
        if (MemberPrefUtils.isLogin(getActivity()))
            getMission();
    }

    /**
     * Hands the URL and parameters to AsyncTaskBase and, on success, swaps in a child fragment
     * that depends on whether the task has been played.
     */
    public class GetMissionTask extends AsyncTaskBase {

        public GetMissionTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first so that getMission can start a new newest-mission request whatever
            // this response contains.
            mGetMissionTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    String missionId;

                    if (TextUtils.equals(result, "success")) {
                        JSONObject jsonData = jobj.getJSONObject("data");
                        missionId = jsonData.getString("t_id");
                        String task_play = jsonData.getString("task_play");

                        // When the activity is gone or the fragment is not visible, the result is
                        // dropped and no child fragment is placed.
                        if(CommonUtils.isActivityAlive(getActivity()) && isVisible()) {
                            // "yes" opens the finished-answer page and "no" opens the fill-answer
                            // page; any other value changes nothing.
                            if (TextUtils.equals(task_play, "yes")) {
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.mission_content, MissionFragmentFinishedAnswer.newInstance(missionId)).commit();
                                sendGA("任務>完成頁");
                            } else if (TextUtils.equals(task_play, "no")) {
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.mission_content, MissionFragmentFillAnswer.newInstance(missionId)).commit();
                                sendGA("任務");
                            }
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetMissionTask = null;
        }

        private void sendGA(String screenName) {
            // A screen view is reported only when a specific task id was given, so loading the
            // newest mission reports nothing.
            if(!TextUtils.isEmpty(mTaskId)) {
                //GA
                CommonUtils.sendTrackScreenNameToGA(screenName);
            }
        }
    }
}
