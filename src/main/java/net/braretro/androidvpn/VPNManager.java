/*
 * Wraps the OpenVPN library for one profile held in vpnProfile. setProfile must succeed before
 * updateCurrentProfile or startOpenVPN, since both read that field. Starting either launches the
 * VPN directly or, when the profile needs credentials, first binds OpenVPNStatusService to cache a
 * password and then retries. Stopping binds OpenVPNService and calls stopVPN through its binder.
 * Both bindings unbind themselves once their callback has run.
 */
package net.braretro.androidvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.IServiceStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class VPNManager {

    private VpnProfile vpnProfile;
    private Context context;

    private IOpenVPNServiceInternal disconnectService;

    public VPNManager(Context context) {
        this.context = context;
    }

    /**
     * Reports the library's global state, so it needs no instance.
     */
    public static boolean isVPNActive() {
        return VpnStatus.isVPNActive();
    }

    /**
     * Returns the system consent Intent, or null when this app already holds VPN permission.
     */
    public Intent prepareVPNService() {
        return VpnService.prepare(context);
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(context);
    }

    /**
     * Parses the config bytes, read with the platform default charset, and names the profile. Any
     * exception returns false and leaves the previous profile in place.
     */
    public boolean setProfile(byte[] input, String connectionName) {
        try {
            ConfigParser configParser = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(input));
            configParser.parseConfig(isr);
            vpnProfile = configParser.convertProfile();
            vpnProfile.mName = connectionName;
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    public void updateCurrentProfile() {
        // The profile is removed and added again, then both the profile list and the profile
        // itself are saved.
        getPM().removeProfile(context, vpnProfile);

        getPM().addProfile(vpnProfile);
        getPM().saveProfileList(context);
        getPM().saveProfile(context, vpnProfile);
    }

    public void startOpenVPN() {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context);
        // Clears the log unless the user turned this preference off; it defaults to on.
        if (prefs.getBoolean("clearlogconnect", true)) {
            VpnStatus.clearLog();
        }

        // A nonzero result means credentials are still needed; the bound status service caches one
        // and calls this method again.
        if (vpnProfile.needUserPWInput(null, null) != 0) {
            VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            Intent intent = new Intent(context, OpenVPNStatusService.class);
            context.bindService(intent, mConnectConnection, Context.BIND_AUTO_CREATE);
        } else {
            startVpn();
        }
    }

    private void startVpn() {
        // Marks this profile as most recently used before launching.
        ProfileManager.updateLRU(context, vpnProfile);
        VPNLaunchHelper.startOpenVpn(vpnProfile, context);
    }

    public void stopOpenVPN() {
        if (context == null)
            return;

        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // The stop itself happens in disconnectConnection once the service binds.
        context.bindService(intent, disconnectConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection disconnectConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (context == null)
                return;

            disconnectService = IOpenVPNServiceInternal.Stub.asInterface(service);

            ProfileManager.setConntectedVpnProfileDisconnected(context);
            // On RemoteException the error is logged and the unbind below still runs.
            try {
                disconnectService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
            context.unbindService(disconnectConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnectService = null;
        }
    };

    private ServiceConnection mConnectConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            IServiceStatus statusService = IServiceStatus.Stub.asInterface(service);
            // If setCachedPassword throws, startOpenVPN is skipped and the VPN is not started; the
            // unbind runs either way.
            try {
                // 2 is the auth password slot of the password cache
                statusService.setCachedPassword(vpnProfile.getUUIDString(), 2, "");
                startOpenVPN();
            } catch (RemoteException ignored) {
            }
            context.unbindService(mConnectConnection);
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

}
