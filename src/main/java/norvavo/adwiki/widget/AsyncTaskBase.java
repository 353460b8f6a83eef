/*
 * Runs one HTTP request off the main thread and reports the server's JSON reply to the user.
 * doInBackground passes the URL, method and parameter map given at construction to
 * SQLUtils.makeHttpRequest. onPostExecute then reads the reply's "status" field on the main thread
 * and shows an AlertDialog for "success" or "fail". Subclasses reuse the stored fields and
 * override the callbacks to send results elsewhere, and showProgress gives them a progress dialog
 * the user cannot dismiss.
 */
package norvavo.adwiki.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.R;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.SQLUtils;

public class AsyncTaskBase extends AsyncTask<Object,Void,JSONObject>{
    private static final String TAG = AsyncTaskBase.class.getSimpleName();
    String URL;
    public Context context;
    HashMap<String, String> pairs;
    private ProgressDialog mProgressDialog;
    private String method;

    /**
     * Defaults the HTTP method to POST.
     */
    public AsyncTaskBase(Context _context, String _URL, HashMap<String,String> _pair) {
        this(_context, _URL, "POST", _pair);
    }

    public AsyncTaskBase(Context _context, String _URL, String method, HashMap<String,String> _pair) {
        this.context = _context;
        this.URL = _URL;
        this.method = method;
        this.pairs = _pair;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Object...params) {
        // A null reply is returned unchanged, so onPostExecute treats it as no response and shows
        // nothing.
        JSONObject json = SQLUtils.makeHttpRequest(URL, method, pairs);
        if(json != null){
            CommonUtils.printLog(TAG, URL + "= " + json.toString());
        }else{
            json = null;
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject jobj)
    {
        String message;
        // Only the two known statuses raise a dialog, and its title is the status text itself. Any
        // other value passes silently, and so does a reply without "status", whose JSONException
        // is printed.
        if (jobj != null) {
            try {
                String result = jobj.getString("status");
                if (TextUtils.equals(result, "success")){
                    message = jobj.getString("status");
                    showAlertDialog(message, null, context.getString(R.string.action_ok), null);
                } else if (TextUtils.equals(result, "fail")) {
                    message = jobj.getString("status");
                    showAlertDialog(message, null, "確定", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Both button listeners are empty, so either button only closes the dialog; the dialog is
     * built on the stored context.
     */
    public void showAlertDialog(String title, String message, String positive, String negative){
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * showProgress(false) needs a preceding showProgress(true), since it dismisses that dialog and
     * then clears the field; the dialog is not cancelable, so only this call closes it.
     */
    public void showProgress(boolean isShow) {
        if (isShow) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.action_progress));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
