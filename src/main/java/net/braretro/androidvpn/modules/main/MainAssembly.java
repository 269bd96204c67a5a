/*
 * Builds the Intent that starts MainActivity, carrying the auto-start flag that onCreate reads
 * from the IS_AUTO_START extra.
 */
package net.braretro.androidvpn.modules.main;

import android.content.Context;
import android.content.Intent;

public class MainAssembly {

    final static String IS_AUTO_START = "IS_AUTO_START";

    public static Intent assemble(Context context, boolean isAutoStart) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(IS_AUTO_START, isAutoStart);
        return intent;
    }
}
