/*
 * Shows either a contact form or a video report form, picked by whether a video id was passed, and
 * sends the filled form to the server. onCreate reads the id, defaulting to -1. onCreateView
 * inflates the matching layout and binds its views through setSelfDeclareView, and
 * onActivityCreated sets the title for the host. Send needs the privacy box ticked and then runs
 * insertReportTask. The privacy link fetches a URL once with GetPrivacyTask, caches it in
 * mPrivacyUrl and shows it in a WebView dialog. onDestroy cancels both tasks.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;

public class ContactUsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, BaseFragment.declareByView, View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    ScrollView myScroll;
    private EditText email_edit, description_editText;
    private Spinner SpQuesitonType;
    private Button sendBtn;
    private CheckBox mPrivacyCbx;
    private Button cancelBtn;

    /**
     * Spinner position as a decimal string, e.g. the third entry gives "2". It is sent as the
     * report type and stays null until the spinner reports a selection.
     */
    private String selectedType;
    /**
     * Both task fields are kept so onDestroy can cancel them; each click creates a new task and
     * overwrites the field.
     */
    private insertReportTask mInsertReportTask = null;
    private GetPrivacyTask mGetPrivacyTask = null;

    /**
     * Cached after the first successful fetch, so later taps show the policy without another
     * request.
     */
    private String mPrivacyUrl;
    /**
     * -1 means contact mode. Any other value selects the report layout and is sent as the video
     * id.
     */
    private int videoId;
    private static final String VIDEO_ID_TEXT = "videoId";

    private Toolbar mToolbar;
    private ImageView mToolbarLogo;


    /**
     * Passing -1 here also gives the contact form, since only the value is checked.
     */
    public static ContactUsFragment newInstance(int videoId) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putInt(ContactUsFragment.VIDEO_ID_TEXT, videoId);
        fragment.setArguments(args);
        return fragment;
    }


    public ContactUsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this tells the fragment we want to add items to the options menu
        setHasOptionsMenu(true);

        // Get arguments
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            this.videoId = bundle.getInt(ContactUsFragment.VIDEO_ID_TEXT);
        } else {
            videoId = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view;
        if (videoId == -1) {
            view = inflater.inflate(R.layout.fragment_contactus, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_report, container, false);
        }
        // Binds views for whichever layout was inflated. Views that may be absent are null-checked
        // inside setSelfDeclareView.
        this.setSelfDeclareView(view);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setTabLayoutViewGONE();

        // Report mode uses initActionBar, which casts the host to VideoReportActivity. Contact
        // mode sets the title through an ActionBarEvent instead.
        if (this.videoId != -1) {
            this.initActionBar("回報平台");
        } else {
            EventBus.getDefault().post(new ActionBarEvent(this.getString(R.string.contact_us), false, false));
        }

        this.getView().setBackgroundColor(Color.WHITE);

        // GA
        CommonUtils.sendTrackScreenNameToGA("聯絡我們");
    }


    @Override
    public void onDestroy() {
        // A request still running when the screen is destroyed still completes (a message is still
        // sent), but its result no longer reaches the detached fragment.
        if (mInsertReportTask != null) {
            // With cancel(false) a running request is not interrupted. AsyncTask then calls
            // onCancelled instead of onPostExecute, so no dialog is built for a destroyed
            // fragment, and insertReportTask still hides the progress.
            mInsertReportTask.cancel(false);
        }
        if (mGetPrivacyTask != null) {
            mGetPrivacyTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Do something that differs the Activity's menu here
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * 取代 ActionBar
     */
    private void initActionBar(String title) {
        // Finds the toolbar logo through the activity's toolbar and hides it. The title goes to
        // the support action bar of the VideoReportActivity host.
        mToolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
        mToolbarLogo = (ImageView) mToolbar.findViewById(R.id.toolbar_logo);
        ((VideoReportActivity) this.getActivity()).getSupportActionBar().setTitle(title);
        this.mToolbarLogo.setVisibility(View.GONE);
    }


    @Override
    public void setSelfDeclareView(View v) {
        // The spinner's entries come from the spinner_question_types array. Selections are
        // reported to onItemSelected, which fills selectedType.
        SpQuesitonType = (Spinner) v.findViewById(R.id.question_spinner);
        ArrayAdapter<CharSequence> questionTypeAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.spinner_question_types, android.R.layout.simple_spinner_dropdown_item);
        questionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpQuesitonType.setAdapter(questionTypeAdapter);
        SpQuesitonType.setOnItemSelectedListener(this);

        email_edit = (EditText) v.findViewById(R.id.email_edit);
        description_editText = (EditText) v.findViewById(R.id.description_editText);

        mPrivacyCbx = (CheckBox) v.findViewById(R.id.privacy_checkbox);
        TextView privacyPolicyView = (TextView) v.findViewById(R.id.privacy_policy);
        // The privacy link and the cancel button may be missing from the inflated layout, so they
        // are only wired when found.
        if (privacyPolicyView != null) {
            privacyPolicyView.setOnClickListener(this);
        }

        sendBtn = (Button) v.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        cancelBtn = (Button) v.findViewById(R.id.cancel_btn);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(this);
        }
    }

    /**
     * Uses the cached URL when there is one. Otherwise it fetches it, and GetPrivacyTask caches
     * and shows it on success.
     */
    private void doGePrivacyTask(String memberId) {
        if (this.mPrivacyUrl != null) {
            this.showPrivacy(this.mPrivacyUrl);
        } else {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", memberId);
            mGetPrivacyTask = new GetPrivacyTask(getActivity(), SQLUtils.URL_GET_PRIVACY,
                    pairs);
            mGetPrivacyTask.execute((Void) null);
        }
    }

    private void showPrivacy(String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        WebView wv = new WebView(getActivity());
        wv.loadUrl(url);
        // Links tapped inside the policy load in the same WebView instead of leaving the dialog.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        alert.setView(wv);
        // Not cancelable, so only the Close button dismisses it.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();

        // GA
        CommonUtils.sendTrackScreenNameToGA("隱私權");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedType = Integer.toString(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy_policy:
                // The privacy request always sends member id "0", whoever is signed in.
                this.doGePrivacyTask("0");
                break;

            case R.id.send_btn:
                // Nothing is sent until the privacy box is ticked. The fields go as typed, with no
                // further checks, and in contact mode the video id goes as "-1".
                if (mPrivacyCbx.isChecked()) {
                    mInsertReportTask = new insertReportTask(MemberPrefUtils.getMID(this.getActivity()), Integer.toString(videoId), email_edit.getText().toString(), description_editText.getText().toString(), selectedType);
                    mInsertReportTask.execute((Void) null);
                } else {
                    this.showAlertDialog("請勾選同意隱私權", null, this.getString(R.string.close), null);
                }
                break;

            case R.id.cancel_btn:
                // Cancel closes the whole host activity, not just this fragment.
                getActivity().finish();
                break;

            default:
                Log.i(TAG, "no such click function");
                break;
        }
    }


    /**
     * AsyncTaskBase
     */
    public class GetPrivacyTask extends AsyncTaskBase {

        public GetPrivacyTask(Context _context, String _URL,
                              HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        // A missing data object or privacy_content key throws JSONException, which
                        // is caught below, and then nothing is shown.
                        JSONObject jsonData = jobj.getJSONObject("data");
                        String url = jsonData.getString("privacy_content");
                        if (url != null) {
                            mPrivacyUrl = url;
                            showPrivacy(url);
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        // A fail reply is only logged; the user sees no message.
                        Log.i(TAG, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    public class insertReportTask extends AsyncTask<Void, Void, JSONObject> {
        private String memberId;
        private String videoId;
        private String email;
        private String content;
        private String type;

        /**
         * The values are read from the form at click time, so later edits do not change this
         * request.
         */
        public insertReportTask(String _memberId, String _videoId, String _email, String _content, String _type) {
            memberId = _memberId;
            videoId = _videoId;
            email = _email;
            content = _content;
            type = _type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", memberId);
            pairs.put("videoId", videoId);
            pairs.put("email", email);
            pairs.put("content", content);
            pairs.put("type", type);
            for (Object key : pairs.keySet()) {
                Log.i("reporter", "key: " + key + " " + pairs.get(key) + "\n");
            }
            return SQLUtils.makeHttpRequest(SQLUtils.URL_INSERT_REPORT, "POST", pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            super.onPostExecute(jobj);

            showProgress(false);
            // A null reply only hides the progress; the form stays as it was.
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    // Success uses this task's one-button thanks dialog. Fail shows the server
                    // message in the fragment's dialog and leaves the form filled for another try.
                    if (TextUtils.equals(result, "success")) {
                        this.showAlertDialog(getString(R.string.text_thanks_report),
                                getString(R.string.action_ok));

                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        ContactUsFragment.this.showAlertDialog(message, null, getString(R.string.close), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs when onDestroy cancels the task, so the indicator is turned off on that path
            // too.
            showProgress(false);
        }

        public void showAlertDialog(String title, String positive) {
            // Only a VideoReportActivity host is finished on OK. In contact mode the dialog just
            // closes and the form screen stays open.
            new AlertDialog.Builder(ContactUsFragment.this.getActivity()).setTitle(title)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // action_ok
                            if (ContactUsFragment.this.getActivity() instanceof VideoReportActivity) {
                                ContactUsFragment.this.getActivity().finish();
                            }
                        }
                    }).show();
        }
    }
}
