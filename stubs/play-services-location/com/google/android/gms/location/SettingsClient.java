// Stand-in for Google Play services' SettingsClient (play-services-location). NewTrackingService
// only holds one, so it has no members.
package com.google.android.gms.location;

public class SettingsClient {
}
