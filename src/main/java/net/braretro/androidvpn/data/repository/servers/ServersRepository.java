/*
 * Serves server lists from the in-memory ServersCache and keeps favourite state in step with
 * ServersDiskDataStore. Lookups, filters and random picks read only the cache. replace and clear
 * touch both stores, and favourite updates change both the cached model and the disk row. Paired
 * servers are linked by strings of ids, each ending in ';', which are parsed here for a server's
 * outServers. getFavoriteServers filters cached models, then asks the disk store to refresh single
 * flags or expand pair lists, passing this repository back for id lookups.
 */
package net.braretro.androidvpn.data.repository.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.utils.Utils;

public class ServersRepository {

    private final ServersCache serversCache;
    private final ServersDiskDataStore diskDataStore;
    /**
     * One generator shared by all random picks.
     */
    private final Random random = new Random();

    public ServersRepository(ServersDiskDataStore diskDataStore, ServersCache serversCache) {
        this.diskDataStore = diskDataStore;
        this.serversCache = serversCache;
    }

    public void replace(ArrayList<ServerModel> serverArrayList) {
        serversCache.replace(serverArrayList);
        diskDataStore.replace(serverArrayList);
    }

    /**
     * Scans the cached list in order and returns the first model with this id, or null when none
     * matches.
     */
    public ServerModel getServer(int id) {

        final List<ServerModel> serversList = serversCache.getServers();

        for (int i = 0; i < serversList.size(); i++) {
            ServerModel serverModel = serversList.get(i);
            if (serverModel.getId() == id)
                return serverModel;
        }

        return null;
    }

    /**
     * Parses the in-server's outServers string by the same ';' format as stored pairs. "12;40;"
     * yields the models for 12 and 40 in that order, and ids that are not cached are skipped. An
     * unknown in-server id or a null string gives an empty list.
     */
    public List<ServerModel> getOutServers(final int id) {

        List<ServerModel> servers = new ArrayList<>();

        ServerModel inServerModel = getServer(id);


        if (inServerModel != null && inServerModel.getOutServers() != null) {

            String outServersString = inServerModel.getOutServers();

            final int outServersCount = Utils.countMatches(";", outServersString);

            for (int i = 0; i < outServersCount; i++) {
                final String outServerId = outServersString.substring(0, outServersString.indexOf(";"));

                ServerModel outServerModel = getServer(Integer.parseInt(outServerId));

                if (outServerModel != null) {
                    servers.add(outServerModel);
                }

                outServersString = outServersString.substring(outServersString.indexOf(";") + 1, outServersString.length());
            }
        }

        return servers;
    }

    public List<ServerModel> getInServers() {

        List<ServerModel> allServers = getServers();

        List<ServerModel> inServers = new ArrayList<>();

        String inServerCity = "";

        // Checks only the first server in each run of equal city values, and adds it if its
        // outServers string is not empty. For cities A, A, B only the first A and the B are
        // checked, so the second A is never added, even when the first A has no out servers.
        for (int i = 0; i < allServers.size(); i++) {
            ServerModel allServerModel = allServers.get(i);

            if (!allServerModel.getCity().equals(inServerCity)) {

                inServerCity = allServerModel.getCity();

                if (!allServerModel.getOutServers().isEmpty()) {
                    inServers.add(allServerModel);
                }
            }
        }

        return inServers;
    }

    public ServerModel getRandomOutServer(int inServerId) {
        ServerModel randomServerModel = null;

        List<ServerModel> outServers = getOutServers(inServerId);

        if (outServers.size() != 0) {
            int randomServerNumber = random.nextInt(outServers.size());

            randomServerModel = outServers.get(randomServerNumber);
        }
        return randomServerModel;
    }

    public ServerModel getRandomInServer() {
        ServerModel randomServerModel = null;

        List<ServerModel> inServers = getInServers();

        if (inServers.size() != 0) {
            int randomServerNumber = random.nextInt(inServers.size());

            randomServerModel = inServers.get(randomServerNumber);
        }
        return randomServerModel;
    }

    public ServerModel getRandomServer(boolean isFreeServers) {
        List<ServerModel> servers;

        if (isFreeServers) {
            servers = getFreeServers();
        } else {
            servers = getPaidServers();
        }

        // Expects a non-empty filtered list: Random.nextInt(0) throws IllegalArgumentException, so
        // this call throws when there are no free servers, or no paid ones.
        int randomServerNumber = random.nextInt(servers.size());

        return servers.get(randomServerNumber);
    }

    /**
     * Disk rows are deleted before the cache is emptied.
     */
    public void clear() {
        diskDataStore.clear();
        serversCache.clear();
    }

    public List<ServerModel> getFavoriteServers(boolean isDouble) {

        List<ServerModel> serversTemp = getCachedFavoriteServers(isDouble);
        List<ServerModel> serversFilled = new ArrayList<>();

        // For pairs, each cached server may yield several entries or none; for singles, the cached
        // model is returned with its flag reread from disk.
        for (ServerModel serverModel : serversTemp) {

            if (isDouble) {
                List<ServerModel> favoriteServerModel = diskDataStore.fillDoubleFavorite(this, serverModel.getId());
                serversFilled.addAll(favoriteServerModel);
            } else {
                ServerModel favoriteServerModel = diskDataStore.fillSingleFavorite(serverModel);

                if (favoriteServerModel != null)
                    serversFilled.add(favoriteServerModel);
            }
        }

        return serversFilled;
    }

    private List<ServerModel> getCachedFavoriteServers(boolean isDouble) {
        List<ServerModel> serverModels = serversCache.getServers();
        List<ServerModel> servers = new ArrayList<>();

        if (isDouble) {

            for (int i = 0; i < serverModels.size(); i++) {
                ServerModel serverModel = serverModels.get(i);
                if (!serverModel.getDoubleFavourite().isEmpty()) {
                    servers.add(serverModel);
                }
            }

        } else {

            for (int i = 0; i < serverModels.size(); i++) {
                ServerModel serverModel = serverModels.get(i);
                if (serverModel.isFavourite()) {
                    servers.add(serverModel);
                }
            }

        }
        return servers;
    }

    public List<ServerModel> getFreeServers() {
        List<ServerModel> serverModels = serversCache.getServers();
        List<ServerModel> servers = new ArrayList<>();

        for (int i = 0; i < serverModels.size(); i++) {
            ServerModel serverModel = serverModels.get(i);

            if (serverModel.isFreeServer)
                servers.add(serverModel);
        }

        return servers;
    }

    /**
     * The disk store takes the in-server id first, so the arguments are passed in swapped order.
     * The returned list is copied into every cached model with that id.
     */
    public String updateFavoriteDoubleServer(int outServerId, int inDoubleFavoriteServerId, boolean isFavorite) {
        String doubleFavoriteString = diskDataStore.updateFavoriteDoubleServer(inDoubleFavoriteServerId, outServerId, isFavorite);

        for (ServerModel serverModel : getServers()) {
            if (serverModel.getId() == inDoubleFavoriteServerId) {
                serverModel.setDoubleFavourite(doubleFavoriteString);
            }
        }

        return doubleFavoriteString;
    }

    /**
     * When the id is not cached, nothing is changed, on disk either.
     */
    public void updateFavouriteSingleServer(int id, boolean isFavourite) {

        ServerModel serverModel = getServer(id);

        if (serverModel != null) {
            serverModel.setFavourite(isFavourite);
            diskDataStore.setFavouriteServer(id, isFavourite);
        }
    }

    public List<ServerModel> getServers() {
        return serversCache.getServers();
    }

    public List<ServerModel> getPaidServers() {
        List<ServerModel> serverModels = serversCache.getServers();
        List<ServerModel> servers = new ArrayList<>();

        for (int i = 0; i < serverModels.size(); i++) {
            ServerModel serverModel = serverModels.get(i);

            if (!serverModel.isFreeServer)
                servers.add(serverModel);
        }

        return servers;
    }

    /**
     * Reads disk rows directly and bypasses the cache, so the returned models carry only the id
     * and favourite fields.
     */
    public List<ServerModel> getLocalFavoriteServers(boolean isDouble) {
        if (isDouble) {
            return diskDataStore.getDoubleFavouriteServers();
        } else {
            return diskDataStore.getSingleFavoriteServers();
        }
    }

}
