package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's instance-id client of Google Play services (the GCM client),
 * which no served package provides beside play-services-auth. It has only what the app's push
 * registration calls: getInstance and getToken. There is no push service behind it: the token is
 * made on this device, once per install, and kept in a private preferences file, so every call
 * returns the same token, as a registration does until the app is reinstalled.
 */
public class InstanceID {

    private static final String PREFERENCES_NAME = "com.google.android.gms.iid.stand_in";

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token under which the sender (authorizedEntity) reaches this install for the scope. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPreferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
