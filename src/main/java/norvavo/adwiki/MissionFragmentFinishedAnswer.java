/*
 * Shows the screen that follows a finished mission answer: a list of further challenges for the
 * current task and a list of recommended videos. onCreate reads the task id from the arguments and
 * the member id from preferences. onCreateView then binds each ListView to an adapter over a list
 * owned by this fragment and starts one background request per list. Each task's onPostExecute
 * parses the JSON reply, appends rows to that list and notifies its adapter. Clicking a challenge
 * swaps in a MissionFragment for that task, and clicking a video starts the video detail screen
 * for a result.
 */
package norvavo.adwiki;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.MissionMoreChallengeAdapter;
import norvavo.adwiki.widget.MissionMoreChallengeListItem;
import norvavo.adwiki.widget.VideoListAdapter;
import norvavo.adwiki.widget.VideoListItem;
import norvavo.adwiki.utils.SQLUtils;

public class MissionFragmentFinishedAnswer extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Bundle key that newInstance writes the task id under and onCreate reads it back from.
	 */
	private static final String ARG_TASK_ID = "task_id";
	private String mMemberId;
	private String mYoutubeVideoId;
	private String mTaskId;
	YouTubePlayerFragment youTubePlayerFragment;
	FrameLayout frameLayoutMission;
	/**
	 * Non-null only while a challenge request is running; getChallenge checks it so only one
	 * request runs at a time, and onPostExecute and onCancelled reset it.
	 */
	private GetChallengeTask mGetChallengeTask = null;
	private MissionMoreChallengeAdapter mMissionChallengeListAdapter;
	/**
	 * Shared by the adapter, the task that fills it and onItemClick, which indexes it by row
	 * position, so its order must match the rows shown.
	 */
	private ArrayList<MissionMoreChallengeListItem> mChallengeItem = new ArrayList<MissionMoreChallengeListItem>();
	private GetRecommendVideoTask mGetRecommendVideoTask = null;
	private VideoListAdapter mRecommendListAdapter = null;
	private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();

	private View headerView;
	private View footerView;
	private View mainView;
	private ListView mChallengsList;
	private ListView mRecommentList;

	public static MissionFragmentFinishedAnswer newInstance(String taskId) {
		MissionFragmentFinishedAnswer fragment = new MissionFragmentFinishedAnswer();
		Bundle args = new Bundle();
		args.putString(ARG_TASK_ID, taskId);
		fragment.setArguments(args);
		return fragment;
	}

	public MissionFragmentFinishedAnswer() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mTaskId = getArguments().getString(ARG_TASK_ID);
		}
		// Read once and sent with both requests.
		mMemberId = MemberPrefUtils.getMID(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_mission_finished_answer, container, false);

		initMainView(mainView);
		initFooterView(mainView);
		// initListView only uses the mChallengsList field, so initMainView must run first or
		// setOnItemClickListener would hit a null list.
		initListView(mainView, mainView, mainView);

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Resets MissionFragment's static page counter to 1 each time this fragment's activity is
		// created.
		MissionFragment.mCurrentMissionPage = 1;
	}

	private void initMainView(View view) {
		mChallengsList = (ListView) view.findViewById(R.id.listviewmissionothers);
	}

	private void initFooterView(View view) {
		mRecommentList = (ListView) view.findViewById(R.id.recomment_list_view);
		mRecommentList.setOnItemClickListener(this);
		mRecommendListAdapter = new VideoListAdapter(getActivity(), R.layout.list_item_advertisement_video, mVideoListItem);
		mRecommentList.setAdapter(mRecommendListAdapter);

		getRecommend();
	}

	private void initListView(View view, View headerView, View footerView) {

		mChallengsList.setOnItemClickListener(this);
		mMissionChallengeListAdapter = new MissionMoreChallengeAdapter(getActivity(), mChallengeItem);
		mChallengsList.setAdapter(mMissionChallengeListAdapter);

		getChallenge();
	}

	/**
	 * The parameter map is built on every call but is dropped when a request is already in flight.
	 */
	private void getChallenge() {
		HashMap<String, String> _pair = new HashMap<String, String>();
		_pair.put("taskId", mTaskId);
		_pair.put("memberId", mMemberId);
		if (mGetChallengeTask == null) {
			mGetChallengeTask = new GetChallengeTask(getActivity(), SQLUtils.URL_GET_TASK_INFO, _pair);
			mGetChallengeTask.execute((Void) null);
		}
	}

	private void getRecommend() {
		HashMap<String, String> _pair = new HashMap<String, String>();
		_pair.put("memberId", mMemberId);
		if (mGetRecommendVideoTask == null) {
			mGetRecommendVideoTask = new GetRecommendVideoTask(getActivity(), SQLUtils.URL_GET_CUSTOM_VIDEO, _pair);
			mGetRecommendVideoTask.execute((Void) null);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// One listener serves both lists, telling them apart by the id of the clicked ListView.
		switch (parent.getId()) {
			case R.id.listviewmissionothers:
				String taskId = String.valueOf(mChallengeItem.get(position).getId());

				// The replace is skipped unless the activity is alive and this fragment is
				// currently shown.
				if (CommonUtils.isActivityAlive(getActivity())) {
					if (isVisible()) {

						getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mission_content, MissionFragment.newInstance(taskId)).commit();
					}
				}
				break;
			case R.id.recomment_list_view:
				int videoId = mVideoListItem.get(position).getId();
				String youtubeVideoId = mVideoListItem.get(position).getVideoId();
				String videoType = mVideoListItem.get(position).getVideoType();

				// Request code 200 identifies this launch when a result comes back.
				startActivityForResult(getVideoDetailIntent(videoId, youtubeVideoId, videoType), 200);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * 獲取挑戰
	 */
	public class GetChallengeTask extends AsyncTaskBase {

		public GetChallengeTask(Context _context, String _URL, HashMap<String, String> _pair) {
			super(_context, _URL, _pair);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {
			// Cleared before parsing, so a later getChallenge can start a new request even if this
			// reply fails to parse.
			mGetChallengeTask = null;

			if (jobj != null) {

				try {
					String result = jobj.getString("status");

					// Expects
					// {"status":"success","data":{"taskList":[{"t_id":..,"t_subject":..}]}}; rows
					// are appended to any already in the list without clearing it.
					if (TextUtils.equals(result, "success")) {

						JSONObject data = jobj.getJSONObject("data");
						JSONArray jArray = data.getJSONArray("taskList");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject missionData = jArray.getJSONObject(i);


							mChallengeItem.add(new MissionMoreChallengeListItem(
									missionData.getInt("t_id"),
									missionData.getString("t_subject")
							));
						}
						mMissionChallengeListAdapter.notifyDataSetChanged();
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
			mGetChallengeTask = null;
		}

		private String getVideoIdFromUrl(String youtubeUrl) {
			if (TextUtils.isEmpty(youtubeUrl) || !youtubeUrl.startsWith("http")) return null;
			Uri uri = Uri.parse(youtubeUrl);
			return uri.getQueryParameter("v");
		}
	}

	/**
	 * 獲取推薦影片
	 */
	public class GetRecommendVideoTask extends AsyncTaskBase {
		/**
		 * Created by showProgress(true) and dismissed and cleared by showProgress(false).
		 */
		private ProgressDialog mProgessDialog;
		private Context mContext;

		public GetRecommendVideoTask(Context _context, String _URL, HashMap<String, String> _pair) {
			super(_context, _URL, _pair);
			mContext = _context;
		}

		/**
		 * Empty override, so the superclass's onPreExecute is not run for this request.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {
			mGetRecommendVideoTask = null;

			if (jobj != null) {

				try {
					String result = jobj.getString("status");

					if (TextUtils.equals(result, "success")) {

						// Here "data" is the array itself, not an object wrapping a list; the
						// second constructor argument is always 0.
						JSONArray jArray = jobj.getJSONArray("data");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonData = jArray.getJSONObject(i);

							mVideoListItem.add(new VideoListItem(
									jsonData.getInt("v_id"),
									0,
									jsonData.getString("v_url"),
									jsonData.getString("video_videoid"),
									jsonData.getString("v_subject"),
									jsonData.getInt("v_views"),
									jsonData.getString("v_playingtime"),
									jsonData.getString("video_type"),
									jsonData.getString("video_photo"),
									jsonData.getString("view_status")));
						}
						mRecommendListAdapter.notifyDataSetChanged();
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
			mGetRecommendVideoTask = null;
		}

		@Override
		public void showProgress(boolean show) {
			if (show) {
				// Uses the context captured in the constructor, and setCancelable(false) keeps the
				// user from dismissing the dialog before the task hides it.
				mProgessDialog = new ProgressDialog(mContext);
				mProgessDialog.setMessage(mContext.getString(R.string.action_progress));
				mProgessDialog.setCancelable(false);
				mProgessDialog.show();
			} else {
				mProgessDialog.dismiss();
				mProgessDialog = null;
			}
		}
	}
}
