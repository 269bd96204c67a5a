// Stand-in for the OpenVPN engine's OpenVPNService, not the real library: it opens no tunnel. On
// start it reports the usual connection states one after another on the main looper, ending in
// CONNECTED; stopVPN reports the tunnel down.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

    private static final String TAG = "OpenVPNService";
    private static final String[] CONNECTING_STATES = {"CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"};

    /**
     * Counts starts and stops across service instances. A posted state step runs only while its
     * start is still the latest, so a stop or a newer start cancels the steps still pending.
     */
    private static final AtomicInteger session = new AtomicInteger();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            session.incrementAndGet();
            // Only a tunnel that is up or coming up reports going down, so stopping twice reports once.
            if (VpnStatus.isVPNActive()) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile profile = uuid == null ? null : ProfileManager.getInstance(this).getProfileByUUID(uuid);
        if (profile == null) {
            Log.w(TAG, "No profile for " + uuid);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startProfile(profile);
        return START_NOT_STICKY;
    }

    private void startProfile(final VpnProfile profile) {
        final int current = session.incrementAndGet();
        for (final String state : CONNECTING_STATES) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (session.get() == current) {
                        VpnStatus.updateStateString(state, "", 0, ConnectionStatus.LEVEL_START);
                    }
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (session.get() == current) {
                    VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
                    VpnStatus.setConnectedVPN(profile.getUUIDString());
                }
            }
        });
    }
}
