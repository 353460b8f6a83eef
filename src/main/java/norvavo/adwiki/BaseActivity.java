/*
 * Gives every activity three helpers. It swaps the fragment shown in R.id.container, shows one
 * blocking progress dialog, and shows a two-button alert whose buttons only close it.
 * showProgress(true) and showProgress(false) work as a pair: the dialog stays in mProgessDialog
 * between the two calls.
 */
package norvavo.adwiki;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Shared helpers of the activities. Content fragments go into R.id.container, which app_bar_main
 * and activity_article_detail both hold.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressDialog mProgessDialog;

    /**
     * A null fragment is ignored. With addToBackStack, the back key restores the replaced
     * fragment. Every entry is pushed under the same name "tag".
     */
    public void setContentFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment the container holds before adding the new one.
            fragmentTransaction.replace(R.id.container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack("tag");
            }
            fragmentTransaction.commit();
        }
    }

    public void showProgress(boolean isShow) {
        if (isShow) {
            // Each true call builds a new dialog and stores only that one. Show and dismiss calls
            // therefore have to alternate.
            mProgessDialog = new ProgressDialog(this);
            mProgessDialog.setMessage(getString(R.string.action_progress));
            // Back cannot dismiss it, so showProgress(false) is the only way to close it.
            mProgessDialog.setCancelable(false);
            mProgessDialog.show();
        } else {
            // Calling false when no dialog is showing does nothing.
            if (mProgessDialog != null) {
                mProgessDialog.dismiss();
                mProgessDialog = null;
            }
        }
    }

    public void showAlertDialog(String title, String msg, String positive, String negative) {
        // Not cancelable, so the member has to press one of the two buttons, and either one only
        // closes the dialog.
        new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(msg)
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
}
