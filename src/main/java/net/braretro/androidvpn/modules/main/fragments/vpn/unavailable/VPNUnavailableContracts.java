/*
 * Contract for the unavailable-VPN screen. The view adds nothing to the base view, and the
 * presenter opens a web page and answers whether an email-confirmation notice applies.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.unavailable;

import net.braretro.androidvpn.modules.BaseContracts;

public interface VPNUnavailableContracts {
    interface View extends BaseContracts.View { }
    interface Presenter extends BaseContracts.Presenter<VPNUnavailableContracts.View> {
        void onOpenMainUrl();
        boolean willUserNeedConfirmEmail();
    }
}
