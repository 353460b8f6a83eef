/*
 * Runs the settings screen: it sets the action bar title through EventBus, hides the tab layout,
 * reports the screen name and loads push-notification states before showing a nested preference
 * fragment. A logged-in user with a stored registration token gets three status values from the
 * server; otherwise all three are passed as -1. SettingPreferenceFragment turns each value into a
 * checkbox state, and -1 disables that checkbox. Toggling an enabled notify checkbox sends its new
 * 0 or 1 value to the server under its own key, and the reply is ignored.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.utils.SQLUtils;

public class NormalSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

	private final static String TAG = MainActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called, and that method clears the menu, leaving this
		// screen with no options items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_normal_settings, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getDefault().post(new ActionBarEvent(getString(R.string.settings), false, false));

		super.setTabLayoutViewGONE();

		doGetPushStatusTask();

		CommonUtils.sendTrackScreenNameToGA("\u8a2d\u5b9a");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

	}


	/**
	 * The server is queried only when the user is logged in and a token is stored; otherwise every
	 * checkbox is shown disabled.
	 */
	private void doGetPushStatusTask() {
		String mid = MemberPrefUtils.getMID(getActivity());
		String registrationToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_gcm_registration_token", null);
		if (MemberPrefUtils.isLogin(getActivity()) && !TextUtils.isEmpty(registrationToken)) {
			HashMap<String, String> _pair = new HashMap<String, String>();
			_pair.put("memberId", mid);
			_pair.put("projectId", "YOUR_GCM_SENDER_ID");
			_pair.put("deviceId", registrationToken);
			// The same four base parameters are also sent by doSetDeviceTokenTask, which adds one
			// status key.
			_pair.put("type", "2");
			new GetPushStatusTask(getActivity(), SQLUtils.URL_GET_PUSH_STATUS, _pair).execute((Void) null);
		} else {
			showSettingPreference(-1, -1, -1);
		}
	}

	private void showSettingPreference(int pushTaskStatus, int pushTrackStatus, int pushLoginStatus) {
		// The child transaction runs only while the activity is alive, because the reply can
		// arrive after the user has left.
		if (CommonUtils.isActivityAlive(getActivity())) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container_body, SettingPreferenceFragment.newInstance(pushTaskStatus, pushTrackStatus, pushLoginStatus));
			fragmentTransaction.commit();
		}
	}


	private static class SetDeviceTokenTask extends AsyncTaskBase {

		public SetDeviceTokenTask(Context _context, String _URL, HashMap<String, String> _pair) {
			super(_context, _URL, _pair);
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {
		}
	}

	private class GetPushStatusTask extends AsyncTaskBase {
		/**
		 * These default to 0, so a null reply, a "fail" status or a parse error gives
		 * showSettingPreference(0, 0, 0): checkboxes enabled and unchecked, not disabled.
		 */
		int pushTaskStatus, pushTrackStatus, pushLoginStatus;

		public GetPushStatusTask(Context _context, String _URL, HashMap<String, String> _pair) {
			super(_context, _URL, _pair);
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {
			if (jobj != null) {
				try {
					String status = jobj.getString("status");
					if (TextUtils.equals(status, "success")) {
						JSONObject data = jobj.getJSONObject("data");
						pushTaskStatus = data.getInt("task_status");
						pushTrackStatus = data.getInt("track_status");
						pushLoginStatus = data.getInt("login_status");
					} else if (TextUtils.equals(status, "fail")) {
						String message = jobj.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whatever the outcome, so the preference screen always appears once the request
			// ends.
			showSettingPreference(pushTaskStatus, pushTrackStatus, pushLoginStatus);
		}
	}

	public static class SettingPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

		private static final String ARG_PUSH_TASK_STATUS = "push_task_status";
		private static final String ARG_PUSH_TRACK_STATUS = "push_track_status";
		private static final String ARG_PUSH_LOGIN_STATUS = "push_login_status";
		/**
		 * Copied from the arguments; -1 means no value was fetched.
		 */
		private int pushTaskStatus, pushTrackStatus, pushLoginStatus;

		public SettingPreferenceFragment() {

		}

		public static SettingPreferenceFragment newInstance(int pushTaskStatus, int pushTrackStatus, int pushLoginStatus) {
			SettingPreferenceFragment fragment = new SettingPreferenceFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PUSH_TASK_STATUS, pushTaskStatus);
			args.putInt(ARG_PUSH_TRACK_STATUS, pushTrackStatus);
			args.putInt(ARG_PUSH_LOGIN_STATUS, pushLoginStatus);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				pushTaskStatus = getArguments().getInt(ARG_PUSH_TASK_STATUS);
				pushTrackStatus = getArguments().getInt(ARG_PUSH_TRACK_STATUS);
				pushLoginStatus = getArguments().getInt(ARG_PUSH_LOGIN_STATUS);
			}

			// The XML must be loaded before findPreference, or every lookup below would return
			// null.
			addPreferencesFromResource(R.xml.normalsetting_preference);

			CheckBoxPreference checkBoxPreference1 = (CheckBoxPreference) findPreference("checkbox_preference_notify");
			CheckBoxPreference checkBoxPreference2 = (CheckBoxPreference) findPreference("checkbox_preference_task_notify");
			CheckBoxPreference checkBoxPreference3 = (CheckBoxPreference) findPreference("checkbox_preference_track_notify");
			// The general notify checkbox follows the login status; task and track follow their
			// own.
			setUpCheckBox(checkBoxPreference1, pushLoginStatus);
			setUpCheckBox(checkBoxPreference2, pushTaskStatus);
			setUpCheckBox(checkBoxPreference3, pushTrackStatus);

			Preference checkBoxPreference4 = findPreference("checkbox_preference_wifi_only");
			checkBoxPreference4.setOnPreferenceChangeListener(this);
		}

		/**
		 * A disabled checkbox gets no change listener, so nothing is sent to the server for it.
		 */
		private void setUpCheckBox(CheckBoxPreference checkBoxPreference, int status) {
			if (status != -1) {
				checkBoxPreference.setChecked(getChecked(status));
				checkBoxPreference.setOnPreferenceChangeListener(this);
			} else {
				checkBoxPreference.setEnabled(false);
			}
		}

		/**
		 * 1 maps to checked; 0 and every other value map to unchecked.
		 */
		private boolean getChecked(int status) {
			boolean isChecked;
			switch (status) {
				case 0:
					isChecked = false;
					break;
				case 1:
					isChecked = true;
					break;
				default:
					isChecked = false;
			}
			return isChecked;
		}

		/**
		 * "true" becomes "1", "false" becomes "0" and anything else becomes null, which
		 * onPreferenceChange treats as nothing to send.
		 */
		private String getStatus(String isChecked) {
			String status = null;
			if (isChecked.equals("true")) {
				status = "1";
			} else if (isChecked.equals("false")) {
				status = "0";
			}
			return status;
		}

		/**
		 * The token is read again from default preferences at send time, and statusKey carries the
		 * single value that changed.
		 */
		private void doSetDeviceTokenTask(String statusKey, String status) {
			String mid = MemberPrefUtils.getMID(getActivity());
			String registrationToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_gcm_registration_token", null);
			HashMap<String, String> _pair = new HashMap<String, String>();
			_pair.put("memberId", mid);
			_pair.put("projectId", "YOUR_GCM_SENDER_ID");
			_pair.put("deviceId", registrationToken);
			_pair.put("type", "2");
			_pair.put(statusKey, status);
			new SetDeviceTokenTask(getActivity(), SQLUtils.URL_SETDEVICETOKEN, _pair).execute((Void) null);
		}


		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			switch (key) {
				case "checkbox_preference_wifi_only":
					break;
			}
			// Returning false leaves the click to the default preference handling.
			return false;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String status;
			switch (preference.getKey()) {
				case "checkbox_preference_notify":
					CheckBoxPreference checkBoxPreference1 = (CheckBoxPreference) preference;
					// For a CheckBoxPreference newValue is a Boolean, so toString gives "true" or
					// "false".
					status = getStatus(newValue.toString());
					if (status != null) {
						doSetDeviceTokenTask("loginStatus", status);
					}
					break;
				case "checkbox_preference_task_notify":
					status = getStatus(newValue.toString());
					if (status != null) {
						doSetDeviceTokenTask("taskStatus", status);
					}
					break;
				case "checkbox_preference_track_notify":
					status = getStatus(newValue.toString());
					if (status != null) {
						doSetDeviceTokenTask("trackStatus", status);
					}
					break;
				// The wifi-only box is only logged here; its value is saved locally because the
				// method returns true.
				case "checkbox_preference_wifi_only":
					CheckBoxPreference checkBoxPreference2 = (CheckBoxPreference) preference;
					if (newValue.toString().equals("true")) {
						Log.i("tester", "wifi only true");
					} else if (newValue.toString().equals("false")) {
						Log.i("tester", "wifi only false");
					}
					break;
			}
			// Always true, so the framework saves the new checked state locally whether or not the
			// server request succeeds.
			return true;
		}
	}
}
