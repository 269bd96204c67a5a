// Stand-in for the OpenVPN engine's VpnProfile, not the real library: only the members the app
// calls, plus what ConfigParser fills in.
package de.blinkt.openvpn;

import java.util.UUID;

import de.blinkt.openvpn.core.OpenVPNStatusService;

public class VpnProfile {

    public String mName;
    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;
    /** True when the config has a bare "auth-user-pass" line, so a user name and password are asked for. */
    public boolean mAskUserPass;

    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /**
     * Returns 0 when nothing has to be asked before connecting, non-zero when the auth password is
     * missing. A password counts as given when it is passed here or cached through
     * OpenVPNStatusService (an empty one too). This stand-in reads no encrypted keys, so the first
     * argument is not used.
     */
    public int needUserPWInput(String transientKeyPw, String transientAuthPw) {
        if (!mAskUserPass || transientAuthPw != null) {
            return 0;
        }
        String cached = OpenVPNStatusService.getCachedPassword(getUUIDString(), OpenVPNStatusService.AUTH_PASSWORD);
        return cached == null ? 1 : 0;
    }
}
