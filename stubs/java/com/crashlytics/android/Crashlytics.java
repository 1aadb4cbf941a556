// Stand-in for Crashlytics (not served by any reachable registry): keeps nothing and sends nothing.
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
    }
}
