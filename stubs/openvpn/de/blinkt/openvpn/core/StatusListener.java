// Stand-in for the OpenVPN engine's StatusListener, not the real library: the stand-in engine
// runs in the app's process and reports to VpnStatus directly, so there is nothing to mirror.
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {

    public void init(Context context) {
    }
}
