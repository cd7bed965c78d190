/*
 * Pairs an Android location fix with a timestamp in public fields.
 */
package com.garnorix;

import android.location.Location;

import java.util.Date;

public class TripTrackingLocation {
    public Location location;
    public Date timestamp;
}
