/*
 * Hosts the two-tab login and register screen. It hides the home tab bar and fills its own pager
 * with the page FragmentFactory returns for each tab. The fragment stays on the event bus from
 * onCreate to onDestroy: a FragmentEvent from a Facebook or Google button starts that sign-in
 * here, and a successful LoginEvent leaves the screen through the activity's back handling.
 * Sign-in results come back through onActivityResult. Opening the register tab for the first time
 * fetches the privacy page and shows it in a dialog that can only be closed by choosing agree or
 * disagree.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.FragmentEvent;
import norvavo.adwiki.sync.LoginEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.FragmentFactory;
import norvavo.adwiki.widget.TabPagerAdapter;
import norvavo.adwiki.utils.SQLUtils;

public class LoginRegisterFragment extends BaseLoginFragment implements BaseFragment.declareByActivity, TabLayout.OnTabSelectedListener {

    private static final String TAG = "LoginRegister";
    /**
     * Tab order: position 0 is login and position 1 is register, as onTabSelected assumes.
     */
    protected static final int[] TAB_RES_ID = {R.string.login, R.string.register};

    private TabPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Set on the first visit to the register tab, so the privacy page is fetched at most once per
     * fragment instance.
     */
    private boolean mIsPrivacyShowBefore = false;

    public LoginRegisterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered in onCreate and released in onDestroy, so events still arrive while the view
        // is being recreated.
        EventBus.getDefault().register(this);
        initFacebookManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_register_contain, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the shared home tab bar, which HomeFragment shows again on resume.
        super.setTabLayoutViewGONE();
        setSelfDeclareView();

        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.login_register), false, false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before the superclass call, so items already in it are not shown on this
        // screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the Facebook callback manager first, whatever its request
        // code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used for the Google sign-in intents in onEvent(FragmentEvent).
        if (requestCode == 101) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            super.handleSignInResult(result);
        }
    }

    @Override
    public void setSelfDeclareView() {
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs_login_register);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpagers);
        // With two pages, a limit of 1 keeps the other page alive while switching tabs.
        mViewPager.setOffscreenPageLimit(1);

        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getContext());
        for (int i = 0; i < TAB_RES_ID.length; i++) {
            // Each page comes from FragmentFactory for its title resource id, so TAB_RES_ID
            // decides both the titles and the content.
            mPagerAdapter.addFragment(FragmentFactory.getInstance().getDisplayFragment(TAB_RES_ID[i]), getString(TAB_RES_ID[i]));
        }
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(this);
        // Reports the starting tab to analytics; on a new pager this is position 0, the login tab.
        onTabSelected(mTabLayout.getTabAt(mViewPager.getCurrentItem()));
    }

    /**
     * Requests the privacy page for the given member id; GetPrivacyTask handles the reply.
     */
    private void doGePrivacyTask(String memberId) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        new GetPrivacyTask(getActivity(), SQLUtils.URL_GET_PRIVACY, pairs).execute((Void) null);
    }

    private void showPrivacy(String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        WebView wv = new WebView(getActivity());
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        alert.setView(wv);
        // Not cancelable, so a back press or an outside tap cannot close it; the user must agree
        // or disagree.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            // Agreeing only closes the dialog; unlike the home screen, no agreement is sent from
            // here.
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Disagreeing finishes the hosting activity.
                getActivity().finish();
            }
        });

        alert.show();

        CommonUtils.sendTrackScreenNameToGA("隱私權");
    }

    // method define by event bus.
    public void onEvent(FragmentEvent event) {
        Log.i(TAG, "LoginRegisterFragment onEvent: " + event.getRid());
        int Rid = event.getRid();
        // The login and register Facebook ids both start the same read-permission login. Both
        // Google ids launch the Google sign-in screen, whose result returns with code 101.
        switch (Rid) {
            case R.id.login_fb:
                LoginManager.getInstance().logInWithReadPermissions(LoginRegisterFragment.this, Arrays.asList(getFbPermissions()));
                break;
            case R.id.register_fb:
                LoginManager.getInstance().logInWithReadPermissions(LoginRegisterFragment.this, Arrays.asList(getFbPermissions()));
                break;
            case R.id.login_gmail:
                Intent loginIntent = Auth.GoogleSignInApi.getSignInIntent(MainActivity.ApiClientInstance());
                startActivityForResult(loginIntent, 101);
                break;
            case R.id.register_gmail:
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(MainActivity.ApiClientInstance());
                startActivityForResult(signInIntent, 101);
                break;
        }
    }

    public void onEvent(LoginEvent event) {
        // Only a successful login acts: it goes back through MainActivity, which closes this
        // screen. The cast assumes MainActivity hosts the fragment.
        if (event.isLogin()) {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        mViewPager.setCurrentItem(position);
        if (position == 0) {
            CommonUtils.sendTrackScreenNameToGA("登入");
        } else if (position == 1) {
            // The privacy fetch and the register screen name happen only on the first selection,
            // using member id "0"; later visits to tab 1 send nothing.
            if (!mIsPrivacyShowBefore) {
                doGePrivacyTask("0");
                mIsPrivacyShowBefore = true;
                CommonUtils.sendTrackScreenNameToGA("註冊");
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    public class GetPrivacyTask extends AsyncTaskBase {

        public GetPrivacyTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // A null reply does nothing. "success" shows data.privacy_content, "fail" logs the
            // server message, and other statuses are ignored.
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        String url = jobj.getJSONObject("data").getString("privacy_content");
                        if (url != null) {
                            showPrivacy(url);
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        Log.i(TAG, message);
                    }
                } catch (JSONException e) {
                    // A reply with missing keys ends here without a dialog.
                    e.printStackTrace();
                }
            }
        }
    }
}
