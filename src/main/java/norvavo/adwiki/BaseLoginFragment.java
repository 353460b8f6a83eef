/*
 * Runs sign-in and registration for password, Facebook and Google members, and hands the results
 * on through EventBus and stored member preferences. Facebook login goes through a registered
 * callback, then a Graph "me" request, then updateFBProfile, which posts a CommunityInfoEvent;
 * Google results arrive through handleSignInResult and post the same event. Password or social-id
 * login chains three background tasks: the login task saves the member id and starts
 * GetMemberInfoTask, which saves the profile and starts UserGetMemberPhotoTask, which saves the
 * photo URL and posts LoginEvent. Each task is held in a public field that its onPostExecute or
 * onCancelled clears, and all of them share BaseFragment's single progress dialog.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.CommunityInfoEvent;
import norvavo.adwiki.sync.LoginEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;

public class BaseLoginFragment extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LoginRegisterFragment.class.getSimpleName();

    /**
     * This is created in initFacebookManager. Under the Facebook SDK, the login callback fires
     * only once activity results are forwarded to this manager.
     */
    public CallbackManager mCallbackManager;
    private TextView tab_login;
    private TextView tab_register;

    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String EMAIL = "email";
    private static final String PICTURE = "picture";
    private static final String FIELDS = "fields";

    /**
     * This joins to "id,name,picture,email", the Graph fields that fetchUserInfo asks for.
     */
    private static final String REQUEST_FIELDS =
            TextUtils.join(",", new String[]{ID, NAME, PICTURE, EMAIL});

    /**
     * This joins to "public_profile,user_friends,email" and is read through getFbPermissions.
     */
    private static final String FB_PERMISSIONS =
            TextUtils.join(",", new String[]{"public_profile", "user_friends", "email"});

    public UserLoginTask mUserLoginTask = null;
    public UserLoginTaskForFaceBookGoogle mFBGoogleLoginTask = null;
    public GetMemberInfoTask mGetMemeberInfoTask = null;
    public UserRegisterTask mUserRegisterTask = null;
    public UserFbGoogleRegisterTask mUserFbGoogleRegisterTask = null;
    public UserGetMemberPhotoTask mUserGetMemberPhotoTask = null;

    /**
     * Holds the last Graph profile received, or null when fetchUserInfo got no token;
     * updateFBProfile reads it.
     */
    public JSONObject jsonUserInfo;
    private static GoogleApiClient ClientInstance = null;

    /**
     * Call this before a Facebook login starts, since it creates the callback manager that the
     * login callback is registered on.
     */
    public void initFacebookManager() {
        mCallbackManager = CallbackManager.Factory.create();
        CommonUtils.printLog(TAG, "initFacebookManager");
        registerFBCallBack();
    }

    private void registerFBCallBack() {
        // Only success moves the flow on; a cancel does nothing and an error is only logged.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                CommonUtils.printLog(TAG, "FB onSuccess");
                fetchUserInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                CommonUtils.printLog(TAG, error.toString());
            }
        });
    }

    /**
     * With a token, this asks the Graph API for the current user, limited to REQUEST_FIELDS, and
     * handles the reply asynchronously. With null, it clears the cached profile and still calls
     * updateFBProfile, which then posts nothing.
     */
    private void fetchUserInfo(AccessToken token) {
        if (token != null) {
            GraphRequest request = GraphRequest.newMeRequest(token,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            jsonUserInfo = object;
                            updateFBProfile();
                        }
                    });

            Bundle parameters = new Bundle();
            parameters.putString(FIELDS, REQUEST_FIELDS);
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            jsonUserInfo = null;
            updateFBProfile();
        }
    }

    /**
     * An event is posted only while a Facebook token is current and a profile was received. The
     * register reference is written as "2" before the event is built, because the event reads it
     * back. The Facebook session is logged out after the profile is already held in jsonUserInfo.
     * optString turns any missing id, name or email into an empty string.
     */
    private void updateFBProfile() {
        if (AccessToken.getCurrentAccessToken() != null) {
            if(jsonUserInfo != null) {
                MemberPrefUtils.setRegisterReference(getContext(), "2");
                LoginManager.getInstance().logOut();
                EventBus.getDefault().post(new CommunityInfoEvent(
                        MemberPrefUtils.getRegisterrReference(getContext()),
                        jsonUserInfo.optString("id"),
                        jsonUserInfo.optString("name"),
                        jsonUserInfo.optString("email")));
            }
        }
    }

    public static String getFbPermissions() {
        return FB_PERMISSIONS;
    }

    /**
     * On success this stores register reference "3" and posts a CommunityInfoEvent with the
     * account's id, name and email, in the same shape as the Facebook path. A failed result is
     * only logged.
     */
    public void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            MemberPrefUtils.setRegisterReference(getContext(), "3");
            EventBus.getDefault().post(new CommunityInfoEvent(
                    MemberPrefUtils.getRegisterrReference(getContext()),
                    acct.getId(),
                    acct.getDisplayName(),
                    acct.getEmail()));
        } else {
            CommonUtils.printLog(TAG, "result is fail");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        CommonUtils.printLog(TAG, "onConnectionFailed");
    }

    /**
     * Registers a password account: a blocking progress dialog shows while the twelve fields are
     * POSTed, then either a success dialog that leaves the screen or an alert with the server's
     * message appears.
     */
    public class UserRegisterTask extends AsyncTask<Void, Void, JSONObject> {

        private String account;
        private String pwd;
        private String name;
        private String email;
        private String birthday;
        private String mobile;
        private String job;
        private String city;
        private String classly;
        private String isAcceptEpaper;
        private String ad;
        private String adanalysis;

        public UserRegisterTask(String account,
                                String pwd,
                                String name,
                                String email,
                                String birthday,
                                String mobile,
                                String job,
                                String city,
                                String classly,
                                String isAcceptEpaper,
                                String ad,
                                String adanalysis) {
            this.account = account;
            this.pwd = pwd;
            this.name = name;
            this.email = email;
            this.birthday = birthday;
            this.mobile = mobile;
            this.job = job;
            this.city = city;
            this.classly = classly;
            this.isAcceptEpaper = isAcceptEpaper;
            this.ad = ad;
            this.adanalysis = adanalysis;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The keys are the server's form names; isAcceptEpaper is sent under "epaper".
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("account", account);
            pairs.put("pwd", pwd);
            pairs.put("name", name);
            pairs.put("email", email);
            pairs.put("birthday", birthday);
            pairs.put("mobile", mobile);
            pairs.put("job", job);
            pairs.put("city", city);
            pairs.put("classly", classly);
            pairs.put("epaper", isAcceptEpaper);
            pairs.put("ad", ad);
            pairs.put("adanalysis", adanalysis);
            String URL = SQLUtils.URL_USER_REGISTER;
            JSONObject object = SQLUtils.makeHttpRequest(URL, "POST", pairs);
            if (object != null) {
                CommonUtils.printLog(TAG, object.toString());
            } else {
                object = null;
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // The field is cleared before parsing, so it is null again even if the JSON below
            // throws. A null response, a missing "status" key, or a status other than success or
            // fail ends with no dialog.
            mUserRegisterTask = null;
            showProgress(false);
            try {
                if (jobj != null) {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        showRegisterSuccessDialog(
                                getString(R.string.register_success_message),
                                null, getString(R.string.action_ok));
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * When the task is cancelled this runs instead of onPostExecute, so it must also clear the
         * field and close the dialog.
         */
        @Override
        protected void onCancelled() {
            mUserRegisterTask = null;
            super.onCancelled();
            showProgress(false);
        }
    }

    /**
     * Registration for a social-login member. It reuses the parent's fields and onPreExecute, but
     * sends login and loginid in place of account and pwd, to a separate URL.
     */
    public class UserFbGoogleRegisterTask extends UserRegisterTask {
        private String login;
        private String loginid;

        public UserFbGoogleRegisterTask(String login,
                                         String loginid,
                                         String name,
                                         String email,
                                         String birthday,
                                         String mobile,
                                         String job,
                                         String city,
                                         String classly,
                                         String isAcceptEpaper,
                                         String ad,
                                         String adanalysis) {
            // Account and password are blank because this request never sends them.
            super("", "", name, email, birthday, mobile, job, city, classly, isAcceptEpaper, ad, adanalysis);
            this.login = login;
            this.loginid = loginid;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("login", login);
            pairs.put("loginid", loginid);
            pairs.put("name", super.name);
            pairs.put("email", super.email);
            pairs.put("birthday", super.birthday);
            pairs.put("mobile", super.mobile);
            pairs.put("job", super.job);
            pairs.put("city", super.city);
            pairs.put("classly", super.classly);
            pairs.put("epaper", super.isAcceptEpaper);
            pairs.put("ad", super.ad);
            pairs.put("adanalysis", super.adanalysis);

            // Only the keys are logged; the values include the login id
            Iterator<?> i = pairs.keySet().iterator();
            while(i.hasNext()) {
                Object key = i.next();
                CommonUtils.printLog(TAG, "key: " + key + "\n");
            }

            String URL = SQLUtils.URL_USER_REGISTER_FORFBGOOGLE;
            JSONObject object = SQLUtils.makeHttpRequest(URL, "POST", pairs);
            if (object != null) {
                CommonUtils.printLog(TAG, object.toString());
            } else {
                object = null;
            }
            return object;
        }

        /**
         * This mirrors the parent's version but clears its own field, mUserFbGoogleRegisterTask,
         * which the parent's onPostExecute would leave set.
         */
        @Override
        protected void onPostExecute(JSONObject jobj) {
            mUserFbGoogleRegisterTask = null;
            showProgress(false);
            try {
                if (jobj != null) {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        showRegisterSuccessDialog(
                                getString(R.string.register_success_message),
                                null, getString(R.string.action_ok));
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * super.onCancelled() runs UserRegisterTask's version, which also nulls mUserRegisterTask
         * and closes the dialog. The later showProgress(false) then finds no dialog and does
         * nothing.
         */
        @Override
        protected void onCancelled() {
            mUserFbGoogleRegisterTask = null;
            super.onCancelled();
            showProgress(false);
        }
    }

    /**
     * Tapping the button calls onBackPressed on the host, which must be MainActivity or the cast
     * throws. Unlike showAlertDialog, this dialog stays cancelable, so back or an outside tap
     * closes it without leaving the screen.
     */
    public void showRegisterSuccessDialog(String title, String msg, String positive) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((MainActivity) getActivity()).onBackPressed();
                    }
                }).show();
    }

    /**
     * Password login. A success status passes the returned member id to GetMemberInfoTask.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private String account;
        private String pwd;

        public UserLoginTask(String account, String pwd) {
            this.account = account;
            this.pwd = pwd;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("account", account);
            pairs.put("pwd", pwd);

            String URL = SQLUtils.URL_USER_LOGIN;
            JSONObject object = SQLUtils.makeHttpRequest(URL, "POST", pairs);
            if(object!=null){
                CommonUtils.printLog(TAG, object.toString());
            }else {
                object=null;
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            mUserLoginTask = null;
            // showProgress(false) here and showProgress(true) in the next task's onPreExecute run
            // back to back, since execute calls onPreExecute at once on this thread.
            showProgress(false);

            try {
                if(jobj!=null){
                    String result=jobj.getString("status");
                    if(TextUtils.equals(result, "success")){
                        // "data" is read as text and parsed again as its own object, and its
                        // "m_id" is saved before the info task starts. For example,
                        // {"status":"success","data":"{\"m_id\":\"7\"}"} saves "7" and fetches
                        // that member's info.
                        JSONObject jData = new JSONObject(jobj.getString("data"));
                        MemberPrefUtils.setMID(getActivity(), jData.getString("m_id"));
                        mGetMemeberInfoTask = new GetMemberInfoTask(jData.getString("m_id"));
                        mGetMemeberInfoTask.execute((Void) null);
                    }else if(TextUtils.equals(result, "fail")){
                        String message =jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mUserLoginTask = null;
            super.onCancelled();
            showProgress(false);
        }
    }

    /**
     * Social login sends only loginid; a success continues into the same member-info chain as
     * UserLoginTask.
     */
    public class UserLoginTaskForFaceBookGoogle extends AsyncTask<Void, Void, JSONObject> {

        private String loginid;

        public UserLoginTaskForFaceBookGoogle(String loginid) {
            this.loginid = loginid;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("loginid", loginid);

            // Only the keys are logged; the login id alone signs the member in
            Iterator<?> i = pairs.keySet().iterator();
            while(i.hasNext()) {
                Object key = i.next();
                CommonUtils.printLog(TAG, "key: " + key + "\n");
            }

            String URL = SQLUtils.URL_USER_LOGIN_FORFBGOOGLE;

            JSONObject object = SQLUtils.makeHttpRequest(URL, "POST", pairs);
            if(object!=null){
                CommonUtils.printLog(TAG, object.toString());
            }else {
                object=null;
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            mFBGoogleLoginTask = null;
            showProgress(false);

            try {
                if(jobj!=null){
                    String result=jobj.getString("status");
                    if(TextUtils.equals(result, "success")){
                        JSONObject jData = new JSONObject(jobj.getString("data"));
                        MemberPrefUtils.setMID(getActivity(), jData.getString("m_id"));
                        mGetMemeberInfoTask = new GetMemberInfoTask(jData.getString("m_id"));
                        mGetMemeberInfoTask.execute((Void) null);
                    }else if(TextUtils.equals(result, "fail")){
                        String message =jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * This overrides the onCancelled(Result) overload, which AsyncTask calls with the
         * background result once a cancelled task finishes. Its super.onCancelled() is AsyncTask's
         * no-argument version.
         */
        @Override
        protected void onCancelled(JSONObject jobj) {
            mFBGoogleLoginTask = null;
            super.onCancelled();
            showProgress(false);
        }
    }

    /**
     * Fetches the member's profile by id, stores it with MemberPrefUtils.save, then starts the
     * photo fetch.
     */
    public class GetMemberInfoTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mMemberId;

        GetMemberInfoTask(String memberId) {
            mMemberId = memberId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", mMemberId);

            String URL = SQLUtils.URL_GET_MEMEBER_INFO;
            JSONObject object = SQLUtils.makeHttpRequest(URL, "POST", pairs);
            if(object!=null){
                CommonUtils.printLog(TAG, object.toString());
            }else {
                object=null;
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            mGetMemeberInfoTask = null;
            showProgress(false);
            try {
                if(jobj!=null){
                    String result=jobj.getString("status");
                    if(TextUtils.equals(result,"success")){
                        JSONObject mItem = new JSONObject(jobj.getString("data"));
                        // Every listed key must be present: getString throws on a missing one, and
                        // that skips both the save and the photo fetch.
                        MemberPrefUtils.save(getActivity(),
                                mItem.getString("m_account"),
                                mItem.getString("m_name"),
                                mItem.getString("m_email"),
                                mItem.getString("m_birthday"),
                                mItem.getString("m_mobile"),
                                mItem.getString("m_city"),
                                mItem.getString("m_classly"),
                                mItem.getString("m_job"),
                                mItem.getString("m_epaper"),
                                mItem.getString("m_ad"),
                                mItem.getString("m_adanalysis"));

                        // A separate map holding the same member id is built for the photo
                        // request.
                        HashMap<String, String> pairs = new HashMap<String, String>();
                        pairs.put("memberId", mMemberId);

                        mUserGetMemberPhotoTask = new UserGetMemberPhotoTask(getActivity(),
                                SQLUtils.URL_GETMEMBERPHOTO, pairs);
                        mUserGetMemberPhotoTask.execute((Void) null);

                    }else if(TextUtils.equals(result,"fail")){
                        String message =jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the field and closes the dialog when the task is cancelled.
            mGetMemeberInfoTask = null;
            showProgress(false);
        }
    }

    /**
     * Loads the member's photo URL. The request is built from the URL and pairs given to
     * AsyncTaskBase, and only the result handling is defined here.
     */
    public class UserGetMemberPhotoTask extends AsyncTaskBase{

        public UserGetMemberPhotoTask(Context context, String URL, HashMap<String, String> pairs) {
            super(context, URL, pairs);
        }

        /**
         * LoginEvent(true) is posted for a response with either a success or a fail status, so
         * login completes even without a photo. A null response posts nothing, and so does any
         * JSONException: for example, status "success" with no "m_photo" throws before the post.
         * context is inherited from AsyncTaskBase.
         */
        protected void onPostExecute(JSONObject jobj) {
            mUserGetMemberPhotoTask = null;

            try {
                if(jobj!=null){
                    String result=jobj.getString("status");
                    if(TextUtils.equals(result,"success")){
                        JSONObject mItem = new JSONObject(jobj.getString("data"));
                        String norvavo_photo_url = mItem.getString("m_photo");
                        MemberPrefUtils.setPictureUrl(context, norvavo_photo_url);
                    }else if(TextUtils.equals(result,"fail")){
                        String message =jobj.getString("message");
                    }
                    EventBus.getDefault().post(new LoginEvent(true));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Cancelling only clears the field, so no LoginEvent is posted.
         */
        protected void onCancelled() {
            mUserGetMemberPhotoTask = null;
        }
    }

    public interface loginElement{
        void attemptLogin();
    }

    public interface registerElement{
        void attemptRegister();
    }
}
