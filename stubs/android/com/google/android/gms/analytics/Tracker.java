// Stand-in for the Google Analytics tracker: the app calls none of its methods, so it records nothing.
package com.google.android.gms.analytics;

/**
 * No methods are declared here, whereas the library's Tracker offers send and set, among others.
 */
public class Tracker {
}
