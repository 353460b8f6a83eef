/*
 * Hosts the search results screen. It reads the member id, tag id and tag name from the launching
 * intent. For keyword searches, it records the keyword in the search history and sends a screen
 * view. It sets up the toolbar and puts a SearchTagFragment in the content area. The back action
 * first pops fragments pushed on top of it, such as a member's collections, before leaving the
 * screen.
 */
package norvavo.adwiki;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;

import norvavo.adwiki.utils.CommonUtils;

public class SearchResultActivity extends BaseActivity {

    private static final String TAG = SearchResultActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private ImageView mToolbarLogo;

    private String mMemberId;
    private int mTagId;
    private String mVideoTagName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mMemberId = extras.getString("member_id");
            // -1 when absent marks a keyword search. Without any extras mTagId keeps its default 0
            // and the screen runs as a tag search.
            mTagId = extras.getInt("tag_id", -1);
            mVideoTagName = extras.getString("tag_name");
        }

        // Only keyword searches with non-empty text are recorded in the search history and sent as
        // a screen view, once per search (not again when the screen is recreated). Tag searches
        // skip both.
        if (savedInstanceState == null && mTagId == -1 && !TextUtils.isEmpty(mVideoTagName)) {
            try {
                JSONArray jArray;
                // History is stored as a JSON array string; an empty store starts a new array, and
                // a repeated keyword is appended again.
                if (TextUtils.isEmpty(CommonUtils.getSearchRecord(this))) {
                    jArray = new JSONArray();
                } else {
                    jArray = new JSONArray(CommonUtils.getSearchRecord(this));
                }
                jArray.put(mVideoTagName);
                CommonUtils.setSearchRecord(this, jArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CommonUtils.sendTrackScreenNameToGA("搜尋>結果");
        }

        initActionBar();
        selectInitNavigationItem();
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarLogo = (ImageView)mToolbar.findViewById(R.id.toolbar_logo);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void selectInitNavigationItem() {
        setContentFragment(SearchTagFragment.newInstance(mMemberId, mTagId, mVideoTagName), false);
    }

    @Override
    public void onBackPressed() {
        // Back first undoes fragment changes on the back stack before the activity handles back
        // itself.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lets fragments reach the activity's toolbar.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }
}
