/*
 * Shows a list of advertisement videos fetched from a server, filtered by a country, a set of
 * industries and a sort order. The tag lists arrive asynchronously through TagListApi's observer
 * callback, update(): country tags fill the country arrays, and industry tags fill the industry
 * arrays and selection flags, then build the list and load it. Filter dialogs change the choices
 * and trigger a full reload. A bottom swipe appends the next page. Each GetVideoTask posts the
 * filters, and its onPostExecute either replaces or extends the shared mVideoListItem.
 * mGetVideoTask and the static page counter are the state that coordinates the loads.
 */
package norvavo.adwiki;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.Pattern;
import norvavo.adwiki.widget.TagListApi;
import norvavo.adwiki.widget.TagListItem;
import norvavo.adwiki.widget.VideoListAdapter;
import norvavo.adwiki.widget.VideoListItem;

public class FindAdvertisementFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener,
		Pattern.Observer {

	private View view;
	/**
	 * The tag uses MainActivity's simple name, so this fragment's log lines appear under that
	 * name.
	 */
	private static final String TAG = MainActivity.class.getSimpleName();
	private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();
	private VideoListAdapter mVideoListAdapter;
	private GetVideoTask mGetVideoTask = null;
	private TextView mCountryView;
	/**
	 * Parallel with mCountryTagIdArray: the name at index i belongs to the tag id at index i. Both
	 * stay null until update(0) runs.
	 */
	private CharSequence[] mCountryArray;
	private int[] mCountryTagIdArray;
	/**
	 * Index of the checked row in the country dialog. It is kept apart from the tag id sent to the
	 * server.
	 */
	private int mSelectedCountry = 0;
	// Tag id of the chosen country, sent with every request
	private int mSelectedCountryTagId = 0;
	private TextView mIndustryView;
	/**
	 * Parallel with mIndustryArray, and indexed by the same positions as mIsSelectedArray.
	 */
	private int[] mIndustryTagIdArray;
	private CharSequence[] mIndustryArray;
	/**
	 * An index into mSortArray that is also sent as the sort value. It starts at 5, so the sort
	 * resource needs at least six entries. Index 0 sends no sort parameter at all.
	 */
	private int mSelectedSort = 5;
	private TextView mSortView;
	private CharSequence[] mSortArray;
	/**
	 * One check flag per industry. While it is null, no list load and no industry dialog can
	 * start.
	 */
	private boolean[] mIsSelectedArray = null;
	/**
	 * The last dialog created, used so that only one filter dialog is showing at a time.
	 */
	private AlertDialog mAlertDialog = null;
    /**
     * The next page a bottom swipe asks for. It is static, so all instances of this fragment share
     * it. A full reload resets it to 2, and each successful page fetch raises it by one.
     */
    private static int mPageNumberRanking = 2;
    private SwipyRefreshLayout mSwipyRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_find_advertisement,
				container, false);

        //for RefreshLayout
        mSwipyRefreshLayout = (SwipyRefreshLayout)view.findViewById(R.id.ranking_swipe_layout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);

		initSpinner(view);

		return view;
	}

	private void initSpinner(View view) {

		// Register observer and request the country and industry tags
		TagListApi.getInstance().registerObserver(this);
		// Type 0 yields the countries and type 1 the industries. Both answers come back later
		// through update().
		TagListApi.getInstance().get(getContext(), 0);
		TagListApi.getInstance().get(getContext(), 1);

		RelativeLayout countryLayoutView = (RelativeLayout) view
				.findViewById(R.id.country_layout);
		countryLayoutView.setOnClickListener(this);
		mCountryView = (TextView) view.findViewById(R.id.country);

		RelativeLayout industryLayoutView = (RelativeLayout) view
				.findViewById(R.id.industry_layout);
		industryLayoutView.setOnClickListener(this);
		mIndustryView = (TextView) view.findViewById(R.id.industry);

		RelativeLayout sortLayoutView = (RelativeLayout) view
				.findViewById(R.id.sort_layout);
		sortLayoutView.setOnClickListener(this);
		mSortView = (TextView) view.findViewById(R.id.sort);
		mSortArray = getResources().getTextArray(R.array.find_advertisement_sort);
		// The label starts at the default sort, index 5, before any dialog is opened.
		mSortView.setText(mSortArray[mSelectedSort]);
	}

	@Override
	public void update(int TagType) {
		if (TagType == 0 || TagType == 1) {
			ArrayList<TagListItem> list = TagListApi.getInstance().getDataList(
					TagType);

            //Tag Data Initialize
			int[] TagId = new int[list.size()];
			List<CharSequence> TagNamecharSequences = new ArrayList<CharSequence>();

			for (int i = 0; i < list.size(); i++) {
				TagId[i] = list.get(i).getTagId();
				TagNamecharSequences.add(new String(list.get(i).getTagName()));
			}

			switch (TagType) {
			case 0:
				mCountryTagIdArray = TagId;
				mCountryArray = TagNamecharSequences
						.toArray(new CharSequence[TagNamecharSequences
								.size()]);
				break;
			case 1:
				mIndustryTagIdArray = TagId;
				mIndustryArray = TagNamecharSequences
						.toArray(new CharSequence[TagNamecharSequences
								.size()]);
				// The flags are allocated only once, so selections survive later tag updates; a
				// later update with more industries lengthens them. Their length is never zero.
				if (mIsSelectedArray == null) {
					if(mIndustryArray.length == 0){
						mIsSelectedArray = new boolean[1];
					} else {
						mIsSelectedArray = new boolean[mIndustryArray.length];
					}
					Arrays.fill(mIsSelectedArray, false);
				} else if (mIsSelectedArray.length < mIndustryArray.length) {
					mIsSelectedArray = Arrays.copyOf(mIsSelectedArray, mIndustryArray.length);
				}
				// Every industry update rebuilds the adapter and reloads. This is where the first
				// load happens, since loading needs the industry flags.
				initListView(view);
				break;
			}
		}
	}

	private void initListView(View view) {
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		// The adapter wraps the same mVideoListItem list that onPostExecute edits, so
		// notifyDataSetChanged is enough to show new rows.
		mVideoListAdapter = new VideoListAdapter(getActivity()
				, R.layout.list_item_advertisement_video, mVideoListItem);
		listView.setAdapter(mVideoListAdapter);
		getVideoList();
	}

	private void getVideoList() {
		// Until the industries arrive there is no list to load; update() loads it then, with the
		// choices made meanwhile.
		if (mIsSelectedArray == null) return;

		String memberId = MemberPrefUtils.getMID(getActivity());
		CommonUtils.printLog(TAG, "memberId= " + memberId + ", country= " + mSelectedCountryTagId
				+ ", sort= " + mSelectedSort);
		// The four-argument constructor sends no page, and its result replaces the whole list.
		mGetVideoTask = new GetVideoTask(memberId, mSelectedCountryTagId, mIsSelectedArray,
				mSelectedSort);
		mGetVideoTask.execute((Void) null);
	}

    /**
     * Bottom-swipe path: it fetches mPageNumberRanking with the current filters and appends the
     * rows.
     */
    private void getVideoListPageNumber() {

        String memberId = MemberPrefUtils.getMID(getActivity());

        Log.i("devtag", " pagenumber is "+mPageNumberRanking);

        // A page fetch starts only when no task is pending and the industries have arrived. The
        // field is cleared again in onPostExecute or onCancelled.
        if (mGetVideoTask == null && mIsSelectedArray != null) {
            mGetVideoTask = new GetVideoTask(memberId, mSelectedCountryTagId,
                    mIsSelectedArray, mSelectedSort,mPageNumberRanking);
            mGetVideoTask.execute((Void) null);
        }
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TagListApi.getInstance().removeObserver(this);
	}

	public class GetVideoTask extends AsyncTask<Void, Void, JSONObject> {

		String mMemberId;
		int mCountry;
		boolean[] mIsSelectedArray;
		int mSort;
        int mPageNumber = 1;
        /**
         * True only from the five-argument constructor. It decides both whether "page" is sent and
         * whether the result appends instead of replacing.
         */
        boolean refreshBySwipe = false;


		public GetVideoTask(String memberId, int country,
				boolean[] isSelectedArray, int sort) {
			mMemberId = memberId;
			mCountry = country;
			mIsSelectedArray = isSelectedArray;
			mSort = sort;
            refreshBySwipe= false;
		}

        public GetVideoTask(String memberId, int country,
                            boolean[] isSelectedArray, int sort,int pageNumber) {
            mMemberId = memberId;
            mCountry = country;
            mIsSelectedArray = isSelectedArray;
            mSort = sort;
            mPageNumber = pageNumber;
            refreshBySwipe = true;
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			String url = SQLUtils.URL_GET_VIDEO;
			String method = "POST";
			HashMap<String, String> pairs = new HashMap<String, String>();

			pairs.put("memberId", mMemberId);

			// A country tag id of 0, the value before any country is chosen, sends no country
			// parameter.
			filterParameter(pairs, "country", mCountry);
            if(refreshBySwipe)
            {
                filterParameter(pairs,"page",mPageNumber);
            }

			StringBuilder sb = new StringBuilder();
			int num = 0;
			// Checked flags become consecutively numbered keys. For example, flags {false, true,
			// true} with tag ids {4, 7, 9} give industry[0]=7 and industry[1]=9.
			for(int i=0; i<mIsSelectedArray.length; i++){
				if(mIsSelectedArray[i]){
					sb.setLength(0);
					sb.append("industry")
						.append("[")
						.append(num)
						.append("]");

					pairs.put(sb.toString(), String.valueOf(mIndustryTagIdArray[i]));
					num++;
				}
			}

			filterParameter(pairs, "sort", mSort);

			// A null reply makes the task return null, which onPostExecute treats as nothing to
			// show.
			JSONObject json = SQLUtils.makeHttpRequest(url, method, pairs);

			if (json != null) {
				CommonUtils.printLog(TAG, "FindAdvertisementFragment= " + json.toString());
			} else {
				return null;
			}

			return json;
		}

		@Override
		protected void onPostExecute(final JSONObject jobj) {

			// Cleared first, so a later page fetch is not blocked even when parsing fails below.
			mGetVideoTask = null;


			if (jobj != null) {
				try {
					String result = jobj.getString("status");
					if (TextUtils.equals(result, "success")) {
						JSONArray jArray = jobj.getJSONArray("data");

                        // Example: after a full reload the counter is 2. A swipe fetches page 2,
                        // appends it and moves the counter to 3. A failed or "fail" reply leaves
                        // the counter unchanged.
                        if(refreshBySwipe)
                        {
                            mPageNumberRanking++;
                        }
                        else {
                            // A full reload drops the old rows before the new ones are added.
                            mVideoListItem.clear();
                            mPageNumberRanking = 2;
                        }

						for(int i=0; i<jArray.length(); i++){
							JSONObject jsonData = jArray.getJSONObject(i);
							// The second argument numbers rows by their position in the whole
							// list. With 20 rows already shown, the first appended row gets 21.
							mVideoListItem.add(new VideoListItem(jsonData.getInt("v_id"),
									mVideoListItem.size() + 1,
									jsonData.getString("v_url"),
									jsonData.getString("video_videoid"),
									jsonData.getString("v_subject"),
									jsonData.getInt("v_views"),
									jsonData.getString("v_playingtime"),
									jsonData.getString("video_type"),
									jsonData.getString("video_photo"),
									jsonData.getString("view_status")));
						}
					} else if (TextUtils.equals(result, "fail")) {
						String message = jobj.getString("message");
						Log.i(TAG, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Also after a row that cannot be read, as the rows before it are in the list.
				mVideoListAdapter.notifyDataSetChanged();
			}
			// The spinner stops in every case, including a null reply.
			mSwipyRefreshLayout.setRefreshing(false);
		}

		@Override
		protected void onCancelled() {
			// Clearing the field keeps a cancelled task from blocking later page fetches.
			mGetVideoTask = null;
		}
	}

	/**
	 * Zero is treated as "not set", so the key is left out of the request.
	 */
	private void filterParameter(HashMap<String, String> pairs, String key,
			int value) {
		if (value != 0) {
			pairs.put(key, String.valueOf(value));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.country_layout:
			createCountryChoiceDialog();
			break;
		case R.id.industry_layout:
			createIndustryChoiceDialog();
			break;
		case R.id.sort_layout:
			createSortChoiceDialog();
			break;
		}

	}

	private void createCountryChoiceDialog() {
		// A new dialog is only built when none is showing.
		if (mAlertDialog == null || !mAlertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.country_prompt));
			builder.setSingleChoiceItems(mCountryArray, mSelectedCountry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the chosen tag id and label, then reloads. The dialog reopens
							// with this row checked because mSelectedCountry is updated.
							mSelectedCountryTagId = mCountryTagIdArray[which];
							mCountryView.setText(mCountryArray[which]);
							getVideoList();
							mSelectedCountry = which;
							dialog.dismiss();
						}
					});
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}

	private void createIndustryChoiceDialog() {
		// Opens once the industries have arrived, with the flags that hold their checks.
		if (mIsSelectedArray != null && (mAlertDialog == null || !mAlertDialog.isShowing())) {
			// Snapshot of the checks, restored if the user cancels. The dialog writes each toggle
			// straight into mIsSelectedArray.
			final boolean[] mPreIsSelectedArray = Arrays.copyOf(mIsSelectedArray, mIsSelectedArray.length);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.industry_prompt));
			builder.setMultiChoiceItems(mIndustryArray, mIsSelectedArray,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
						}
					});
			builder.setPositiveButton(getString(R.string.action_done),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reloads the list with whatever flags are checked now.
							getVideoList();
						}
					});
			builder.setNegativeButton(getString(R.string.action_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Replaces the flags with a copy of the snapshot, so the toggles made
							// in this dialog are undone.
							mIsSelectedArray = Arrays.copyOf(mPreIsSelectedArray, mPreIsSelectedArray.length);
						}
					});
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}

	private void createSortChoiceDialog() {
		if (mAlertDialog == null || !mAlertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.sort_prompt));
			builder.setSingleChoiceItems(mSortArray, mSelectedSort,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The new index is shown as the label and sent as the sort value on
							// the reload.
							mSelectedSort = which;
							mSortView.setText(mSortArray[which]);
							getVideoList();
							dialog.dismiss();
						}
					});
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the tapped row's ids and type. The detail screen is started through the parent
		// fragment with request code 200, so that fragment receives the result.
		int videoId = mVideoListItem.get(position).getId();
		String youtubeVideoId = mVideoListItem.get(position).getVideoId();
		String videoType = mVideoListItem.get(position).getVideoType();
		getParentFragment()
                .startActivityForResult(
                        getVideoDetailIntent(videoId, youtubeVideoId, videoType),
						200);
	}

    /**
     * Public entry point for a full reload with the current filters.
     */
    public void updateFragmentContent() {
        getVideoList();
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        Log.i("devtag", "Refresh triggered at "
                + (direction == SwipyRefreshLayoutDirection.TOP ? "top" : "bottom"));
        // The action runs 500 ms after the gesture.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left during the wait; then there is nothing to do.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a bottom pull loads more. A top pull just stops the spinner without
                        // reloading.
                        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                            getVideoListPageNumber();
                        } else {
                            mSwipyRefreshLayout.setRefreshing(false);
                        }
                    }
                });

            }
        }, 500);
    }
}
