/*
 * Shared helpers for the app's fragments: one blocking progress dialog, a fixed alert, showing or
 * hiding the host activity's tab strip, building intents for the video, article and tag-search
 * screens, swapping child fragments, and hiding the soft keyboard. The progress dialog is the only
 * state kept between calls; showProgress(true) replaces any open dialog and showProgress(false)
 * drops it, so callers pair them. Most helpers call getActivity(), so the fragment must be
 * attached when they run.
 */
package norvavo.adwiki;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BaseFragment extends Fragment{
    private TabLayout mTabLayout;
    private ProgressDialog mProgessDialog;

    public interface declareByActivity{
        void setSelfDeclareView();
    }

    public interface declareByView{
        void setSelfDeclareView(View view);
    }

    /**
     * Because the dialog is not cancelable, it stays up until showProgress(false) is called. A
     * false call with no dialog open does nothing.
     */
    public void showProgress(boolean isShow) {
        if(isShow){
            // A dialog still up from an overlapping load is closed first, as only one is kept.
            if(mProgessDialog!=null) {
                mProgessDialog.dismiss();
            }
            mProgessDialog = new ProgressDialog(getActivity());
            mProgessDialog.setMessage(getString(R.string.action_progress));
            mProgessDialog.setCancelable(false);
            mProgessDialog.show();
        }else{
            if(mProgessDialog!=null) {
                mProgessDialog.dismiss();
                mProgessDialog = null;
            }
        }
    }

    /**
     * Both buttons only close the dialog, and setCancelable(false) stops back or an outside tap
     * from closing it. The login tasks pass null as the negative label, which leaves that button
     * hidden, and they pass their message as the title with no body.
     */
    public void showAlertDialog(String title, String msg, String positive, String negative) {
        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do Nothing
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                }).show();

    }

    /**
     * R.id.tabs is looked up in the host activity on every call, so the activity's layout must
     * hold a TabLayout with that id or this throws.
     */
    public void setTabLayoutViewGONE() {
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        mTabLayout.setVisibility(View.GONE);
    }

    public void setTabLayoutViewVISIBLE() {
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        mTabLayout.setVisibility(View.VISIBLE);
    }

    public Intent getVideoDetailIntent(int videoId, String youtubeVideoId, String videoType) {
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        intent.putExtra("video_id", videoId);
        intent.putExtra("youtube_video_id", youtubeVideoId);
        intent.putExtra("video_type", videoType);
        return intent;
    }

    public Intent getArticleIntent(int blogID) {
        Intent intent = new Intent(getActivity(), WatchArticleDetailActivity.class);
        // The id is sent as a string under "blog_Id", which WatchArticleDetailActivity reads with
        // getString.
        intent.putExtra("blog_Id", Integer.toString(blogID));
        return intent;
    }

    /**
     * memberId is sent as a String and tagId as an int, so the receiving screen must read each
     * with the matching getter.
     */
    public Intent getTagSearchIntent(String memberId, int tagId, String tagName) {
        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
        intent.putExtra("member_id", memberId);
        intent.putExtra("tag_id", tagId);
        intent.putExtra("tag_name", tagName);
        return intent;
    }

    /**
     * This uses the child fragment manager, so view_contain_id must be a container inside this
     * fragment's own view. A null fragment, or a fragment that is not attached, makes the call a
     * no-op. Every back-stack entry shares the name "tag".
     */
    public void setContentFragment(int view_contain_id, Fragment fragment, boolean addBackStack) {
        if(fragment != null && isAdded()){
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(view_contain_id, fragment);
            if(addBackStack){
                fragmentTransaction.addToBackStack("tag");
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * The window token comes from the focused view, so with nothing focused there is no token and
     * the method returns without hiding. HIDE_NOT_ALWAYS leaves up a keyboard that was shown with
     * SHOW_FORCED.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();
        if (v == null)
            return;
        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
