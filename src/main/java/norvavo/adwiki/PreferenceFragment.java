/*
 * Hosts android.preference items inside a support Fragment. onCreate builds a PreferenceManager
 * through its hidden constructor, addPreferencesFromResource inflates xml into mPreferenceScreen
 * through the hidden inflateFromResource, and bindPreferences attaches that screen to the ListView
 * made in onCreateView. Binding is tried both after inflation and in onActivityCreated, so
 * whichever of the screen and the list comes second triggers it. A subclass must call
 * addPreferencesFromResource only after super.onCreate, because the manager is null before then.
 */
package norvavo.adwiki;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows android.preference preferences from an xml in a list.
 * The framework keeps the PreferenceManager constructor and its xml inflation hidden, so both are
 * reached by reflection. Values are kept in the default shared preferences.
 */
public class PreferenceFragment extends Fragment {
    /**
     * Request code handed to the hidden PreferenceManager constructor; nothing in this class reads
     * it back.
     */
    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The constructor is not public, so it is looked up by its (Activity, int) signature
            // and opened with setAccessible; any reflection failure is rethrown unchecked, so the
            // fragment fails here instead of later with a null manager.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers preferences added in onCreate, before any list existed to bind them to.
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // Dropping the list on view teardown keeps bindPreferences away from a detached view; the
        // screen survives and is bound again to the next list.
        mList = null;
        super.onDestroyView();
    }

    /**
     * Adds the preferences of the xml to the screen; must follow super.onCreate.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        try {
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // The current screen is passed as the root, so a second call adds to it; on the first
            // call it is null and a new screen comes back.
            mPreferenceScreen = (PreferenceScreen) inflate.invoke(mPreferenceManager, getActivity(), preferencesResId, mPreferenceScreen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Binds at once if the view already exists; otherwise onActivityCreated does it.
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        // Returns null before any xml has been added, instead of throwing.
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }
}
