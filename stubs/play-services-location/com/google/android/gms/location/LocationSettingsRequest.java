// Stand-in for Google Play services' LocationSettingsRequest (play-services-location):
// NewTrackingService builds one from its LocationRequest, and nothing reads it back.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
