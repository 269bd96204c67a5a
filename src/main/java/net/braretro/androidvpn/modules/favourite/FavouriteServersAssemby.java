/*
 * Builds the intent that opens FavoriteServersActivity, adding the double VPN flag that prepareUI
 * reads from its extras.
 */
package net.braretro.androidvpn.modules.favourite;

import android.content.Context;
import android.content.Intent;

public class FavouriteServersAssemby {

    public static Intent assemble(Context context, boolean isDoubleVPN) {
        Intent intent = new Intent(context, FavoriteServersActivity.class);
        intent.putExtra(FavoriteServersActivity.IS_DOUBLE_VPN, isDoubleVPN);

        return intent;
    }
}
