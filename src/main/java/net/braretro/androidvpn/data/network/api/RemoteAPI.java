/*
 * Concrete RemoteAPIWrapper whose only addition is updateDomain. It copies QueryManager's first
 * listed domain into the shared static mainDomain.
 */
package net.braretro.androidvpn.data.network.api;

import okhttp3.OkHttpClient;

public class RemoteAPI extends RemoteAPIWrapper {

    public RemoteAPI(QueryManager queryManager, OkHttpClient httpClient) {
        super(queryManager, httpClient);
    }

    @Override
    public void updateDomain() {
        QueryManager.mainDomain = queryManager.domains[0];
    }

}
