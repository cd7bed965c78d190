/*
 * Declares an empty trip header type with a nested list subclass.
 */
package com.garnorix;

import java.util.ArrayList;

public class TripHeader {
        public static class TripHeaders extends ArrayList<TripHeader> {
        }
}
