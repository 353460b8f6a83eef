package norvavo.adwiki;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers this install with the push service and keeps the registration token in the default
 * SharedPreferences under "pref_gcm_registration_token", where NormalSettingsFragment reads it to
 * ask for and set the member's push flags. MainActivity starts it on every start.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The same sender id that NormalSettingsFragment sends as projectId.
            String token = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_gcm_registration_token", token).commit();
        } catch (IOException e) {
            // Without a token the push settings stay disabled until the next start.
            e.printStackTrace();
        }
    }
}
