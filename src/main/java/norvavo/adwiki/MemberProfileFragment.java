/*
 * Shows the member's photo, name, email, birthday, mobile and job. These are read from
 * MemberPrefUtils, not fetched from the server. onCreateView binds the views and fills them, and
 * onActivityCreated hides the tabs, posts the toolbar title and reports the screen name. The edit
 * button starts EditProfileActivity for a result. When that returns RESULT_OK with
 * REQUEST_EDIT_PROFILE, setProfileView reads the stored values again.
 */
package norvavo.adwiki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;

/**
 * 會員資料: shows the profile stored in MemberPrefUtils. The edit button opens
 * EditProfileActivity, and a saved edit (RESULT_OK) shows the stored values again.
 */
public class MemberProfileFragment extends BaseFragment implements BaseFragment.declareByView, View.OnClickListener {

    /**
     * This request code marks the result from the edit screen in onActivityResult.
     */
    private static final int REQUEST_EDIT_PROFILE = 204;

    private ImageView mUserPhoto;
    private TextView mNameView;
    private TextView mEmailView;
    private TextView mBirthdayView;
    private TextView mMobileView;
    private TextView mJobView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu below to run and empty the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_profile, container, false);
        // The views have to be bound before setProfileView writes to them.
        setSelfDeclareView(view);
        setProfileView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This page has no tabs, so the shared tab layout is hidden.
        super.setTabLayoutViewGONE();
        // MainActivity sets the toolbar title from this event.
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.profile), false, false));
        CommonUtils.sendTrackScreenNameToGA("會員資料");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item already inflated, so this screen has none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or any other request code leaves the shown values as they are.
        if (requestCode == REQUEST_EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
            setProfileView();
        }
    }

    @Override
    public void setSelfDeclareView(View v) {
        mUserPhoto = (ImageView) v.findViewById(R.id.profile_photo);
        mNameView = (TextView) v.findViewById(R.id.profile_name);
        mEmailView = (TextView) v.findViewById(R.id.profile_email);
        mBirthdayView = (TextView) v.findViewById(R.id.profile_birthday);
        mMobileView = (TextView) v.findViewById(R.id.profile_mobile);
        mJobView = (TextView) v.findViewById(R.id.profile_job);
        // The edit button is the only view here with a listener.
        v.findViewById(R.id.profile_edit).setOnClickListener(this);
    }

    private void setProfileView() {
        Context context = getActivity();
        // The photo is loaded from the stored picture URL.
        CommonUtils.setProfileImageResource(context, MemberPrefUtils.getPictureUrl(context), mUserPhoto);
        // Each line is the label string with the stored value appended directly, and no separator
        // is added.
        mNameView.setText(getString(R.string.profile_label_name) + MemberPrefUtils.getName(context));
        mEmailView.setText(getString(R.string.profile_label_email) + MemberPrefUtils.getEmail(context));
        mBirthdayView.setText(getString(R.string.profile_label_birthday) + MemberPrefUtils.getBirthday(context));
        mMobileView.setText(getString(R.string.profile_label_mobile) + MemberPrefUtils.getMobile(context));
        mJobView.setText(getString(R.string.profile_label_job) + MemberPrefUtils.getJob(context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_edit:
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(), EditProfileActivity.class), REQUEST_EDIT_PROFILE);
                break;
        }
    }
}
