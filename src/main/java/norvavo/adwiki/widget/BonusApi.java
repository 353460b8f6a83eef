/*
 * Issues the app's bonus-point requests and broadcasts their results through EventBus. A single
 * shared instance holds one task field per request kind. Each public method builds its parameter
 * map and starts a task only if that kind's field is null, so a second call while a request is in
 * flight is dropped rather than queued. Each task clears its field in onPostExecute or
 * onCancelled, which lets its method start a new request. On a "success" status the task posts a
 * DataEvent carrying the reply's "data" part for subscribers to handle.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.R;
import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.SQLUtils;

public class BonusApi {

    private static BonusApi instance = null;

    /**
     * Each field is non-null while its request is running and is the only guard against duplicate
     * requests of that kind.
     */
    private GetProductTask mGetProductTask = null;
    private GetBonusRecordTask mGetBonusRecordTask = null;
    private GetBonusExchangedTask mGetBonusExchangedTask = null;
    private BonusInsertExchangeTask mBonusInsertExchangeTask = null;
    private GetPointRulesTask mGetPointRulesTask = null;

    /**
     * Lazily creates the shared instance; the null check is repeated inside the lock so two
     * threads racing past the first check still create only one.
     */
    public static BonusApi getInstance() {
        if (instance == null) {
            synchronized (BonusApi.class) {
                if (instance == null) {
                    instance = new BonusApi();
                }
            }
        }
        return instance;
    }

    public void GetBonusProduct(Context context) {
        HashMap<String, String> pairs = new HashMap<>();
        // The context passed with the call that starts the task is the one kept for any dialog it
        // shows; contexts from calls made meanwhile are not used.
        if(mGetProductTask == null){
            mGetProductTask = new GetProductTask(context, SQLUtils.URL_GETPRODUCT, pairs);
            mGetProductTask.execute((Void) null);
        }
    }

    /**
     * Sends memberId as the only parameter, using POST from the base constructor.
     */
    public void GetBonusRecord(Context context, String memberId){
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        if(mGetBonusRecordTask == null){
            mGetBonusRecordTask = new GetBonusRecordTask(context, SQLUtils.URL_GETPOINTLIST, pairs);
            mGetBonusRecordTask.execute((Void) null);
        }
    }

    public void GetBonusExchangedRecord(Context context, String memberId){
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        if(mGetBonusExchangedTask == null){
            mGetBonusExchangedTask = new GetBonusExchangedTask(context, SQLUtils.URL_GETPOINTEXCHANGELIST, pairs);
            mGetBonusExchangedTask.execute((Void) null);
        }
    }

    public void GetPointRules(Context context){
        HashMap<String, String> pairs = new HashMap<>();
        if(mGetPointRulesTask == null){
            mGetPointRulesTask = new GetPointRulesTask(context, SQLUtils.URL_GETPOINTRULES, pairs);
            mGetPointRulesTask.execute((Void) null);
        }
    }

    /**
     * Both ids go in one POST; while an exchange request is pending, further calls, even for other
     * products, are ignored.
     */
    public void ExecuteInsertExchange(Context context, String memberId, String productId) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        pairs.put("productId", productId);

        if(mBonusInsertExchangeTask == null){
            mBonusInsertExchangeTask = new BonusInsertExchangeTask(context, SQLUtils.URL_INSERTEXCHANGE, pairs);
            mBonusInsertExchangeTask.execute((Void) null);
        }
    }

    private class GetPointRulesTask extends AsyncTaskBase{
        public GetPointRulesTask(Context context, String url, HashMap<String, String> pair){
            super(context, url, pair);
        }

        /**
         * Unlike the other tasks, this one sends GET instead of the base default POST and skips
         * the base logging of the reply.
         */
        @Override
        protected JSONObject doInBackground(Object...params) {
            return SQLUtils.makeHttpRequest(URL, "GET", pairs);
        }

        @Override
        protected void onPostExecute(JSONObject jobj){
            // The field is cleared first, so a subscriber reacting to the event can start a new
            // request right away.
            mGetPointRulesTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")){
                        JSONObject rule = jobj.getJSONObject("data");
                        // On success the "data" object goes to subscribers under
                        // EVENT_GET_POINT_RULES; on "fail" nothing is shown or posted.
                        EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_POINT_RULES, rule));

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
            // Releasing the guard on cancel lets the next call start a fresh request.
            mGetPointRulesTask = null;
        }
    }

    private class BonusInsertExchangeTask extends AsyncTaskBase{
        public BonusInsertExchangeTask(Context context, String url, HashMap<String, String> pair){
            super(context, url, pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj){
            JSONObject dataJObj;
            mBonusInsertExchangeTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")){
                        dataJObj = jobj.getJSONObject("data");
                        // Success posts the reply's "data" object; failure instead shows the
                        // server's "message" as the title of an alert with one OK button.
                        EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_BONUS_INSERT_EXCHANGE, dataJObj));

                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        showAlertDialog(message, null, context.getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mBonusInsertExchangeTask = null;
        }
    }

    private class GetBonusExchangedTask extends AsyncTaskBase{
        public GetBonusExchangedTask(Context context, String url, HashMap<String, String> pair){
            super(context, url, pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj){
            JSONObject jobjData;
            mGetBonusExchangedTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")){
                        jobjData = jobj.getJSONObject("data");
                        // Exchanged records arrive as a JSON object under "data", unlike the bonus
                        // and product lists, which are arrays.
                        EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_BONUS_EXCHANGED, jobjData));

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
            mGetBonusExchangedTask = null;
        }
    }

    private class GetBonusRecordTask extends AsyncTaskBase{
        public GetBonusRecordTask(Context context, String url, HashMap<String, String> pair){
            super(context, url, pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj){
            JSONArray jsonArray;
            mGetBonusRecordTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")){
                        jsonArray = jobj.getJSONArray("data");
                        // Posts the "data" array as is; if "data" is missing or is not an array, a
                        // JSONException is printed and nothing is posted.
                        EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_BONUS_RECORD, jsonArray));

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
            mGetBonusRecordTask = null;
        }
    }

    private class GetProductTask extends AsyncTaskBase{
        public GetProductTask(Context context, String url, HashMap<String, String> pair){
            super(context, url, pair);
        }

        @Override
        protected void onPreExecute(){
            // Product loading is the only request here that shows the base class's progress
            // dialog.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject jobj){
            JSONArray jsonArray;
            mGetProductTask = null;
            // The dialog is dismissed before parsing, so it closes even when the reply is null or
            // malformed.
            showProgress(false);

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")){
                        jsonArray = jobj.getJSONArray("data");
                        EventBus.getDefault().post(new DataEvent(DataEvent.EVENT_GET_PRODUCT, jsonArray));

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
            // Cancellation also closes the dialog, since onPostExecute does not run for a
            // cancelled task.
            mGetProductTask = null;
            showProgress(false);
        }
    }
}
