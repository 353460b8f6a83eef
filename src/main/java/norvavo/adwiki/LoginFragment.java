/*
 * Handles the account-and-password login form and the buttons that start Facebook and Google
 * sign-in. The form is sent only when the typed check code matches mCheckView and both fields are
 * filled; then a single UserLoginTask runs. The social buttons store the preference tag "login"
 * and post a FragmentEvent, which LoginRegisterFragment turns into the platform sign-in flow. The
 * CommunityInfoEvent that follows reaches onEvent here, which starts a login task for the social
 * id it carries.
 */
package norvavo.adwiki;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import norvavo.adwiki.sync.CommunityInfoEvent;
import norvavo.adwiki.sync.FragmentEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;

public class LoginFragment extends BaseLoginFragment implements View.OnClickListener, BaseFragment.declareByView, BaseLoginFragment.loginElement {

    // UI references.
    private TextView forgetPwd;
    private EditText EdAccount, EdPassword;
    private Button send;
    private ImageButton login_facebook, login_gmail;
    private CheckView mCheckView;
    private EditText input_Check;
    private static final String TAG = LoginRegisterFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Registered here so onEvent receives CommunityInfoEvent. It is unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        // Hash Key
        try {
            // Computes a SHA digest of each signing certificate of the package and writes it,
            // Base64-encoded, to the error log. Failures are only logged, and the view is returned
            // either way.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    "norvavo.adwiki",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String KeyResult = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e("hash key", KeyResult);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Widgets are bound once the inflated view exists.
        setSelfDeclareView(view);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Looks up the form widgets in v and routes the four button clicks to onClick. The check code
     * view and its input are read only when sending.
     */
    @Override
    public void setSelfDeclareView(View v) {
        login_gmail = (ImageButton) v.findViewById(R.id.login_gmail);
        login_gmail.setOnClickListener(this);
        login_facebook = (ImageButton) v.findViewById(R.id.login_fb);
        login_facebook.setOnClickListener(this);
        EdAccount = (EditText) v.findViewById(R.id.login_account);
        EdPassword = (EditText) v.findViewById(R.id.login_pwd);
        send = (Button) v.findViewById(R.id.send);
        send.setOnClickListener(this);
        forgetPwd = (TextView) v.findViewById(R.id.tv_forget_password);
        forgetPwd.setOnClickListener(this);
        mCheckView = (CheckView) v.findViewById(R.id.validationCode);
        input_Check = (EditText) v.findViewById(R.id.input_Check);
    }

    @Override
    public void onClick(View v) {
        int Rid = v.getId();
        switch (Rid) {
            case R.id.login_fb:
            case R.id.login_gmail:
                // onEvent checks for this "login" tag before it starts the social login task.
                MemberPrefUtils.setPrefTag(getContext(), "login");
                // LoginRegisterFragment.onEvent(FragmentEvent) receives this view id and starts
                // the matching Facebook or Google sign-in.
                EventBus.getDefault().post(new FragmentEvent(Rid));
                break;
            case R.id.send:
                // A wrong check code only shows a toast, and nothing is sent.
                if (mCheckView.isEquals(input_Check.getText().toString())) {
                    MemberPrefUtils.setRegisterReference(getContext(), "1");
                    attemptLogin();
                } else {
                    Toast.makeText(getActivity(), "驗證碼錯誤", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_forget_password:
                Intent intent = new Intent(getActivity(), ForgetPwdActivity.class);
                startActivityForResult(intent, 202);
                break;
        }
    }

    /**
     * Validates the form, then starts the login request. It returns at once while mUserLoginTask
     * is set, so repeated taps do not start a second request.
     */
    public void attemptLogin() {
        if (mUserLoginTask != null) return;
        // Reset errors.
        EdAccount.setError(null);
        EdPassword.setError(null);

        // Store values at the time of the login attempt.
        String account = EdAccount.getText().toString();
        String pwd = EdPassword.getText().toString();

        boolean isFocus = false;
        View focusView = null;

        // Only the first problem is flagged: with both fields empty, only the account field gets
        // an error and the focus.
        if (TextUtils.isEmpty(account)) {
            EdAccount.setError(getString(R.string.error_empty_account));
            focusView = EdAccount;
            isFocus = true;
        } else if (TextUtils.isEmpty(pwd)) {
            EdPassword.setError(getString(R.string.error_empty_password));
            focusView = EdPassword;
            isFocus = true;
        }

        if (isFocus) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            mUserLoginTask = new UserLoginTask(account, pwd);
            mUserLoginTask.execute((Void) null);
            hideKeyboard();
        }
    }

    /**
     * Called when a CommunityInfoEvent is posted. A matching event starts
     * UserLoginTaskForFaceBookGoogle with the social login id it carries.
     */
    public void onEvent(CommunityInfoEvent event) {
        if (MemberPrefUtils.getPrefTag(getContext()).equals("login") && event.getRegisterReference().equals("2") | event.getRegisterReference().equals("3")) {
            CommonUtils.printLog(TAG, "FB GOOGLE ID: " + event.getloginid());
            mFBGoogleLoginTask = new UserLoginTaskForFaceBookGoogle(event.getloginid());
            mFBGoogleLoginTask.execute((Void) null);
        }
    }


}
