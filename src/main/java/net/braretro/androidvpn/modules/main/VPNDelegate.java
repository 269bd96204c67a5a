/*
 * Single-method callback asking its implementer to stop the VPN.
 */
package net.braretro.androidvpn.modules.main;

public interface VPNDelegate {

    void stopVPN();
}
