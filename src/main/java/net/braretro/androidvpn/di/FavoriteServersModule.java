/*
 * Wires the favourite servers screen like the countries screen: a new disk store bound to the
 * activity, a servers repository over it and the ServersCache.getInstance cache, and a presenter
 * handed to the activity along with the background queue.
 */
package net.braretro.androidvpn.di;

import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.modules.favourite.FavoriteServersActivity;
import net.braretro.androidvpn.modules.favourite.FavouriteServersPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;

public class FavoriteServersModule {

    public static void inject(FavoriteServersActivity activity) {
        ServersDiskDataStore dataStore = new ServersDiskDataStore(activity);
        ServersRepository serversRepository = new ServersRepository(dataStore, ServersCache.getInstance());

        activity.setPresenter(new FavouriteServersPresenter(serversRepository, BackgroundQueue.getInstance()));
    }
}
