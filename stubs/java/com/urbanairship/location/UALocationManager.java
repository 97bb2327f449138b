/*
 * Stand-in for Urban Airship's com.urbanairship.location.UALocationManager (push service SDK, not
 * served by any registry). It keeps the two settings the app makes; no location is requested.
 */
package com.urbanairship.location;

public class UALocationManager {

    private boolean locationUpdatesEnabled;
    private boolean backgroundLocationAllowed;

    public void setLocationUpdatesEnabled(boolean enabled) {
        locationUpdatesEnabled = enabled;
    }

    public boolean isLocationUpdatesEnabled() {
        return locationUpdatesEnabled;
    }

    public void setBackgroundLocationAllowed(boolean allowed) {
        backgroundLocationAllowed = allowed;
    }
}
