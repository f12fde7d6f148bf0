// Stand-in for Fabric (io.fabric.sdk.android): records the kits started; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final List<Kit> kits = Collections.synchronizedList(new ArrayList<Kit>());

    public static void with(Context context, Kit... started) {
        Collections.addAll(kits, started);
    }
}
