/*
 * Loads the free or paid server list off the main thread, tracks the chosen entry and exit
 * servers, and decides which screen or dialog the bound view shows when the user finishes.
 * Repository reads run on the background queue, and their results go back through the view's
 * runOnUiThread. The volatile view is checked again on the UI thread, so a result that arrives
 * after unbindView is dropped. The flags set by setFreeServers and setDoubleVPN are read only when
 * updateServerList's task runs or when onFinishAction is called.
 */
package net.braretro.androidvpn.modules.countries;

import java.util.List;

import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.utils.Utils;

public class CountriesPresenter implements CountriesContracts.Presenter {


    // MARK: - Members
    private final ServersRepository serversRepository;
    private final BackgroundQueue backgroundQueue;
    private volatile CountriesContracts.View view;
    /**
     * Records whether the action layout is on screen, so that show and hide are sent to the view
     * only when the state changes.
     */
    private boolean mActionsServerLayoutIsShown = false;
    private boolean isDoubleVPN;
    private boolean isFreeServer;
    /**
     * Entry server. singleServerSelected also makes it the exit server, and onSelectedOutServer
     * replaces it with a fresh copy from the repository.
     */
    private ServerModel inServer;
    private ServerModel outServer;


    // MARK: - init
    public CountriesPresenter(ServersRepository serversRepository, BackgroundQueue backgroundQueue) {
        this.serversRepository = serversRepository;
        this.backgroundQueue = backgroundQueue;
    }


    // MARK: - Methods
    @Override
    public void updateServerList() {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the queued task runs, not when updateServerList is called.
                // It defaults to false, so the paid list is loaded unless setFreeServers(true)
                // came first.
                if (isFreeServer) {
                    final List<ServerModel> servers = serversRepository.getFreeServers();
                    // When no view is bound, the loaded list is dropped, also if it was posted already.
                    final CountriesContracts.View boundView = view;
                    // Copying the view into a local gives the null check and runOnUiThread the
                    // same instance, even if unbindView runs between them.
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the view may have been unbound after the
                                // task was posted.
                                if (view == null) { return; }
                                view.updateServerList(servers);
                            }
                        });
                    }
                } else {
                    final List<ServerModel> servers = serversRepository.getPaidServers();
                    final CountriesContracts.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.updateServerList(servers);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onSelectionOutServer() {
        // The exit-server screen needs an entry server id, so without an entry server the user is
        // asked to pick one first.
        if (inServer == null) {
            if (view != null) {
                view.showSelectInServerDialog();
            }
        } else {
            if (view != null) {
                int inServerId = inServer.getId();
                view.openSelectDoubleScreen(inServerId);
            }
        }
    }

    @Override
    public void onFinishAction() {
        // Four outcomes: mode (double or single) crossed with whether a VPN is active. An active
        // VPN gets the connected dialog instead of finishing the screen, and finishing always
        // passes false.
        if (isDoubleVPN) {
            if (VPNManager.isVPNActive()) {
                if (view != null) {
                    view.showVPNConnectedDialog(inServer, outServer);
                }
            } else {
                if (view != null) {
                    view.finishScreenDoubleVPN(inServer, outServer, false);
                }
            }
        } else {
            if (VPNManager.isVPNActive()) {
                if (view != null) {
                    view.showVPNConnectedDialog(inServer);
                }
            } else {
                if (view != null) {
                    view.finishScreenSingleVPN(inServer, false);
                }
            }
        }
    }

    @Override
    public void onUpdateFavoriteSingleServer(final int serverId, final boolean favorite) {
        // Only the repository is written, on the background queue. The view is not told about the
        // change.
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                serversRepository.updateFavouriteSingleServer(serverId, favorite);
            }
        });
    }

    @Override
    public void onSelectedInServer(ServerModel server) {
        // Only stores the choice. Nothing is shown until the exit server is picked or the action
        // finishes.
        inServer = server;
    }

    @Override
    public void onSelectedOutServer(final ServerModel server) {
        this.outServer = server;
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Reloads the entry server so that its double-favourite string reflects earlier
                // writes. This needs inServer to be non-null, so onSelectedInServer or
                // singleServerSelected must run first.
                inServer = serversRepository.getServer(inServer.getId());
                final boolean isActiveButton =
                        containsFavorite(server.getId(), inServer.getDoubleFavourite());
                final CountriesContracts.View boundView = view;
                if (boundView != null) {
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) { return; }
                            if (isActiveButton) {
                                view.showActiveFavoriteButton();
                            } else {
                                view.showInActiveFavoriteButton();
                            }
                            // Uses the reloaded entry server's city together with the exit
                            // server's city.
                            view.updateLocationDoubleServer(inServer.getCity(), server.getCity());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void singleServerSelected(ServerModel server) {
        // A null server means the selection was cleared.
        if (server != null) {
            this.inServer = server;
            this.outServer = server;
            if (view != null) {
                view.updateLocationSingleServer(server.getCity());
                // Only the first selection shows the action layout and hides the favourite button.
                // Later selections update just the city.
                if (mActionsServerLayoutIsShown == false) {
                    mActionsServerLayoutIsShown = true;
                    view.hideFavoriteButton();
                    view.showActionServerLayout();
                }
            }
        } else {
            // The flag is cleared even when no view is bound, so a later selection shows the
            // layout again.
            if (mActionsServerLayoutIsShown == true) {
                mActionsServerLayoutIsShown = false;
                if (view != null) {
                    view.hideActionServerLayout();
                }
            }
        }
    }

    @Override
    public void onUpdateFavoriteDoubleServer() {
        // Toggles the pair. If the exit id is already in the entry server's favourite string, it
        // is removed; otherwise it is added. The button changes before the repository write, which
        // runs on the calling thread. inServer's string is not updated here, so a second toggle
        // sees the old value.
        if (containsFavorite(outServer.getId(), inServer.getDoubleFavourite())) {
            if (view != null) {
                view.showInActiveFavoriteButton();
            }
            serversRepository.updateFavoriteDoubleServer(outServer.getId(), inServer.getId(), false);
        } else {
            if (view != null) {
                view.showActiveFavoriteButton();
            }
            serversRepository.updateFavoriteDoubleServer(outServer.getId(), inServer.getId(), true);
        }
    }

    /**
     * The string holds ids, each followed by ';'. For "3;12;7;" and id 12, ";12;" is found, so the
     * result is true. Id 3 matches through startsWith "3;". Id 2 gives false, because the ';'
     * required before it keeps "12;" from matching. With one separator the whole string must equal
     * "id;".
     */
    private boolean containsFavorite(int serverId, String doubleVPNFavourite) {
        int count = Utils.countMatches(";", doubleVPNFavourite);
        if (count == 0) {
            return false;
        } else if (count == 1) {
            return doubleVPNFavourite.equals(serverId + ";");
        } else {
            if (doubleVPNFavourite.contains(";" + serverId + ";") ||
                    doubleVPNFavourite.startsWith(serverId + ";")){
                return true;
            }
        }
        return false;
    }


    // MARK: - Binding
    @Override
    public void bindView(CountriesContracts.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        // After this call, results already queued check for null on the UI thread and are
        // discarded.
        this.view = null;
    }


    // MARK: - Mutation
    @Override
    public void setDoubleVPN(boolean doubleVPN) {
        isDoubleVPN = doubleVPN;
    }

    @Override
    public void setFreeServers(boolean freeServer) {
        isFreeServer = freeServer;
    }
}
