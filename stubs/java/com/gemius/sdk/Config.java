/*
 * Stand-in for the Gemius audience measurement SDK (not served): takes its settings and sends
 * nothing.
 */
package com.gemius.sdk;

import android.content.Context;

public class Config {
    public static void setAppInfo(String name, String version) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void enableCookies() {
    }

    public static void disableCookies(Context context) {
    }
}
