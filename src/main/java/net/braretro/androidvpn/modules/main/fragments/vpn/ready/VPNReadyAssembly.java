/*
 * Builds a VPNReadyFragment and fills its argument bundle under the fragment's own keys. Both
 * factories store the subscription, the auto-start flag and IS_DOUBLE_VPN. The fragment uses
 * IS_DOUBLE_VPN to choose which server keys to read.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.ready;

import android.os.Bundle;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;

public class VPNReadyAssembly {

    /**
     * Single mode stores one server under SERVER and sets IS_DOUBLE_VPN false. IN_SERVER and
     * OUT_SERVER stay unset.
     */
    static public VPNReadyFragment assembleForSingleVPN(ServerModel server,
                                                        SubscriptionModel subscription, boolean isAutoStart) {
        VPNReadyFragment f = new VPNReadyFragment();
        Bundle args = new Bundle();
        args.putParcelable(VPNReadyFragment.SERVER, server);
        args.putBoolean(VPNReadyFragment.IS_AUTO_START, isAutoStart);
        args.putBoolean(VPNReadyFragment.IS_DOUBLE_VPN, false);
        args.putParcelable(VPNReadyFragment.SUBSCRIPTION, subscription);
        f.setArguments(args);

        return f;
    }

    /**
     * Double mode stores both servers and sets IS_DOUBLE_VPN true. SERVER stays unset, and the
     * fragment treats OUT_SERVER as the current server.
     */
    static public VPNReadyFragment assembleForDoubleVPN(ServerModel inServer, ServerModel outServer,
                                                        SubscriptionModel subscription, boolean isAutoStart) {
        VPNReadyFragment f = new VPNReadyFragment();
        Bundle args = new Bundle();
        args.putParcelable(VPNReadyFragment.IN_SERVER, inServer);
        args.putParcelable(VPNReadyFragment.OUT_SERVER, outServer);
        args.putBoolean(VPNReadyFragment.IS_AUTO_START, isAutoStart);
        args.putBoolean(VPNReadyFragment.IS_DOUBLE_VPN, true);
        args.putParcelable(VPNReadyFragment.SUBSCRIPTION, subscription);
        f.setArguments(args);

        return f;
    }
}
