/*
 * Hosts the video report screen. It reads the video id from the "tag_id" extra, sets up a toolbar
 * whose navigation button closes the activity, and shows a ContactUsFragment built with that id as
 * its content.
 */
package norvavo.adwiki;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

/**
 * 影片回報頁
 */
public class VideoReportActivity extends BaseActivity {
    private Toolbar mToolbar;
    private ImageView mToolbarLogo;
    private int mVideoId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, mVideoId keeps its default of 0 and the fragment is built with 0.
        if (extras != null) {
            //得到videoId
            mVideoId = extras.getInt("tag_id");
        }
        initActionBar();

        // This must run after mVideoId is read, since the fragment captures its value when
        // created.
        selectInitNavigationItem();
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mToolbarLogo = (ImageView) mToolbar.findViewById(R.id.toolbar_logo);

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes this screen directly instead of going through back-press handling.
                finish();
            }
        });
    }

    private void selectInitNavigationItem() {
        setContentFragment(ContactUsFragment.newInstance(mVideoId), false);
    }

}
