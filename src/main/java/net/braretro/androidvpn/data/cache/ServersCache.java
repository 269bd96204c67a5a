/*
 * Keeps one process-wide list of ServerModel objects in a lazily built singleton. replace swaps in
 * a whole list, clear empties it in place, and getServers hands back that same live list.
 */
package net.braretro.androidvpn.data.cache;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;

public class ServersCache {

    private static volatile ServersCache instance;

    private List<ServerModel> servers;


    private ServersCache() {
        this.servers = new ArrayList<>();

    }

    public static ServersCache getInstance() {
        // The volatile field is read once into a local, and it is checked again under the lock.
        // Two racing threads therefore cannot each build an instance, and later calls skip the
        // lock.
        ServersCache localInstance = instance;
        if (localInstance == null) {
            synchronized (ServersCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ServersCache();
                }
            }
        }
        return localInstance;
    }

    public void replace(List<ServerModel> servers) {
        // Keeps the caller's list object itself, so changes made through either reference are seen
        // by both.
        this.servers = servers;
    }

    public void clear() {
        servers.clear();
    }

    public List<ServerModel> getServers() {
        return servers;
    }

}
