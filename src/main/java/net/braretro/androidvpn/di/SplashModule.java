/*
 * Wires the splash screen with the same objects as the sign-in graph: a remote API, servers,
 * subscriptions and user repositories, and a SignInInteractor over all four. The splash presenter
 * then takes the interactor along with its own references to remoteAPI and userRepository, the
 * very instances inside the interactor.
 */
package net.braretro.androidvpn.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
import net.braretro.androidvpn.modules.splash.SplashActivity;
import net.braretro.androidvpn.modules.splash.SplashPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.SignInInteractor;

public class SplashModule {

    public static void inject(SplashActivity activity) {
        QueryManager queryManager = new QueryManager();
        // One RemoteAPI per inject call, built over a new QueryManager and the client from
        // APIHttpClient.setup; it goes to both the interactor and the presenter.
        RemoteAPI remoteAPI = new RemoteAPI(queryManager, APIHttpClient.setup());
        SubscriptionsRepository subscriptionsRepository =
                new SubscriptionsRepository(SubscriptionCache.getInstance());
        ServersRepository serversRepository =
                new ServersRepository(new ServersDiskDataStore(activity),
                        ServersCache.getInstance());
        // The activity's default shared preferences hold the user store, matching the other
        // modules so they all read one preferences file.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(sharedPreferences));
        SignInInteractor signInInteractor = new SignInInteractor(serversRepository, subscriptionsRepository,
                remoteAPI,
                userRepository);
        activity.setPresenter(new SplashPresenter(signInInteractor, remoteAPI, userRepository,
                BackgroundQueue.getInstance()));
    }
}
