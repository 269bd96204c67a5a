/*
 * Wires the countries screen by hand: each inject call creates a new disk store for the given
 * activity, a new servers repository over that store and the cache returned by
 * ServersCache.getInstance, and a presenter over both.
 */
package net.braretro.androidvpn.di;

import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.modules.countries.CountriesActivity;
import net.braretro.androidvpn.modules.countries.CountriesPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;

public class CountriesModule {

    public static void inject(CountriesActivity activity) {
        ServersDiskDataStore dataStore = new ServersDiskDataStore(activity);
        ServersRepository serversRepository = new ServersRepository(dataStore, ServersCache.getInstance());
        CountriesPresenter presenter = new CountriesPresenter(serversRepository, BackgroundQueue.getInstance());
        // Runs last, so the activity gets a presenter whose dependencies are already constructed.
        activity.setPresenter(presenter);
    }
}
