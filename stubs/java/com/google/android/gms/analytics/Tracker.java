/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics).
 */
package com.google.android.gms.analytics;

public class Tracker {
}
