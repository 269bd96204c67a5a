/*
 * Builds a new OkHttpClient on every setup call, with a 5-second connect timeout. Read and write
 * timeouts keep OkHttp's defaults.
 */
package net.braretro.androidvpn.data.network.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class APIHttpClient {
    private static final int TIME_OUT = 5;

    public static OkHttpClient setup() {
        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(TIME_OUT, TimeUnit.SECONDS).build();

        return client;
    }
}
