package com.google.android.gms.gcm;

/**
 * Stand-in for the GCM client of Google Play services, which no served package provides: only
 * the scope under which the app asks InstanceID (the stand-in beside it) for its push token.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
