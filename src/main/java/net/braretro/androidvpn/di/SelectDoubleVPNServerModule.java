/*
 * Wires the double VPN server picker: a servers repository over a new disk store for the activity
 * and the cache from ServersCache.getInstance, plus the queue from BackgroundQueue.getInstance, go
 * into a presenter that is then set on the activity.
 */
package net.braretro.androidvpn.di;

import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.modules.countries.doublevpn.SelectDoubleVPNServerActivity;
import net.braretro.androidvpn.modules.countries.doublevpn.SelectDoubleVPNServerPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;

public class SelectDoubleVPNServerModule {

    public static void inject(SelectDoubleVPNServerActivity activity) {
        ServersRepository serversRepository = new ServersRepository(new ServersDiskDataStore(activity),
                ServersCache.getInstance());
        BackgroundQueue backgroundQueue = BackgroundQueue.getInstance();
        SelectDoubleVPNServerPresenter presenter = new SelectDoubleVPNServerPresenter(serversRepository, backgroundQueue);
        activity.setPresenter(presenter);
    }
}
