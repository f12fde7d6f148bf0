// Stand-in for a Fabric kit (io.fabric.sdk.android): a library started through Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
