// Stand-in for the OpenVPN engine's ConnectionStatus, not the real library: only the levels the
// app and this stand-in use.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
