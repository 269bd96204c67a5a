/*
 * Loads favourite servers off the main thread, tracks the selected entry server and decides how a
 * selection ends the screen. Repository work runs on the BackgroundQueue, and results go back to
 * the bound view through runOnUiThread. The view is checked again when the posted task runs,
 * because unbindView may clear it in between. setDoubleVPN must come before onUpdateServerList and
 * onFabAction. setInServer or onSelectedSingleServer must come before onFabAction and the
 * no-argument onUpdateDoubleFavorite, because those read the stored mode and inServer.
 */
package net.braretro.androidvpn.modules.favourite;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.utils.Utils;

public class FavouriteServersPresenter implements FavoriteServersContract.Presenter {

    private ServersRepository serversRepository;

    /**
     * Volatile because bindView and unbindView write it while background tasks read it.
     */
    private volatile FavoriteServersContract.View view;

    private final BackgroundQueue backgroundQueue;

    /**
     * Tracks whether the action layout was last shown, so repeated selections don't restart the
     * slide-in and a null selection hides only a layout that is shown.
     */
    private boolean actionsServerLayoutIsShown = false;

    /**
     * The current selection, read by onFabAction and the no-argument onUpdateDoubleFavorite;
     * onFabAction rewrites its city names in place.
     */
    private ServerModel inServer;

    private boolean isDoubleVPN;

    public FavouriteServersPresenter(ServersRepository serversRepository, BackgroundQueue backgroundQueue) {
        this.serversRepository = serversRepository;
        this.backgroundQueue = backgroundQueue;
    }


    @Override
    public void bindView(FavoriteServersContract.View view) {
        this.view = view;
    }

    @Override
    public void onUpdateServerList() {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Sorted in place below, so the list returned by the repository must be
                // modifiable.
                final List<ServerModel> servers = serversRepository.getFavoriteServers(isDoubleVPN);
                Collections.sort(servers, new Comparator<ServerModel>() {
                    public int compare(ServerModel server1, ServerModel server2) {
                        return server1.getCity().compareTo(server2.getCity());
                    }
                });

                // Collections.sort is stable, so sorting by country after sorting by city groups
                // rows by country with cities in order inside each group. For example, Paris FR,
                // Munich DE, Lyon FR becomes Lyon, Munich, Paris after the city sort, then Munich
                // DE, Lyon FR, Paris FR after the country sort.
                Collections.sort(servers, new Comparator<ServerModel>() {
                    public int compare(ServerModel server1, ServerModel server2) {
                        return server1.getCountry().compareTo(server2.getCountry());
                    }
                });

                if (servers.size() == 0) {
                    // The view is read once into boundView to post the task, then read again
                    // inside the task because unbindView may run before the post executes.
                    final FavoriteServersContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.showEmptyListText();
                            }
                        });
                    }
                } else {
                    final FavoriteServersContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.hideEmptyListText();
                                view.updateServers(servers, isDoubleVPN);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void unbindView() {
        this.view = null;
    }

    @Override
    public void setDoubleVPN (boolean isDoubleVPN){this.isDoubleVPN = isDoubleVPN;}

    @Override
    public void onUpdateSingleFavorite(final int id, final boolean isFavourite) {
        // Only the stored flag changes; nothing is reported back to the view.
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                serversRepository.updateFavouriteSingleServer(id, isFavourite);
            }
        });
    }

    @Override
    public void onUpdateDoubleFavorite(final ServerModel server) {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // The pair is keyed by the embedded exit server's id plus this server's id, and
                // the model's current isFavourite is passed as the new value.
                serversRepository.updateFavoriteDoubleServer(server.embeddedFavoriteServerModel.getId(), server.getId(), server.isFavourite());
            }
        });
    }


    @Override
    public void onUpdateDoubleFavorite() {
        // Toggles the pair for inServer. This requires setInServer or onSelectedSingleServer first
        // and a non-null embeddedFavoriteServerModel. The pair is taken now, so a later selection
        // does not change which pair is updated.
        final ServerModel selectedServer = inServer;
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                final ServerModel outServertModel = selectedServer.embeddedFavoriteServerModel;

                // Decided from the pair's stored doubleFavourite. The string returned by the
                // repository is passed on to the view.
                if (containsFavorite(outServertModel.getId(), selectedServer.getDoubleFavourite())) {
                    // The pair is already a favourite, so it is cleared and the star is shown as
                    // inactive.
                    final String doubleFavorite = serversRepository.updateFavoriteDoubleServer(outServertModel.getId(), selectedServer.getId(), false);
                    final FavoriteServersContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.showInActiveStarImage();
                                view.updateFavoriteServer(selectedServer, doubleFavorite);
                            }
                        });
                    }
                } else {
                    // The pair is not yet a favourite, so it is set and the star is shown as
                    // active.
                    final String doubleFavorite = serversRepository.updateFavoriteDoubleServer(outServertModel.getId(), selectedServer.getId(), true);
                    final FavoriteServersContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.showActiveStarImage();
                                view.updateFavoriteServer(selectedServer, doubleFavorite);
                            }
                        });
                    }
                }
            }
        });
    }


    // doubleFavorite is a ";"-terminated list of server ids
    private boolean containsFavorite(int serverID, String doubleFavorite) {
        // The return value of Utils.countMatches is taken as the number of entries. With id 5: the
        // single entry "15;" matches only an exact "5;", so the 5 inside 15 is not taken. "12;5;"
        // matches through ";5;" and "5;12;" through the startsWith check, while "15;7;" matches
        // neither.
        int entryCount = Utils.countMatches(";", doubleFavorite);

        if (entryCount == 0) { return false; }
        if (entryCount == 1) return doubleFavorite.equals(serverID + ";");

        return (doubleFavorite.contains(";" + serverID + ";") || doubleFavorite.startsWith(serverID + ";"));
    }

    @Override
    public void setInServer(ServerModel inServer) {
        this.inServer = inServer;
    }

    @Override
    public void onFabAction() {
        if (isDoubleVPN) {
            // Strips a space followed by a bracketed part from both city names, so "Paris (FR)"
            // becomes "Paris". The pattern is greedy, so everything from the first " (" to the
            // last ")" is removed. The model itself changes, so the stripped names travel in the
            // result.
            String cityNameRu = inServer.getCityNameRu().replaceAll(" \\(.*\\)", "");
            inServer.setCityNameRu(cityNameRu);

            String cityNameEn = inServer.getCityNameEn().replaceAll(" \\(.*\\)", "");
            inServer.setCityNameEn(cityNameEn);

            // With a VPN running the user is asked first, and the dialog finishes with auto start;
            // otherwise the screen finishes at once with auto start set to false.
            if (VPNManager.isVPNActive()) {
                if (view != null) {
                    view.showDoubleVPNActiveDialog(inServer, inServer.embeddedFavoriteServerModel);
                }
            } else {
                if (view != null) {
                    // The exit server is the favourite embedded in inServer, so a pair needs that
                    // field to be set.
                    view.finish(inServer, inServer.embeddedFavoriteServerModel, false);
                }
            }
        } else {
            if (VPNManager.isVPNActive()) {
                if (view != null) {
                    view.showSingleVPNActiveDialog(inServer);
                }
            } else {
                if (view != null) {
                    view.finish(inServer, false);
                }
            }
        }
    }

    @Override
    public void onSelectedSingleServer(ServerModel inServer) {
        // A non-null server becomes the selection. A null selection only hides a shown action
        // layout and keeps the previously stored inServer.
        if (inServer != null) {
            this.inServer = inServer;
            if (view != null) {
                view.showLocationServer(inServer.getCity());
            }

            // The star state is updated only for servers that carry a pair; for others the star
            // image stays as it was.
            if (inServer.embeddedFavoriteServerModel != null) {
                if (containsFavorite(inServer.embeddedFavoriteServerModel.getId(), inServer.getDoubleFavourite())) {
                    view.showActiveStarImage();
                } else {
                    view.showInActiveStarImage();
                }
            }

            if (actionsServerLayoutIsShown == false) {
                actionsServerLayoutIsShown = true;
                if (view != null) {
                    view.showActionServerLayout();
                }
            }
        } else {
            if (actionsServerLayoutIsShown) {
                actionsServerLayoutIsShown = false;
                if (view != null) {
                    view.hideActionServerLayout();
                }
            }
        }
    }
}
