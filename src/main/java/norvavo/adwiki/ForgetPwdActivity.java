/*
 * Lets a member ask for a password reset by email. Tapping send posts the typed email to
 * URL_FORGETPASSWORD through ForgetPasswordTask and shows a blocking progress dialog while it
 * runs. On "success" the server's message appears in a dialog whose OK button closes the activity.
 * On "fail" it appears in a plain alert. mForgetPasswordTask blocks a second send while one
 * request is in flight.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;

/**
 * 忘記密碼: sends the typed email to forgetPassword and shows the server's message. After a
 * success, OK closes the screen.
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEdEmail;
    private ForgetPasswordTask mForgetPasswordTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, and the listener below makes it close this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.forget_pwd_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes this screen without sending anything.
                finish();
            }
        });

        mEdEmail = (EditText) findViewById(R.id.forget_email);
        findViewById(R.id.forget_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_send:
                // A tap while a request is running is ignored.
                if (mForgetPasswordTask == null) {
                    HashMap<String, String> pairs = new HashMap<>();
                    // The text is sent as typed: nothing trims or checks it.
                    pairs.put("email", mEdEmail.getText().toString());
                    mForgetPasswordTask = new ForgetPasswordTask(this, SQLUtils.URL_FORGETPASSWORD, pairs);
                    mForgetPasswordTask.execute((Void) null);
                }
                break;
        }
    }

    public class ForgetPasswordTask extends AsyncTaskBase {

        public ForgetPasswordTask(Context context, String url, HashMap<String, String> pair) {
            super(context, url, pair);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and blocks input until onPostExecute or
            // onCancelled dismisses it.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first, so send works again even if parsing throws.
            mForgetPasswordTask = null;
            showProgress(false);

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    // Read before the branch, so a reply without "message" throws here and shows
                    // no dialog at all.
                    String message = jobj.getString("message");
                    if (TextUtils.equals(result, "success")) {
                        // The message is used as the title, and the screen closes only when OK is
                        // pressed.
                        new AlertDialog.Builder(ForgetPwdActivity.this).setCancelable(false).setTitle(message)
                                .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    } else if (TextUtils.equals(result, "fail")) {
                        // On failure the alert only closes and the member stays on this screen.
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged once the progress dialog is gone.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled request also has to dismiss the dialog, or the screen would stay
            // blocked.
            mForgetPasswordTask = null;
            showProgress(false);
        }
    }
}
