// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric is not served by any registry here).
package io.fabric.sdk.android;

import android.content.Context;

/** Keeps the kits it is given; it starts nothing and contacts no server. */
public class Fabric {
    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(context, kits);
    }
}
