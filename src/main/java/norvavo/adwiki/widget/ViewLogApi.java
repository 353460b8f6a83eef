/*
 * Sends watch-log requests for a member as AsyncTaskBase subclasses, through one shared instance.
 * One field guards the fetch and another guards delete and clear, so while a task runs, later
 * calls of the same kind are dropped, and a delete is dropped during a clear. When a fetch
 * succeeds, its data array is posted on the default EventBus as a DataEvent tagged "WH". After a
 * delete or clear finishes, a fetch of type "v" starts for the member id stored in preferences.
 * Each field is set back to null both on completion and on cancel.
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
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;

public class ViewLogApi {
	private static ViewLogApi instance = null;
	
	private GetViewLogTask mGetViewLogTask = null;
	private ClearViewLogTask mClearViewLogTask = null;
	
	
	/**
	 * Creates the shared instance on first use; later calls return that same object.
	 */
	public static ViewLogApi getInstance() {
		if (instance == null) {
			synchronized (ViewLogApi.class) {
				if (instance == null) {
					instance = new ViewLogApi();
				}
			}
		}
		return instance;
	}
	
	public void GetViewLogList(Context mContext, String memberId, String type) {

		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("memberId", memberId);
		pairs.put("type", type);
		
		// The parameters are built before this test and thrown away when a fetch is already
		// running.
		if(mGetViewLogTask == null) {
	
			String url = SQLUtils.URL_GETVIEWLOG;
			mGetViewLogTask = new GetViewLogTask(mContext, url, pairs);
			mGetViewLogTask.execute((Void)null);
	
		}
	}
	
	public void DeleteViewLog(Context mContext, String memberId, String itemId, String type) {
		
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("memberId", memberId);
		pairs.put("itemId", itemId);
		pairs.put("type", type);
		
		// Delete and clear share this field, so only one of them can run at a time.
		if(mClearViewLogTask == null) {
	
			String url = SQLUtils.URL_DELETEVIEWLOG;
			mClearViewLogTask = new ClearViewLogTask(mContext, url, pairs);
			mClearViewLogTask.execute((Void)null);
	
		}
	}
	
	public void ClearViewLog(Context mContext, String memberId, String type) {
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("memberId", memberId);
		pairs.put("type", type);
		
		if(mClearViewLogTask == null) {
	
			String url = SQLUtils.URL_CLEARVIEWLOG;
			mClearViewLogTask = new ClearViewLogTask(mContext, url, pairs);
			mClearViewLogTask.execute((Void)null);
	
		}
	}
	
	private class GetViewLogTask extends AsyncTaskBase {

		public GetViewLogTask(Context context, String url, HashMap<String, String> pair) {
			super(context, url, pair);
		}
		
		@Override
		protected void onPostExecute(JSONObject jobj) {
			// Cleared before the response is checked, so a null or unreadable response still lets
			// the next fetch start.
			mGetViewLogTask = null;
			
			if(jobj != null){
				try {
					String result = jobj.getString("status");
					if(TextUtils.equals(result, "success")){
						JSONArray jArray = jobj.getJSONArray("data");
						// The JSON array goes out as is; turning it into list items is left to the
						// subscribers.
						EventBus.getDefault().post(new DataEvent("WH", jArray));
					
					}
					else if(TextUtils.equals(result, "fail")){
						jobj.getString("message");
					}
				} 
				catch (JSONException e) {
					// A missing "status" or "data" key ends up here, and nothing is posted.
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			mGetViewLogTask = null;
		}
	}
	
	private class ClearViewLogTask extends AsyncTaskBase {

		public ClearViewLogTask(Context context, String url, HashMap<String, String> pair) {
			super(context, url, pair);
		}
		
		@Override
		protected void onPostExecute(JSONObject jobj) {
			mClearViewLogTask = null;
			
			// Refetches whatever the response held, and always with type "v", not the type the
			// delete or clear request used.
			GetViewLogList(context, MemberPrefUtils.getMID(context), "v");
		}
		
		@Override
		protected void onCancelled() {
			mClearViewLogTask = null;
		}
	}
}
