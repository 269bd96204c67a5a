/*
 * Creates a new VPN preparation fragment with no argument bundle.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.prepare;

public class VPNPrepareAssembly {

    public static VPNPrepareFragment assemble() {
        return new VPNPrepareFragment();
    }
}
