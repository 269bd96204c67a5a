/*
 * Builds the sign-in screen's graph: a remote API, three repositories and a SignInInteractor that
 * combines them, then a presenter over the interactor. The same userRepository goes to both the
 * interactor and the presenter, so both refer to one object. The splash graph is built the same
 * way, except that its presenter also receives the remote API.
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
import net.braretro.androidvpn.modules.signin.SignInActivity;
import net.braretro.androidvpn.modules.signin.SignInPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.SignInInteractor;

public class SignInModule {

    public static void inject(SignInActivity activity) {
        QueryManager queryManager = new QueryManager();
        // APIHttpClient.setup is called on every inject, so each screen gets whatever client that
        // call returns, paired with a new QueryManager.
        RemoteAPI remoteAPI = new RemoteAPI(queryManager, APIHttpClient.setup());
        SubscriptionsRepository subscriptionsRepository =
                new SubscriptionsRepository(SubscriptionCache.getInstance());
        ServersRepository serversRepository =
                new ServersRepository(new ServersDiskDataStore(activity),
                        ServersCache.getInstance());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(sharedPreferences));
        // The servers and subscriptions repositories reach the presenter only through this
        // interactor.
        SignInInteractor signInInteractor = new SignInInteractor(serversRepository,
                subscriptionsRepository,
                remoteAPI,
                userRepository);
        activity.setPresenter(new SignInPresenter(signInInteractor, userRepository,
                BackgroundQueue.getInstance()));
    }
}
