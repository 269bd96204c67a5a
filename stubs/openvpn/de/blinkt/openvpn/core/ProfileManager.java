// Stand-in for the OpenVPN engine's ProfileManager, not the real library: profiles are kept in
// memory for the life of the process. Nothing here reads the last used or the connected profile,
// so those calls keep nothing.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
    }

    public void saveProfileList(Context context) {
        // Profiles live in memory only, so there is nothing to write.
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Profiles live in memory only, so there is nothing to write.
    }

    public static void updateLRU(Context context, VpnProfile profile) {
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
    }

    synchronized VpnProfile getProfileByUUID(String uuid) {
        return profiles.get(uuid);
    }
}
