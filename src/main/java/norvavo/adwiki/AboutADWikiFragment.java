/*
 * Loads the about text and shows it once the view exists. onCreateView binds the TextView and then
 * starts GetAboutTask, which sends an empty parameter map to URL_GET_ABOUT. On a "success" reply,
 * data.content goes into that view. onActivityCreated hides the tab layout, posts the toolbar
 * title as an ActionBarEvent and reports the screen name. mGetAboutTask is non-null only while a
 * request is running, and it is cleared when the task finishes or is cancelled.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;

/**
 * 關於頁: shows the text that getAboutAdwiki returns.
 */
public class AboutADWikiFragment extends BaseFragment {

    private TextView mContentView;
    private GetAboutTask mGetAboutTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called, and the menu items already
        // inflated would stay on this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_adwiki, container, false);
        mContentView = (TextView) view.findViewById(R.id.about_content);
        // Runs after mContentView is assigned, because onPostExecute writes into it.
        getAbout();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.about), false, false));
        CommonUtils.sendTrackScreenNameToGA("關於我們");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops every item already in the menu, so this screen shows an empty toolbar menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void getAbout() {
        // If a request is already in flight, a second call does nothing.
        if (mGetAboutTask == null) {
            mGetAboutTask = new GetAboutTask(getActivity(), SQLUtils.URL_GET_ABOUT, new HashMap<String, String>());
            mGetAboutTask.execute((Void) null);
        }
    }

    public class GetAboutTask extends AsyncTaskBase {

        public GetAboutTask(Context context, String url, HashMap<String, String> pair) {
            super(context, url, pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first, so a later getAbout can start a new request even when parsing below
            // throws.
            mGetAboutTask = null;

            // A null reply leaves the text view as it was.
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        // The text sits two levels down:
                        // {"status":"success","data":{"content":...}}.
                        mContentView.setText(jobj.getJSONObject("data").getString("content"));
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    // A reply that lacks a key is only logged, and the view keeps its previous
                    // text.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetAboutTask = null;
        }
    }
}
