// Stand-in for the OpenVPN engine's PRNGFixes, not the real library: there is nothing to fix.
package de.blinkt.openvpn.core;

public class PRNGFixes {

    public static void apply() {
    }
}
