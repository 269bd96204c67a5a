package net.braretro.androidvpn.modules.countries;

import android.content.Context;
import android.content.Intent;

public class CountriesAssembly {

    /**
     * Builds the launch intent. The second flag chooses free servers (MainPresenter passes
     * isFree), not an out-server mode.
     */
    public static Intent assemble(Context context, boolean isDoubleVPN, boolean isFree) {
        Intent intent = new Intent(context, CountriesActivity.class);
        intent.putExtra(CountriesActivity.IS_DOUBLE_VPN, isDoubleVPN);
        intent.putExtra(CountriesActivity.IS_FREE_SERVERS, isFree);

        return intent;
    }
}
