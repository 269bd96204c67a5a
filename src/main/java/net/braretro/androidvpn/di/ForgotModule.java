/*
 * Gives the forgot screen a presenter that talks to the remote API; each call builds a new
 * QueryManager and RemoteAPI over the client from APIHttpClient.setup, and the presenter also gets
 * the queue from BackgroundQueue.getInstance.
 */
package net.braretro.androidvpn.di;

import net.braretro.androidvpn.data.network.api.APIHttpClient;
import net.braretro.androidvpn.data.network.api.QueryManager;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.modules.forgot.ForgotActivity;
import net.braretro.androidvpn.modules.forgot.ForgotPresenter;
import net.braretro.androidvpn.services.BackgroundQueue;

public class ForgotModule {

    public static void inject(ForgotActivity activity) {
        QueryManager queryManager = new QueryManager();
        RemoteAPI remoteAPI = new RemoteAPI(queryManager, APIHttpClient.setup());

        activity.setPresenter(new ForgotPresenter(remoteAPI, BackgroundQueue.getInstance()));
    }
}
