// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric is not served by any registry here).
package io.fabric.sdk.android;

/** A library started through Fabric.with. */
public abstract class Kit {
}
