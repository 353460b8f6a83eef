package norvavo.adwiki.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * A request for the subscriber to run through CollectAsyncTaskFactory. The task is null when the
 * poster leaves the choice to the factory.
 */
public class AsyncTaskEvent {
    private Context context;
    private String executeURL;
    private HashMap<String, String> pairs;
    private AsyncTask asyncTaskListener;

    public AsyncTaskEvent(Context context, String executeURL, HashMap<String, String> pairs) {
        this(context, executeURL, pairs, null);
    }

    public AsyncTaskEvent(Context context, String executeURL, HashMap<String, String> pairs, AsyncTask asyncTaskListener) {
        this.context = context;
        this.executeURL = executeURL;
        this.pairs = pairs;
        this.asyncTaskListener = asyncTaskListener;
    }

    public Context getContext() {
        return context;
    }

    public String getExecuteURL() {
        return executeURL;
    }

    public HashMap<String, String> getPairs() {
        return pairs;
    }

    public AsyncTask getAsyncTaskListener() {
        return asyncTaskListener;
    }
}
