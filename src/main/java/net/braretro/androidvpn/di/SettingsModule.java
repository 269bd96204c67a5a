/*
 * Builds the settings screen's presenter from a VPNManager and a LocaleManager bound to the
 * activity, new subscriptions, servers and user repositories, and the background queue. No remote
 * API is created here, unlike the main, sign-in and splash graphs.
 */
package net.braretro.androidvpn.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.cache.SubscriptionCache;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository;
import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.settings.SettingsActivity;
import net.braretro.androidvpn.modules.settings.SettingsPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.LocaleManager;

public class SettingsModule {

    public static void inject(SettingsActivity activity) {
        // A new repository object is made on each call, but it wraps whatever instance
        // SubscriptionCache.getInstance returns.
        SubscriptionsRepository subscriptionsRepository =
                new SubscriptionsRepository(SubscriptionCache.getInstance());
        ServersRepository serversRepository =
                new ServersRepository(new ServersDiskDataStore(activity),
                        ServersCache.getInstance());
        // User data comes from the activity's default shared preferences, the same source the
        // other modules use.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(sharedPreferences));

        // Argument order must follow the SettingsPresenter constructor; the three repositories
        // have distinct types, so swapping them fails to compile.
        SettingsPresenter presenter = new SettingsPresenter(new VPNManager(activity),
                new LocaleManager(activity),
                userRepository,
                subscriptionsRepository,
                serversRepository,
                BackgroundQueue.getInstance());
        activity.setPresenter(presenter);
    }
}
