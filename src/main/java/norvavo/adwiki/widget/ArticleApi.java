/*
 * Starts article requests through AsyncTaskBase subclasses and passes each successful JSON "data"
 * payload to subscribers by posting a DataEvent on the default EventBus, so results arrive as
 * events, not return values. The shared instance keeps one field per in-flight list or info
 * request. While a field is non-null, a new request of that kind is dropped, and the task clears
 * its field in onPostExecute or onCancelled. Tag, related and comment requests are not tracked and
 * start a new task on every call. A null response, or one whose status is not "success", produces
 * no event.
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

public class ArticleApi {
	/**
	 * Lazily created shared instance; the request fields below live on it, so the in-flight guards
	 * apply across all callers.
	 */
	private static ArticleApi instance = null;
	
	/**
	 * List request slots: 0 for the unsorted call, 1 and 2 for sort modes "1" and "2".
	 * stopMultiTask nulls each slot when its task ends.
	 */
	private GetArticleTask mGetArticleTask0;
	private GetArticleTask mGetArticleTask1;
	private GetArticleTask mGetArticleTask2= null;
	/**
	 * Guards article info requests the same way; GetArticleInfoTask clears it.
	 */
	private GetArticleInfoTask mGetArticleInfoTask = null;
	
	public static ArticleApi getInstance() {
		if(instance == null) {
			synchronized (ArticleApi.class) {
				if (instance == null) {
					instance = new ArticleApi();
				}
			}
		}
		return instance;
	}

	/**
	 * No "sort" key is put here, so the task's sortMode is null and its result is posted with sort
	 * value "0". A call made while slot 0 is busy is dropped, not queued: asking for page 2 while
	 * page 1 loads does nothing.
	 */
	public void ExecuteGetArticleTask(Context context, String memberId,int page) {
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("memberId", memberId);
        pairs.put("page", String.valueOf(page));        
        if(mGetArticleTask0 == null) {        	
            mGetArticleTask0 = new GetArticleTask(context,SQLUtils.URL_GETARTICLE,pairs);
            mGetArticleTask0.execute((Void) null);
        }
	}
	
	public void ExecuteGetArticleTask(Context context, String memberId,int page,String sortMode) {
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("memberId", memberId);
        pairs.put("page", String.valueOf(page));
        pairs.put("sort", sortMode);
        
    	// Only "1" and "2" start a task. Any other value, such as "0", builds the map and returns
    	// without a request, and a null sortMode throws NullPointerException at equals.
    	if(sortMode.equals("1")) {    		
            if(mGetArticleTask1 == null) {
                mGetArticleTask1 = new GetArticleTask(context,SQLUtils.URL_GETARTICLE,pairs);
                mGetArticleTask1.execute((Void) null);
            }    		
    	} else if(sortMode.equals("2")) {
            if(mGetArticleTask2 == null) {
                mGetArticleTask2 = new GetArticleTask(context,SQLUtils.URL_GETARTICLE,pairs);
                mGetArticleTask2.execute((Void) null);
            }    		
    	}
	}	
	
	/**
	 * As with the list slots, a call made while an info request is pending is ignored, even for a
	 * different blogId.
	 */
	public void executeArticleInfo(Context context, String blogId) {
		HashMap<String , String> pairs = new HashMap<String,String>();
		pairs.put("blogId",blogId);
		if(mGetArticleInfoTask == null) {
			mGetArticleInfoTask = new GetArticleInfoTask(context,SQLUtils.URL_GETARTICLEINFO,pairs);
			mGetArticleInfoTask.execute((Void)null);
		}		
	}
	
	/**
	 * Unlike the list and info calls, this method and the two below keep no task field, so
	 * repeated calls run side by side and each success posts its own event.
	 */
	public void executeGetBlogTagList(Context context,String blogId) {
		HashMap<String , String> pairs = new HashMap<String,String>();
		pairs.put("blogId",blogId);		
		new GetBlogTagTask(context,SQLUtils.URL_GET_BLOG_TAG,pairs).execute((Void) null);
	}
	
	public void executeGetRelatedBlogList(Context context,String blogId) {
		HashMap<String , String> pairs = new HashMap<String,String>();
		pairs.put("blogId",blogId);		
		new GetRelatedBlogTask(context,SQLUtils.URL_GET_RELATED_BLOG,pairs).execute((Void) null);
	}
	
	public void executeGetCommentBlogList(Context context,String blogId) {
		HashMap<String , String> pairs = new HashMap<String,String>();
		pairs.put("blogId",blogId);		
		new GetCommentBlogTask(context,SQLUtils.URL_GET_COMMENT_BLOG_LIST,pairs).execute((Void) null);
	}
	
	private class GetCommentBlogTask extends AsyncTaskBase {
		public GetCommentBlogTask(Context context,String _URL,HashMap<String,String> pair) {
			super(context,_URL,pair);
		}
		@Override
		protected void onPostExecute(final JSONObject jobj) {
			if(jobj != null) {
				try {
					String result = jobj.getString("status");						
					if(TextUtils.equals(result, "success")) {
						JSONArray jArray = jobj.getJSONArray("data");
						EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_COMMENT_BLOG,jArray));
					} else if(TextUtils.equals(result, "fail")) {
						jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class GetRelatedBlogTask extends AsyncTaskBase {
		public GetRelatedBlogTask(Context context,String _URL,HashMap<String,String> pair) {
			super(context,_URL,pair);
		}
		@Override
		protected void onPostExecute(final JSONObject jobj) {
			if(jobj != null) {
				try {
					String result = jobj.getString("status");						
					if(TextUtils.equals(result, "success")) {
						JSONArray jArray = jobj.getJSONArray("data");
						EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_RELATED_BLOG,jArray));
					} else if(TextUtils.equals(result, "fail")) {
						jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}		
	}
	
	private class GetBlogTagTask extends AsyncTaskBase {
		public GetBlogTagTask(Context context,String _URL,HashMap<String,String> pair) {
			super(context,_URL,pair);
		}
		@Override
		protected void onPostExecute(final JSONObject jobj) {
			if(jobj != null) {
				try {
					String result = jobj.getString("status");						
					if(TextUtils.equals(result, "success")) {
						JSONArray jArray = jobj.getJSONArray("data");
						EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_BLOG_TAG,jArray));
					} else if(TextUtils.equals(result, "fail")) {
						jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		}		
	}

	private class GetArticleInfoTask extends AsyncTaskBase {
		public GetArticleInfoTask(Context _context,String _URL,HashMap<String,String> _pair) {
			super(_context,_URL,_pair);
		}
		
		/**
		 * Because this override does not call super, AsyncTaskBase's own onPreExecute, whatever it
		 * does, is skipped for info requests.
		 */
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(final JSONObject jobj) {
			// Cleared before parsing, so a JSONException or a failed status still frees the slot
			// for the next executeArticleInfo call.
			mGetArticleInfoTask = null;			
			if(jobj != null) {
				try {
					String result = jobj.getString("status");						
					if(TextUtils.equals(result, "success")) {
						// Unlike the list tasks, "data" is read here as an object, not an array.
						JSONObject mJSONObject = jobj.getJSONObject("data");
						EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_ARTICLE_INFO,mJSONObject));						
					} else if(TextUtils.equals(result, "fail")) {
						jobj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}		
		
		@Override
		protected void onCancelled() {
			mGetArticleInfoTask = null;
		}		
	}
	
	private class GetArticleTask extends AsyncTaskBase{
		private String sortMode;
		public GetArticleTask(Context _context,String _URL,HashMap<String,String> _pair) {			
			super(_context,_URL,_pair);
			// Null for the unsorted overload, which puts no "sort" key; this value picks both the
			// slot to clear and the sort value in the posted event.
			sortMode = _pair.get("sort"); //記錄排序選項
		}
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(final JSONObject jobj) {
			// The slot is freed first, as in the info task, so a parse error or a failed status
			// does not block later requests with the same sort.
			stopMultiTask(sortMode);
			if(jobj != null) {
				try {
					String result = jobj.getString("status");						
					if(TextUtils.equals(result, "success")) {
						JSONArray jsonArray = jobj.getJSONArray("data");						
						// Listeners get "0" for the unsorted list and "1" or "2" for sorted ones,
						// all under the same "WAT" event name.
						if(TextUtils.isEmpty(sortMode)) { //初始狀態
							EventBus.getDefault().post(new DataEvent("WAT",jsonArray,"0"));
						} else { //各種排序模式
							EventBus.getDefault().post(new DataEvent("WAT",jsonArray,sortMode));
						}
					} else if(TextUtils.equals(result, "fail")) {
						jobj.getString("message");
					}				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onCancelled() {			
			// Cancelling frees the same slot, so a cancelled request does not block the next one.
			stopMultiTask(sortMode);
		}
		//判斷目前做哪個多工
		private void stopMultiTask(String sortMode) {
			// A sortMode other than empty, "1" or "2" would clear nothing, but the execute methods
			// only create tasks with null, "1" or "2".
			if(TextUtils.isEmpty(sortMode)) { //初始狀態
				mGetArticleTask0 = null;
			} else { //各種排序模式
				if(sortMode.equals("1")) {
					mGetArticleTask1 = null;
				} else if(sortMode.equals("2")) {
					mGetArticleTask2 = null;
				}
			}			
		}
	}
}
