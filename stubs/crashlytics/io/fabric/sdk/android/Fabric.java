// Stand-in for Fabric, not the real library: it only remembers the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    public static synchronized void with(Context context, Kit... kits) {
        Fabric.kits = Arrays.asList(kits.clone());
    }
}
