/*
 * Drives the app's navigation drawer: a header with the member's name, an edit button and a photo,
 * plus a RecyclerView list whose items depend on whether MemberPrefUtils reports a login.
 * onActivityCreated builds both from views found in the hosting activity. Later, LoginEvent and
 * RefreshPhotoEvent from EventBus rebuild them or reload the photo. Row taps come back from
 * NavigationDrawerAdapter as a position, which is turned into the item's string resource id and
 * passed to the DrawerListener. On logout it also signs out of Facebook and Google before
 * rebuilding for the logged-out state.
 */
package norvavo.adwiki.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import norvavo.adwiki.MainActivity;
import norvavo.adwiki.R;
import norvavo.adwiki.sync.LoginEvent;
import norvavo.adwiki.sync.RefreshPhotoEvent;
import norvavo.adwiki.utils.MemberPrefUtils;

@SuppressWarnings("ALL")
public class NavigationDrawerFragment extends Fragment implements NavigationDrawerAdapter.OnClickListener {

    private static String TAG = "Drawer";
    /**
     * Shared by getInstance and onCreate. onCreate only fills it when it is empty, so a fragment
     * created by the system becomes the instance if none was made through getInstance first.
     */
    private static NavigationDrawerFragment instance = null;


    private TextView tv_headTilte;
    private ImageButton ib_nav_edit;
    private BezelImageView iv_user;
    private RecyclerView mRecycleView;
    private NavigationDrawerAdapter mAdapter;
    private DrawerListener mDrawerListener;
    private boolean isLogin;
    private int[] isShowDivider;
    /**
     * Kept after the list is built so OnItemClick can map a row position back to the string id
     * chosen for the current login state.
     */
    private int[] drawerItemName;
    private List<NavigationDrawerItem> mDrawerItemArrayList = new ArrayList<>();


    /**
     * Lazy creation with a second check under the class lock, so concurrent first calls create
     * only one fragment.
     */
    public static NavigationDrawerFragment getInstance() {
        if (instance == null) {
            synchronized (NavigationDrawerFragment.class) {
                if (instance == null) {
                    instance = new NavigationDrawerFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (instance == null)
            instance = this;
        // Registering with EventBus routes LoginEvent and RefreshPhotoEvent to the onEvent methods
        // below, until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_drawer, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because both methods look up views through
        // getActivity().findViewById, which needs the activity's layout to be in place.
        initHeaderLayout();
        initRecycleViewDrawer();
    }

    // Init header layout
    private void initHeaderLayout() {
        isLogin = MemberPrefUtils.isLogin(getActivity());
        tv_headTilte = (TextView) getActivity().findViewById(R.id.nav_user_name);
        ib_nav_edit = (ImageButton) getActivity().findViewById(R.id.nav_edit);
        iv_user = (BezelImageView) getActivity().findViewById(R.id.nav_user_photo);

        if (!isLogin) {
            tv_headTilte.setText(R.string.nav_head_title);
            ib_nav_edit.setVisibility(View.INVISIBLE);
            iv_user.setImageResource(R.drawable.profile_pic);
        } else if (isLogin) {
            tv_headTilte.setText(MemberPrefUtils.getName(getContext()));
            ib_nav_edit.setVisibility(View.VISIBLE);
            ib_nav_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit button is reported as position 0 with the profile string id, so the
                    // listener tells it apart from a list row by the id, not the position.
                    mDrawerListener.onDrawerItemSelected(v, 0, R.string.profile);
                }
            });

            // 設定圖片
            String photoUrl = MemberPrefUtils.getPictureUrl(getActivity());
            // With an empty URL Picasso is not called, so the header keeps whatever image it
            // already shows.
            if (!TextUtils.isEmpty(photoUrl)) {
                Picasso.with(getActivity())
                        .load(photoUrl)
                        .into(iv_user);
            }
        }

    }

    // Init RecycleViewDrawer
    public void initRecycleViewDrawer() {
        initDrawerItemsArrayList();
        // A new adapter is created on every call, wrapping the same list that
        // initDrawerItemsArrayList has just refilled.
        mAdapter = new NavigationDrawerAdapter(getContext(), this, mDrawerItemArrayList);
        mRecycleView = (RecyclerView) getActivity().findViewById(R.id.drawerList);
        mRecycleView.setHasFixedSize(true);
        mRecycleView.setAdapter(mAdapter);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    // Init drawer items
    public void initDrawerItemsArrayList() {
        // Cleared first so repeated calls after login or logout replace the rows rather than
        // adding to them.
        mDrawerItemArrayList.clear();
        isLogin = MemberPrefUtils.isLogin(getActivity());
        if (!isLogin) {
            Log.i(TAG,"! isLogin ");
            drawerItemName = NavigationDrawerConfig.getBeforeLoginDrawerItemName();
            isShowDivider = NavigationDrawerConfig.getBeforeIsShowDivider();
        } else if (isLogin) {
            Log.i(TAG,"isLogin ");
            drawerItemName = NavigationDrawerConfig.getDrawerItemName();
            isShowDivider = NavigationDrawerConfig.getIsShowDivider();
        }
        for (int i = 0; i < drawerItemName.length; i++) {
            NavigationDrawerItem object = new NavigationDrawerItem();
            // Any nonzero entry shows a divider. When logged in, index 5 (watch_article) holds 1,
            // so that row gets a divider while index 4 does not.
            if (isShowDivider[i] != 0) {
                object.setIsShowDivider(true);
            } else {
                object.setIsShowDivider(false);
            }
            object.setItemName(getString(drawerItemName[i]));
            // The string id is stored next to its text so the adapter can choose the icon and
            // styling from it.
            object.setRID(drawerItemName[i]);
            mDrawerItemArrayList.add(object);
        }
    }


    @Override
    public void OnItemClick(View view, int position) {
        if (mDrawerListener != null) {
            // Example: when logged in, position 9 yields R.string.nav_logout. The lookup uses the
            // array picked by the last initDrawerItemsArrayList call.
            mDrawerListener.onDrawerItemSelected(view, position, drawerItemName[position]);
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.mDrawerListener = listener;
    }

    public void onEvent(LoginEvent event) {
        Log.i(TAG, "LoginEvent: " + event.isLogin());
        // A login rebuilds the header and list at once. A logout goes through ADwikiLogout, which
        // acts only once the preferences already report no login.
        if (event.isLogin()) {
            initHeaderLayout();
            initRecycleViewDrawer();
        } else if (!event.isLogin()) {
            ADwikiLogout();
        }
    }

    //ADwiki logout
    public void ADwikiLogout() {
        // Guards on the stored login state, so the provider sign-outs and the rebuild happen only
        // after the preferences say the member is logged out.
        if (! MemberPrefUtils.isLogin(getActivity())) {
            signOutFacebook();
            googleSignOut();
            initHeaderLayout();
            initRecycleViewDrawer();
        }
    }

    //Signout of Facebook login
    private void signOutFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null ) {
            LoginManager.getInstance().logOut();
        }
    }

    //Signout of Google login
    private void googleSignOut(){
        // Google sign-out is requested only on a connected client, and its result is only logged.
        if(MainActivity.ApiClientInstance().isConnected()){
            Auth.GoogleSignInApi.signOut(MainActivity.ApiClientInstance()).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.i(TAG,status.toString());
                        }
                    });
        }
    }

    public void onEvent(RefreshPhotoEvent event){
        if(event.isRefresh()){
            Log.i("casey", "isRefreshisRefreshisRefresh");
            String photoUrl = MemberPrefUtils.getPictureUrl(getContext());
            // With no stored URL, the photo is fetched by member id through UserPhotoApi into the
            // same header view; otherwise Picasso loads the stored URL.
            if (photoUrl.isEmpty())
                UserPhotoApi.getInstance().GetMemberPhoto(getContext(), MemberPrefUtils.getMID(getContext()), iv_user);
            else
                Picasso.with(getContext()).load(photoUrl).into(iv_user);
        }
    }


    public interface DrawerListener {
        void onDrawerItemSelected(View view, int position, int resId);
    }

    /**
     * Downloads one bitmap from the first URL given to execute and sets it on the supplied
     * ImageView on the main thread.
     */
    private class LoadProfileImage extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public LoadProfileImage(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // On any failure the bitmap stays null, and onPostExecute passes that null to
                // setImageBitmap.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
