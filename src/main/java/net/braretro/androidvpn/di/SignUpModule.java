/*
 * Wires the sign-up screen with a remote API and a user repository over the default shared
 * preferences, with no servers or subscriptions repositories, unlike the sign-in graph.
 */
package net.braretro.androidvpn.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.braretro.androidvpn.data.network.api.APIHttpClient;
import net.braretro.androidvpn.data.network.api.QueryManager;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.signup.SignUpActivity;
import net.braretro.androidvpn.modules.signup.SignUpPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;

public class SignUpModule {

    public static void inject(SignUpActivity activity) {
        QueryManager queryManager = new QueryManager();
        RemoteAPI remoteAPI = new RemoteAPI(queryManager, APIHttpClient.setup());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // The user repository is created inline and passed only to the presenter, so nothing else
        // in this graph holds it.
        activity.setPresenter(new SignUpPresenter(remoteAPI, new UserRepository(new UserDiskDataStore(sharedPreferences)),
                BackgroundQueue.getInstance()));
    }
}
