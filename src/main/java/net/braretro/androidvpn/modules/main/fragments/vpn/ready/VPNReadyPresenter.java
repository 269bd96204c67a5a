/*
 * Starts and stops the VPN connection for the ready screen and offers alternative IPs for the
 * current city. The screen first passes in the subscription, the current server, the entry server
 * and the double-VPN flag through the setters, and onStartVPN reads them later on the background
 * queue. That background task looks up the user's location, downloads an OpenVPN profile from
 * RemoteAPI (double, onion or single) and hands it to VPNManager. The volatile started flag lets
 * onStopVPN, called while the download is still running, stop the profile from being applied.
 * Results for the UI go through the bound view's runOnUiThread, and each such runnable checks the
 * view again because unbindView can clear it at any time.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.ready;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.BackgroundQueue;

public class VPNReadyPresenter implements VPNReadyContracts.Presenter {
    /**
     * Volatile because the background tasks read it while bindView and unbindView write it from
     * the fragment. Each task copies it once into boundView, so its null check and its use see the
     * same reference.
     */
    private volatile VPNReadyContracts.View view;
    private final VPNManager vpnManager;
    private final BackgroundQueue backgroundQueue;
    private final RemoteAPI remoteAPI;
    private final ServersRepository serversRepository;
    private final UserRepository userRepository;
    private SubscriptionModel currentSubscription = null;
    private ServerModel currentServer = null;
    /**
     * Entry server, read only when isDoubleVPN is true. currentServer is then the exit server
     * whose city labels the profile.
     */
    private ServerModel inServer = null;
    private boolean isDoubleVPN;
    /**
     * Kept across calls to onStartVPN. It stays false until a location response with at least
     * three lines arrives.
     */
    private boolean isChina = false;
    /**
     * Written on the caller's thread by onStartVPN, onStopVPN and setStarted, and read by the
     * background task just before it applies a profile.
     */
    private volatile boolean started;

    public VPNReadyPresenter(VPNManager vpnManager, BackgroundQueue backgroundQueue, RemoteAPI remoteAPI,
                             final ServersRepository serversRepository, UserRepository userRepository) {
        this.vpnManager = vpnManager;
        this.backgroundQueue = backgroundQueue;
        this.remoteAPI = remoteAPI;
        this.serversRepository = serversRepository;
        this.userRepository = userRepository;
    }

    @Override
    public void onStartVPN() {
        // Without a subscription nothing is requested. The switch is moved back to off and the
        // user is asked to pick a subscription.
        if (currentSubscription == null) {
            if (view != null) {
                view.moveSwitcherToLeft();
                view.showSelectionSubscriptionDialog();
            }
            return;
        }
        // Set before the task is queued, so an onStopVPN that arrives while the request is still
        // running resets it and the check below skips starting.
        started = true;
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // The location lookup must come first because its result, isChina, is sent with
                // every profile request below. When data is null or has fewer than three lines,
                // isChina keeps its previous value.
                byte[] data = remoteAPI.getLocation();
                if (data != null) {
                    try {
                        String[] lines = new String(data, "UTF-8").split("\\r?\\n");
                        if (lines.length > 2) {
                            String location = lines[2];
                            isChina = location.equals("China") || location.equals("Hong Kong");
                        }
                    } catch (UnsupportedEncodingException e) {//ignore
                    }
                }
                // Double VPN asks for one profile that chains inServer to currentServer.
                if (isDoubleVPN) {
                    int userId = userRepository.getId();
                    String token = userRepository.getToken();
                    boolean isTCP = userRepository.isTCP();
                    int inServerId = inServer.getId();
                    int currentServerId = currentServer.getId();
                    byte[] dataDouble = remoteAPI.getDoubleOVPN(currentSubscription.id, inServerId, currentServerId, userId, token, isTCP, isChina);
                    final VPNReadyContracts.View boundView = view;
                    // The profile is used only while the view is bound and attached and the user
                    // has not stopped. Otherwise the result, even a failed one, is dropped without
                    // any message.
                    if (boundView != null && !boundView.isDetached() && started) {
                        if (dataDouble == null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is read again rather than boundView, because
                                    // unbindView may have run between posting and running this
                                    // runnable.
                                    if (view == null) { return; }
                                    view.showErrorDialog();
                                    view.disconnected();
                                }
                            });
                        } else {
                            // Runs on the background thread in this order: store the profile bytes
                            // with the city label, update the current profile, then start OpenVPN.
                            vpnManager.setProfile(dataDouble, currentServer.getCity());
                            vpnManager.updateCurrentProfile();
                            vpnManager.startOpenVPN();
                        }
                    }
                } else {
                    int currentServerId = currentServer.getId();
                    int userId = userRepository.getId();
                    String token = userRepository.getToken();
                    boolean isTCP = userRepository.isTCP();
                    byte[] dataOVPN;
                    // The choice is made on the typeName string, not on the numeric type. An onion
                    // subscription gets the onion profile and every other single-hop subscription
                    // gets the plain profile.
                    if (currentSubscription.typeName.equals(SubscriptionModel.ONION_VPN)) {
                        dataOVPN = remoteAPI.getOnionOVPN(currentSubscription.id, currentServerId, userId, token, isTCP, isChina);
                    } else {
                        dataOVPN = remoteAPI.getSingleOVPN(currentSubscription.id, currentServerId, userId, token, isTCP, isChina);
                    }
                    final VPNReadyContracts.View boundView = view;
                    if (boundView != null && !boundView.isDetached() && started) {
                        if (dataOVPN == null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) { return; }
                                    view.showErrorDialog();
                                    view.disconnected();
                                }
                            });
                        } else {
                            vpnManager.setProfile(dataOVPN, currentServer.getCity());
                            vpnManager.updateCurrentProfile();
                            vpnManager.startOpenVPN();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStopVPN() {
        // Cleared before stopping, so a background task that finishes its download afterwards does
        // not start the VPN again.
        started = false;
        vpnManager.stopOpenVPN();
    }

    @Override
    public boolean hasMultiPaidServers(String location) {
        // Matches on city only, and returns as soon as a second match is found. With cities [A, B,
        // A] and location A, num reaches 1 at index 0 and 2 at index 2, so the result is true. An
        // empty list or a single match gives false.
        List<ServerModel> servers = serversRepository.getPaidServers();
        int len = servers.size();
        int num = 0;
        for (int i = 0; i < len; i++) {
            if (servers.get(i).getCity().equals(location)) {
                num++;
            }
            if (num > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEditIPServer() {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // With no subscription set, the task ends and no dialog is shown. The free-type
                // subscription lists the free servers and every other type lists the paid ones.
                if (currentSubscription != null) {
                    List<ServerModel> servers;
                    if (currentSubscription.type == SubscriptionModel.FREE_TYPE) {
                        servers = serversRepository.getFreeServers();
                    } else {
                        servers = serversRepository.getPaidServers();
                    }
                    final List<String> items = new ArrayList<>();
                    final List<ServerModel> localServers = new ArrayList<>();
                    int selected = -1;
                    // Keeps only servers in the same country and city as currentServer. items and
                    // localServers are filled together, so dialog row i is localServers.get(i).
                    for (int i = 0; i < servers.size(); i++) {
                        ServerModel server = servers.get(i);
                        if (currentServer.getCountry().equals(server.getCountry()) && currentServer.getCity().equals(server.getCity())) {
                            items.add(server.getIp());
                            localServers.add(server);
                            // The key is "country-city", the same format that saveNewIPServer
                            // writes. selected stays -1 when nothing is stored or nothing matches.
                            // If several servers share the stored IP, the last one wins; for
                            // example, a match at the third kept server gives 2.
                            String lastIPServer = userRepository.getLastSelectedIPServer(server.getCountry() + "-" + server.getCity());
                            if (lastIPServer != null && lastIPServer.equals(server.getIp())) {
                                selected = localServers.size() - 1;
                            }
                        }
                    }
                    final VPNReadyContracts.View boundView = view;
                    if (boundView != null) {
                        // A final copy of selected is needed so the anonymous runnable can capture
                        // it.
                        final int selectedIPPosition = selected;
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.showSelectionIPsDialog(items, localServers, selectedIPPosition);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void setCurrentSubscription(SubscriptionModel subscription) {
        currentSubscription = subscription;
    }

    @Override
    public boolean isStared() {
        return started;
    }

    @Override
    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public void onSelectedIP(List<ServerModel> servers, final int position) {
        if (view != null) {
            // While a VPN is active, the view first shows the will-disconnect dialog. Otherwise it
            // applies the chosen server directly.
            if (VPNManager.isVPNActive()) {
                view.showVPNWillDisconnectDialog(servers, position);
            } else {
                view.showNewIPServer(servers, position);
            }
        }
    }

    @Override
    public void saveNewIPServer(ServerModel server) {
        // Stored under the same "country-city" key that onEditIPServer reads to preselect the row.
        String location = server.getCountry() + "-" + server.getCity();
        String ip = server.getIp();
        userRepository.setNewIPServer(location, ip);
    }

    @Override
    public void setCurrentServer(ServerModel server) {
        currentServer = server;
    }

    @Override
    public void setInServer(ServerModel server) {
        inServer = server;
    }

    @Override
    public void setDoubleVPN(boolean status) {
        // Chooses which branch the next onStartVPN takes.
        isDoubleVPN = status;
    }

    @Override
    public void bindView(VPNReadyContracts.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        view = null;
    }

}
