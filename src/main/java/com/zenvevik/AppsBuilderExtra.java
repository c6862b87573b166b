/*
 * Starts connecting a Google Play location client, kept in a static field of
 * AppsBuilderApplication, when the application reports GPS as enabled. setUserLocationRetrieve
 * skips that check.
 */
package com.zenvevik;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the retrieval of the user's location.
 */
public class AppsBuilderExtra {

    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
        if (application.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        // Replaces any client stored there before; connect only begins the connection.
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
