/*
 * Assembles the largest graph, for the main screen. One subscriptions, one servers and one user
 * repository are created per call and passed both to the ServersInteractorWrapper and straight to
 * the presenter, so both hold references to the same objects. The user repository also backs the
 * menu configurator, and the configurator is set on the activity before the presenter.
 */
package net.braretro.androidvpn.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.cache.SubscriptionCache;
import net.braretro.androidvpn.data.network.api.APIHttpClient;
import net.braretro.androidvpn.data.network.api.QueryManager;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository;
import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.main.MainPresenter;
import net.braretro.androidvpn.modules.main.MenuConfigurator;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.Browser;
import net.braretro.androidvpn.services.ServersInteractorWrapper;

public class MainModule {

    public static void inject(MainActivity activity) {
        Browser browser = new Browser(activity);
        SubscriptionsRepository subscriptionsRepository =
                new SubscriptionsRepository(SubscriptionCache.getInstance());
        ServersRepository serversRepository =
                new ServersRepository(new ServersDiskDataStore(activity),
                        ServersCache.getInstance());
        // The default shared preferences of the activity's context back the user disk store, the
        // same preferences file every module here uses when it builds a UserDiskDataStore.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(sharedPreferences));

        QueryManager queryManager = new QueryManager();
        RemoteAPI remoteAPI = new RemoteAPI(queryManager, APIHttpClient.setup());
        // Receives the same repository references the presenter gets below, so state changed
        // through the wrapper is visible through the presenter's own references.
        ServersInteractorWrapper serversInteractorWrapper = new ServersInteractorWrapper(serversRepository,
                subscriptionsRepository,
                remoteAPI,
                userRepository);
        MainPresenter presenter = new MainPresenter(userRepository,
                subscriptionsRepository,
                serversRepository,
                BackgroundQueue.getInstance(),
                browser,
                new VPNManager(activity),
                serversInteractorWrapper);
        // The configurator and the presenter share userRepository.
        activity.setMenuConfigurator(new MenuConfigurator(activity, userRepository));
        activity.setPresenter(presenter);
    }
}
