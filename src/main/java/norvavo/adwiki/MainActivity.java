package norvavo.adwiki;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import de.greenrobot.event.EventBus;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.AsyncTaskEvent;
import norvavo.adwiki.sync.FragmentEvent;
import norvavo.adwiki.sync.LoginEvent;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.CollectAsyncTaskFactory;
import norvavo.adwiki.widget.FragmentFactory;
import norvavo.adwiki.widget.NavigationDrawerFragment;

/**
 * The launcher activity: a toolbar with the search action, the drawer and one content container,
 * which shows home first. Screens ask it through EventBus for a title, another screen or a
 * collection request.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.DrawerListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    // Shared with the login screens and the drawer, which sign in and out through it.
    private static GoogleApiClient mGoogleApiClient;

    private Toolbar mToolbar;
    private ImageView mToolbarLogo;
    private DrawerLayout mDrawerLayout;

    public static GoogleApiClient ApiClientInstance() {
        return mGoogleApiClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK must be ready before any fragment touches LoginManager or AccessToken.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initGoogleApiClient();
        initActionBar();
        initDrawer();

        // Registered for the whole life of the activity: screens of other activities still post
        // their collection requests here.
        EventBus.getDefault().register(this);

        // Keeps the push registration token that the settings screen reads.
        startService(new Intent(this, RegistrationIntentService.class));

        if (savedInstanceState == null) {
            setContentFragment(FragmentFactory.getInstance().getDisplayFragment(R.string.home), false);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initGoogleApiClient() {
        // Built and connected once for the app, so a new MainActivity keeps the signed-in client.
        if (mGoogleApiClient == null) {
            // The email is asked for because the login screens read it from the signed-in account.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarLogo = (ImageView) mToolbar.findViewById(R.id.toolbar_logo);

        setSupportActionBar(mToolbar);
    }

    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setDrawerListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A typed keyword is searched like a keyword row of PreSearchFragment.
                Intent searchIntent = new Intent(MainActivity.this, SearchResultActivity.class);
                searchIntent.putExtra("member_id", MemberPrefUtils.getMID(MainActivity.this));
                searchIntent.putExtra("tag_name", query);
                startActivity(searchIntent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search field opens as well; the hot and recent keywords are shown under it.
        if (item.getItemId() == R.id.action_search) {
            setContentFragment(new PreSearchFragment(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemSelected(View view, int position, int resId) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (resId == R.string.nav_logout) {
            // The drawer rebuilds itself and signs out of Facebook and Google on this event.
            MemberPrefUtils.clean(this);
            EventBus.getDefault().post(new LoginEvent(false));
            // Back to home, anew: its tabs show their logged-out pages.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setContentFragment(FragmentFactory.getInstance().getDisplayFragment(R.string.home), false);
        } else {
            // On the back stack, so that a finished login returns by onBackPressed.
            setContentFragment(FragmentFactory.getInstance().getDisplayFragment(resId), true);
        }
        // Now, so that a reply that arrives later finds home's tabs already gone rather than
        // queueing a change into a page that this switch removes.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    // A null title is home's toolbar: the logo instead of a title.
    public void onEvent(ActionBarEvent event) {
        if (event.getTitle() == null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            mToolbarLogo.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(event.getTitle());
            mToolbarLogo.setVisibility(View.GONE);
        }
    }

    // Only string keys name a screen; the button ids that login and register post are
    // LoginRegisterFragment's.
    public void onEvent(FragmentEvent event) {
        if (TextUtils.equals(getResources().getResourceTypeName(event.getRid()), "string")) {
            setContentFragment(FragmentFactory.getInstance().getDisplayFragment(event.getRid()), true);
        }
    }

    public void onEvent(AsyncTaskEvent event) {
        CollectAsyncTaskFactory.getInstance().getAsyncTask(event).execute();
    }
}
