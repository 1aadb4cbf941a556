// Stand-in for Fabric's Answers kit (not served by any reachable registry): records nothing.
package com.crashlytics.android.answers;

public class Answers {
}
