/*
 * Wires the VPN-ready fragment. Unlike the other modules it receives a fragment, not an activity,
 * and takes each context from fragment.getActivity. The presenter gets a VPNManager, the
 * background queue, a remote API and new servers and user repositories.
 */
package net.braretro.androidvpn.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.network.api.APIHttpClient;
import net.braretro.androidvpn.data.network.api.QueryManager;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.main.fragments.vpn.ready.VPNReadyFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.ready.VPNReadyPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;

public class VPNReadyModule {

    public static void inject(VPNReadyFragment fragment) {
        // getActivity is called three times and returns null while the fragment is not attached to
        // an activity, so inject needs an attached fragment to hand these objects a real context.
        ServersRepository serversRepository = new ServersRepository(new ServersDiskDataStore(fragment.getActivity()),
                ServersCache.getInstance());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(sharedPreferences));
        RemoteAPI remoteAPI = new RemoteAPI(new QueryManager(), APIHttpClient.setup());
        VPNReadyPresenter vpnReadyPresenter = new VPNReadyPresenter(new VPNManager(fragment.getActivity()),
                BackgroundQueue.getInstance(),
                remoteAPI,
                serversRepository,
                userRepository);
        // The fragment gets the presenter only after the whole graph is built.
        fragment.setPresenter(vpnReadyPresenter);
    }
}
