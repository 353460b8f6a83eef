/*
 * Chooses which task carries out a collection request described by an AsyncTaskEvent, based on its
 * endpoint URL. Some URLs use the listener task the event already carries. Others get a plain
 * AsyncTaskBase built from the event's context, URL and parameters. Adding a video gets a subclass
 * whose failure dialog also shows the server's message. The returned task is not started; the
 * caller executes it.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.R;
import norvavo.adwiki.sync.AsyncTaskEvent;
import norvavo.adwiki.utils.SQLUtils;

public class CollectAsyncTaskFactory {
    private static CollectAsyncTaskFactory instance = null;

    private CollectAsyncTaskFactory(){

    }

    /**
     * Lazy singleton; the second null check inside the lock stops two racing threads from each
     * creating an instance.
     */
    public static CollectAsyncTaskFactory getInstance() {
        if (instance == null) {
            synchronized (CollectAsyncTaskFactory.class) {
                if (instance == null) {
                    instance = new CollectAsyncTaskFactory();
                }
            }
        }
        return instance;
    }

    public AsyncTask getAsyncTask(AsyncTaskEvent asyncEvent){
        AsyncTask asyncTaskListener;
        // Switching on a String needs a non-null URL, or a NullPointerException is thrown, and
        // each case constant must be a distinct compile-time string.
        switch (asyncEvent.getExecuteURL()){
            case SQLUtils.URL_GET_COLLOCT:
                // The event's own listener task is returned as is, even if null.
                asyncTaskListener = asyncEvent.getAsyncTaskListener();
                break;
            case SQLUtils.URL_TOGGLE_PUCLIC_COLLECT:
                asyncTaskListener = new AsyncTaskBase(asyncEvent.getContext(), asyncEvent.getExecuteURL(), asyncEvent.getPairs());
                break;
            case SQLUtils.URL_REMOVE_COLLECT_VIDEO:
                asyncTaskListener = new AsyncTaskBase(asyncEvent.getContext(), asyncEvent.getExecuteURL(), asyncEvent.getPairs());
                break;
            case SQLUtils.URL_RENAME_COLLOCT_FOLDER:
                asyncTaskListener = asyncEvent.getAsyncTaskListener();
                break;
            case SQLUtils.URL_ADD_VIDEO_TO_COLLECT:
                asyncTaskListener = new AddVideoToCollectTask(asyncEvent.getContext(), asyncEvent.getExecuteURL(), asyncEvent.getPairs());
                break;
            case SQLUtils.URL_ADD_COLLOCT_FOLDER:
                // Adding a folder prefers the caller's task but falls back to a plain POST task
                // when none was supplied.
                asyncTaskListener = (asyncEvent.getAsyncTaskListener() !=null) ? asyncEvent.getAsyncTaskListener() : new AsyncTaskBase(asyncEvent.getContext(), asyncEvent.getExecuteURL(), asyncEvent.getPairs());
                break;
            default:
                // Any URL not listed gets the default POST task with its status-titled dialogs.
                asyncTaskListener = new AsyncTaskBase(asyncEvent.getContext(), asyncEvent.getExecuteURL(), asyncEvent.getPairs());
                break;
        }
        return asyncTaskListener;
    }

    private static class AddVideoToCollectTask extends AsyncTaskBase{


        public AddVideoToCollectTask(Context _context, String _URL, HashMap<String, String> _pair){
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj){
            String message;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")){
                        message = jobj.getString("status");
                        showAlertDialog(message, null, context.getString(R.string.action_ok), null);
                    } else if (TextUtils.equals(result, "fail")) {
                        message = jobj.getString("status");
                        // A "fail" reply without a "message" field throws a JSONException here,
                        // which is printed, and no dialog appears.
                        String singleMessage = jobj.getString("message");
                        showAlertDialog(message, singleMessage, "確定", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
