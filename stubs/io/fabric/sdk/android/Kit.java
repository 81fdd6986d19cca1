// Stand-in for Fabric's io.fabric.sdk.android.Kit (no registry serves Fabric): a component given to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
