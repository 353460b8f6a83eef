package norvavo.adwiki.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import norvavo.adwiki.R;

/**
 * Small helpers shared by the screens: logging, screen tracking, image loading, sharing and the
 * stored search history.
 */
public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();
    private static final String PREF_SEARCH_RECORD = "pref_search_record";

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Stands in for the analytics screen view: no analytics library is on the class path, so the
     * screen name is only logged.
     */
    public static void sendTrackScreenNameToGA(String screenName) {
        Log.i(TAG, "screen view: " + screenName);
    }

    /**
     * True while the activity is still usable (not finishing, not destroyed), which is what every
     * caller checks before a fragment transaction.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Loads a video or article picture. An empty URL shows the placeholder.
     */
    public static void setThumbnailImageResource(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.thumbnail_placeholder);
        } else {
            Picasso.with(context).load(url).placeholder(R.drawable.thumbnail_placeholder).into(imageView);
        }
    }

    /**
     * Loads a member photo. An empty URL shows the default avatar.
     */
    public static void setProfileImageResource(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.profile_pic);
        } else {
            Picasso.with(context).load(url).placeholder(R.drawable.profile_pic).into(imageView);
        }
    }

    public static void shareTextTo(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    /**
     * The search history as a JSON array string of keywords, "" when none is stored.
     */
    public static String getSearchRecord(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SEARCH_RECORD, "");
    }

    public static void setSearchRecord(Context context, String record) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_SEARCH_RECORD, record).commit();
    }

    /**
     * Shows a stored member value; an empty one, or the text "null", leaves the field as it is.
     */
    public static void setVerifyText(TextView textView, String text) {
        if (!TextUtils.isEmpty(text) && !text.equals("null")) {
            textView.setText(text);
        }
    }
}
