// Stand-in for Fabric's SDK (not served by any reachable registry): registers kits and records nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
