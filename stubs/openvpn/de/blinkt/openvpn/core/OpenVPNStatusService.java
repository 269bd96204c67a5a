// Stand-in for the OpenVPN engine's OpenVPNStatusService, not the real library: its binder only
// caches passwords, per profile and type, for VpnProfile.needUserPWInput.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class OpenVPNStatusService extends Service {

    /** The password type of the auth-user-pass password. */
    public static final int AUTH_PASSWORD = 2;

    private static final Map<String, String> passwords = new HashMap<>();

    private final IServiceStatus.Stub binder = new IServiceStatus.Stub() {
        @Override
        public void setCachedPassword(String uuid, int type, String password) {
            synchronized (passwords) {
                passwords.put(uuid + ":" + type, password);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Returns the cached password, or null when none was cached. */
    public static String getCachedPassword(String uuid, int type) {
        synchronized (passwords) {
            return passwords.get(uuid + ":" + type);
        }
    }
}
