/*
 * Drives the main VPN screen: it restores the saved subscription, server and tab from the user
 * repository, reacts to subscription and server choices, and tells the bound view which fragments,
 * dialogs and alerts to show. Slow work (repository reads, server download, account clearing) runs
 * as Runnables on the background queue, and every view update is posted back with runOnUiThread.
 * The view can be unbound at any moment, so each background task reads the volatile view once and
 * each UI runnable checks it for null again before use. The fields currentSubscription,
 * currentServer and isAllowedVPN hold state shared by all handlers; onRestoreLastState fills them
 * first, and later actions such as auto-select or opening the countries screen depend on them.
 */
package net.braretro.androidvpn.modules.main;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.Browser;
import net.braretro.androidvpn.services.ServersInteractorWrapper;
import net.braretro.androidvpn.services.SignInInteractorWrapper;

public class MainPresenter implements MainContract.Presenter {
    private final UserRepository userRepository;
    private final SubscriptionsRepository subscriptionsRepository;
    private final ServersRepository serversRepository;
    private final BackgroundQueue backgroundQueue;
    private final Browser browser;
    private final VPNManager vpnManager;
    private final ServersInteractorWrapper serversInteractorWrapper;
    /**
     * Set by bindView and cleared by unbindView from the UI side, while background tasks read it;
     * volatile makes an unbind visible to those tasks, which copy it into a local boundView before
     * posting work.
     */
    private volatile MainContract.View view;

    /**
     * One-shot flag: onOpenMainUrl sets it, and isUserWentToMainPage returns it and clears it.
     */
    private boolean isUserGoToMainPage = false;
    /**
     * Carries the auto-start request from onRestoreLastState through downloadServers, so the flag
     * is not lost when the restore has to wait for the server list.
     */
    private boolean isAutoStart;
    /**
     * Cached copy of the stored VPN permission: loaded in onRestoreLastState, set true by
     * onVPNPrepared, and checked before server selection or any list screen opens.
     */
    private boolean isAllowedVPN;
    /**
     * Server used in single-hop mode; double-hop choices are held only in locals and in the user
     * repository.
     */
    private ServerModel currentServer;
    /**
     * Subscription in effect, or null when none could be resolved; the expiry checks and the
     * server pool choice read it.
     */
    private SubscriptionModel currentSubscription;
    /**
     * Passed to the server download and also called directly when a download gives no servers;
     * only connectionError does anything, showing a toast on the UI thread.
     */
    private SignInInteractorWrapper.Callback callback = new SignInInteractorWrapper.Callback() {
        @Override
        public void successed(int userId, String token, String username, String password, String email) {

        }

        @Override
        public void failed() {

        }

        @Override
        public void occurredError() {

        }

        @Override
        public void connectionError() {
            // Read the volatile field once so the null check and the post use the same view.
            final MainContract.View boundView = view;
            if (boundView != null){
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been unbound between posting and running, so check it
                        // again on the UI thread.
                        if (view == null) { return; }
                        view.showConnectionErrorToast();
                    }
                });
            }
        }
    };

    /**
     * Only stores the collaborators; no view is bound until bindView is called.
     */
    public MainPresenter(UserRepository userRepository, SubscriptionsRepository subscriptionsRepository,
                         ServersRepository serversRepository, BackgroundQueue backgroundQueue,
                         Browser browser, VPNManager vpnManager, ServersInteractorWrapper serversInteractorWrapper) {
        this.userRepository = userRepository;
        this.subscriptionsRepository = subscriptionsRepository;
        this.serversRepository = serversRepository;
        this.backgroundQueue = backgroundQueue;
        this.browser = browser;
        this.vpnManager = vpnManager;
        this.serversInteractorWrapper = serversInteractorWrapper;
    }

    @Override
    public void bindView(MainContract.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        this.view = null;
    }

    /**
     * Runs on the background queue thread, because its only caller is the onRestoreLastState task.
     * A reported success with a non-empty list restarts the restore, which queues a new task that
     * now finds servers. A failed download, or a success that still leaves the list empty, ends in
     * the connection-error toast, so the two methods cannot loop on an empty list.
     */
    private void downloadServers() {
        if (serversInteractorWrapper.downloadServers(userRepository.getId(), userRepository.getToken(), callback)
                && !serversRepository.getServers().isEmpty()) {
            // Passes the field stored before the download, not a fresh value.
            onRestoreLastState(isAutoStart);
        } else {
            callback.connectionError();
        }
    }

    /**
     * The whole restore runs on the background queue; the parameter is used directly in the
     * branches below, and the field copy is kept only for the download path.
     */
    @Override
    public void onRestoreLastState(boolean isAutoStart) {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // An empty list means servers have not been loaded yet, for example after
                // onExitAccount cleared the repository.
                if (serversRepository.getServers().isEmpty()) {
                    MainPresenter.this.isAutoStart = isAutoStart;
                    downloadServers();
                } else {
                    // Persisted user state is read once here, and the rest of the task works from
                    // these locals.
                    isAllowedVPN = userRepository.isAllowedVPN();
                    final int subscriptionId = userRepository.getSubscriptionId();
                    final int serverId = userRepository.getServerId();
                    final int tabPosition = userRepository.getTabPosition();
                    final boolean isDoubleVPN = userRepository.isDoubleVPN();
                    final int inServerId = userRepository.getInServerId();
                    final int outServerId = userRepository.getOutServerId();

                    final List<SubscriptionModel> subscriptions = subscriptionsRepository.getSubscriptions();
                    final int size = subscriptions.size();
                    // The saved id may match no subscription; if the account has exactly one, that
                    // one is used. Example: saved id 7, list holds only id 3, so id 3 becomes
                    // current. With two or more subscriptions it stays null and the user must
                    // choose.
                    currentSubscription = subscriptionsRepository.getSubscription(subscriptionId);
                    if (currentSubscription == null && size == 1) {
                        currentSubscription = subscriptions.get(0);
                    }
                    // A null subscription counts as not free, so random servers below are
                    // requested with false.
                    final boolean isFree = currentSubscription != null && currentSubscription.type == SubscriptionModel.FREE_TYPE;
                    // With permission granted, the ready fragments can be set up; without it, only
                    // subscription fragments plus the prepare fragment are shown.
                    if (isAllowedVPN) {
                        final MainContract.View boundView = view;
                        if (boundView != null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) { return; }
                                    view.setActiveTab(tabPosition);
                                }
                            });
                        }

                        ServerModel inServer = null;
                        ServerModel outServer = null;
                        // In double mode each saved id is looked up on its own, and any that is no
                        // longer in the repository is replaced by a random server. currentServer
                        // is left unchanged in this mode.
                        if (isDoubleVPN) {
                            inServer = serversRepository.getServer(inServerId);
                            if (inServer == null) {
                                inServer = serversRepository.getRandomServer(isFree);
                            }
                            outServer = serversRepository.getServer(outServerId);
                            if (outServer == null) {
                                outServer = serversRepository.getRandomServer(isFree);
                            }
                        } else {
                            currentServer = serversRepository.getServer(serverId);
                            if (currentServer == null) {
                                currentServer = serversRepository.getRandomServer(isFree);
                            }
                        }

                        // A resolved subscription goes straight to the fragment setup, which also
                        // decides active versus expired.
                        if (currentSubscription != null) {
                            if (isDoubleVPN) {
                                onSetupSubscriptionAndDoubleVPNFragments(currentSubscription, subscriptions, inServer, outServer, isAutoStart);
                            } else {
                                onSetupSubscriptionAndSingleVPNFragments(currentSubscription, subscriptions, currentServer, isAutoStart);
                            }
                        } else if (size == 0) {
                            if (boundView != null) {
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) { return; }
                                        view.showNoSubscriptionsFragments();
                                    }
                                });
                            }
                        } else if (size == 1) {
                            if (isDoubleVPN) {
                                onSetupSubscriptionAndDoubleVPNFragments(currentSubscription, subscriptions, inServer, outServer, isAutoStart);
                            } else {
                                onSetupSubscriptionAndSingleVPNFragments(currentSubscription, subscriptions, currentServer, isAutoStart);
                            }
                        } else {
                            // Several subscriptions and none chosen: the list fragment is shown
                            // with a ready fragment that gets a null subscription.
                            if (boundView != null) {
                                final ServerModel finalInServer = inServer;
                                final ServerModel finalOutServer = outServer;
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) { return; }
                                        view.setupSeveralSubscriptionsFragment(subscriptions);
                                        if (isDoubleVPN) {
                                            view.setupDoubleVPNReadyFragment(finalInServer, finalOutServer, null, isAutoStart);
                                        } else {
                                            view.setupSingleVPNReadyFragment(getUserServer(currentServer), null, isAutoStart);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Without permission, a known subscription goes through
                        // onSubscriptionChange, which also stores a new random server id and
                        // resets the saved tab to 0.
                        if (currentSubscription != null) {
                            onSubscriptionChange(currentSubscription, subscriptions);
                        } else if (size == 0) {
                            final MainContract.View boundView = view;
                            if (boundView != null) {
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) { return; }
                                        view.showNoSubscriptionsFragments();
                                    }
                                });
                                // With no subscriptions and a bound view, the task ends here, so
                                // the prepare fragment below is not posted.
                                return;
                            }
                        } else {
                            final MainContract.View boundView = view;
                            if (boundView != null) {
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) { return; }
                                        view.setupSeveralSubscriptionsFragment(subscriptions);
                                    }
                                });
                            }
                        }

                        // Posted after any runnable queued above, so the prepare fragment is set
                        // up after the subscription fragment.
                        final MainContract.View boundView = view;
                        if (boundView != null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) { return; }
                                    view.setupVPNPrepareFragment();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onSelectionSubscription() {
        // Runs on the background queue so the repository read stays off the UI thread.
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                final List<SubscriptionModel> subscriptions = subscriptionsRepository.getSubscriptions();
                final List<String> titleSubscriptions = new ArrayList<>();
                // Stays -1 when there is no current subscription or it is no longer in the list.
                // Example: current id 5 in list [id 2, id 5], so index is 1.
                int index = -1;
                for (int i = 0; i < subscriptions.size(); i++) {
                    SubscriptionModel subscription = subscriptions.get(i);
                    // Titles are built in the same order as the list, so an index selects the same
                    // entry in both.
                    titleSubscriptions.add(subscription.typeName);
                    if (currentSubscription != null && currentSubscription.id == subscription.id) {
                        index = i;
                    }
                }

                final MainContract.View boundView = view;
                if (boundView != null) {
                    final int selectedIndex = index;
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) { return; }
                            // An empty list shows a separate dialog instead of an empty chooser.
                            if (subscriptions.size() == 0) {
                                view.showNOSubscriptionsDialog();
                            } else {
                                view.showSelectionSubscriptionDialog(selectedIndex, subscriptions, titleSubscriptions);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Public entry point: fetches the list on the background queue and passes it to the private
     * overload.
     */
    @Override
    public void onSubscriptionChange(final SubscriptionModel subscription) {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                onSubscriptionChange(subscription, subscriptionsRepository.getSubscriptions());
            }
        });
    }

    /**
     * Stores the subscription id and then, only for a subscription that has not expired, a new
     * random server, overwriting any earlier choice. It expects getRandomServer to return a
     * server, since its id is read without a check. An expired subscription stores only its id.
     */
    private void onSubscriptionChange(final SubscriptionModel subscription, final List<SubscriptionModel> subscriptions) {
        currentSubscription = subscription;
        userRepository.setSubscriptionId(subscription.id);
        // timeEnd is compared in whole seconds: 12,345 ms becomes 12 s, so with timeEnd 13 the
        // subscription is active and with timeEnd 12 it is expired.
        final long time = System.currentTimeMillis() / 1000;
        if (time < subscription.timeEnd) {
            final boolean isFree = subscription.type == SubscriptionModel.FREE_TYPE;
            ServerModel server = serversRepository.getRandomServer(isFree);
            userRepository.setServerId(server.getId());

            boolean isDoubleVPN = false;
            ServerModel inServer = null;
            ServerModel outServer = null;
            // Double mode needs both an in server and an out server picked for that in server; if
            // either is missing, the single server chosen above is kept and double mode stays off.
            if (subscription.type == SubscriptionModel.DOUBLE_TYPE) {
                inServer = serversRepository.getRandomInServer();
                if (inServer != null) {
                    outServer = serversRepository.getRandomOutServer(inServer.getId());
                    if (outServer != null) {
                        // Clearing the single server makes only the in/out pair reach the view in
                        // double mode.
                        server = null;
                        isDoubleVPN = true;
                        userRepository.setInServerId(inServer.getId());
                        userRepository.setOutServerId(outServer.getId());
                    }
                }
            }

            // Both flags are stored on every path through this branch, so the saved mode always
            // matches what the view is told.
            userRepository.setDoubleVPN(isDoubleVPN);
            userRepository.setTabPosition(0);

            final MainContract.View boundView = view;
            if (boundView != null) {
                final boolean finalIsDoubleVPN = isDoubleVPN;
                final ServerModel finalInServer = inServer;
                final ServerModel finalOutServer = outServer;
                final ServerModel finalServer = server;
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) { return; }
                        view.setupActiveSubscription(subscription, subscriptions);
                        // isAllowedVPN is read when the UI runnable runs, not when it was posted.
                        if (isAllowedVPN) {
                            view.setActiveTab(0);
                            if (finalIsDoubleVPN) {
                                view.setupDoubleVPNReadyFragment(finalInServer, finalOutServer, subscription, false);
                            } else {
                                view.setupSingleVPNReadyFragment(getUserServer(finalServer), subscription, false);
                            }
                        } else {
                            view.setupVPNPrepareFragment();
                        }
                    }
                });
            }
        } else {
            final MainContract.View boundView = view;
            if (boundView != null) {
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) { return; }
                        view.setupExpiredSubscriptionFragment(subscription, subscriptions);
                        if (isAllowedVPN) {
                            view.setActiveTab(0);
                            view.setupVPNUnavailableFragment(subscription, subscriptions);
                        } else {
                            view.setupVPNPrepareFragment();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the active subscription with a single-hop ready fragment, or, once the current second
     * is no longer before timeEnd, the expired and unavailable fragments.
     */
    private void onSetupSubscriptionAndSingleVPNFragments(final SubscriptionModel subscription, final List<SubscriptionModel> subscriptions,
                                                          final ServerModel server, final boolean isAutoStart) {
        final long time = System.currentTimeMillis() / 1000;
        if (time < subscription.timeEnd) {
            final MainContract.View boundView = view;
            if (boundView != null) {
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) { return; }
                        view.setupActiveSubscription(subscription, subscriptions);
                        view.setupSingleVPNReadyFragment(getUserServer(server), subscription, isAutoStart);
                    }
                });
            }
        } else {
            final MainContract.View boundView = view;
            if (boundView != null) {
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) { return; }
                        view.setupExpiredSubscriptionFragment(subscription, subscriptions);
                        view.setupVPNUnavailableFragment(subscription, subscriptions);
                    }
                });
            }
        }
    }

    /**
     * Same decision as the single-hop setup, but passes the in/out pair to the double-hop ready
     * fragment.
     */
    private void onSetupSubscriptionAndDoubleVPNFragments(final SubscriptionModel subscription, final List<SubscriptionModel> subscriptions,
                                                          final ServerModel inServer, final ServerModel outServer, final boolean isAutoStart) {
        final long time = System.currentTimeMillis() / 1000;
        if (time < subscription.timeEnd) {
            final MainContract.View boundView = view;
            if (boundView != null) {
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) { return; }
                        view.setupActiveSubscription(subscription, subscriptions);
                        view.setupDoubleVPNReadyFragment(inServer, outServer, subscription, isAutoStart);
                    }
                });
            }
        } else {
            final MainContract.View boundView = view;
            if (boundView != null) {
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) { return; }
                        view.setupExpiredSubscriptionFragment(subscription, subscriptions);
                        view.setupVPNUnavailableFragment(subscription, subscriptions);
                    }
                });
            }
        }
    }

    /**
     * Marks the VPN permission as granted both in memory and in storage, resets the tab to 0 and
     * picks a fresh random single server, so the double-hop fragment is not set up here even for a
     * double subscription.
     */
    @Override
    public void onVPNPrepared() {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                isAllowedVPN = true;
                final boolean isFree = currentSubscription != null && currentSubscription.type == SubscriptionModel.FREE_TYPE;
                currentServer = serversRepository.getRandomServer(isFree);
                final List<SubscriptionModel> subscriptions = subscriptionsRepository.getSubscriptions();
                userRepository.setVPNAllowed();
                userRepository.setTabPosition(0);
                userRepository.setServerId(currentServer.getId());
                final MainContract.View boundView = view;
                if (boundView != null) {
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) { return; }
                            view.setActiveTab(0);
                            // Here a subscription counts as expired only when the current second
                            // is past timeEnd; at exactly timeEnd the ready fragment is still
                            // shown.
                            if (currentSubscription != null && (System.currentTimeMillis() / 1000) > currentSubscription.timeEnd) {
                                view.setupVPNUnavailableFragment(currentSubscription, subscriptions);
                            } else {
                                view.setupSingleVPNReadyFragment(currentServer, currentSubscription, false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not the background queue. The guards run in order (permission,
     * then subscription, then expiry), and each shows its alert and returns, so later checks may
     * rely on a non-null currentSubscription.
     */
    @Override
    public void onAutoSelectServer() {
        if (!isAllowedVPN) {
            if (view != null) {
                view.showAlertSetupVPNProfile();
            }
            return;
        }
        if (currentSubscription == null) {
            if (view != null) {
                view.showSubscriptionSelectionAlert();
            }
            return;
        }
        // Past timeEnd means expired; with timeEnd 100, second 100 still passes and second 101
        // shows the expired dialog.
        boolean isTimeFinish = (System.currentTimeMillis() / 1000) > currentSubscription.timeEnd;
        if (isTimeFinish) {
            if (view != null) {
                view.showSubscriptionExpiredDialog();
            }
            return;
        }

        boolean isDoubleVPN = false;
        ServerModel inServer = null;
        ServerModel outServer = null;
        // As in onSubscriptionChange, a missing in or out server falls back to single mode.
        if (currentSubscription.type == SubscriptionModel.DOUBLE_TYPE) {
            inServer = serversRepository.getRandomInServer();
            if (inServer != null) {
                outServer = serversRepository.getRandomOutServer(inServer.getId());
                if (outServer != null) {
                    isDoubleVPN = true;
                    userRepository.setInServerId(inServer.getId());
                    userRepository.setOutServerId(outServer.getId());
                }
            }
        }
        // Reached for non-double subscriptions and for double ones whose pair could not be
        // completed; the new server id is stored in both cases.
        if (!isDoubleVPN) {
            boolean isFree = currentSubscription != null && currentSubscription.type == SubscriptionModel.FREE_TYPE;
            currentServer = getUserServer(serversRepository.getRandomServer(isFree));
            userRepository.setServerId(currentServer.getId());
        }
        userRepository.setDoubleVPN(isDoubleVPN);
        userRepository.setTabPosition(0);

        // A running VPN uses the overloads without the trailing flag; otherwise false is passed
        // explicitly.
        if (VPNManager.isVPNActive()) {
            if (view != null) {
                final boolean finalIsDoubleVPN = isDoubleVPN;
                final ServerModel finalInServer = inServer;
                final ServerModel finalOutServer = outServer;
                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalIsDoubleVPN) {
                            view.showDoubleAutoSelectServer(finalInServer, finalOutServer, currentSubscription);
                        } else {
                            view.showSingleAutoSelectServer(currentServer, currentSubscription);
                        }
                    }
                });
            }
        } else {
            if (view != null) {
                final boolean finalIsDoubleVPN = isDoubleVPN;
                final ServerModel finalInServer = inServer;
                final ServerModel finalOutServer = outServer;
                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalIsDoubleVPN) {
                            view.showDoubleAutoSelectServer(finalInServer, finalOutServer, currentSubscription, false);
                        } else {
                            view.showSingleAutoSelectServer(currentServer, currentSubscription, false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onOpenCountriesScreen() {
        // Same three guards as auto-select; the screen opens only with permission and an unexpired
        // subscription.
        if (!isAllowedVPN) {
            if (view != null) {
                view.showAlertSetupVPNProfile();
            }
            return;
        }
        if (currentSubscription == null) {
            if (view != null) {
                view.showSubscriptionSelectionAlert();
            }
            return;
        }

        boolean isTimeFinish = (System.currentTimeMillis() / 1000) > currentSubscription.timeEnd;
        if (isTimeFinish) {
            if (view != null) {
                view.showSubscriptionExpiredDialog();
            }
            return;
        }

        // The subscription type tells the screen which list to show and whether to limit it to the
        // free pool.
        final boolean isDoubleVPN = currentSubscription.type == SubscriptionModel.DOUBLE_TYPE;
        final boolean isFree = currentSubscription.type == SubscriptionModel.FREE_TYPE;
        if (view != null) {
            view.openCountriesScreen(isDoubleVPN, isFree);
        }
    }

    @Override
    public void onOpenFavoriteScreen() {
        if (!isAllowedVPN) {
            if (view != null) {
                view.showAlertSetupVPNProfile();
            }
            return;
        }
        if (currentSubscription == null) {
            if (view != null) {
                view.showSubscriptionSelectionAlert();
            }
            return;
        }
        boolean isTimeFinish = (System.currentTimeMillis() / 1000) > currentSubscription.timeEnd;
        if (isTimeFinish) {
            if (view != null) {
                view.showSubscriptionExpiredDialog();
            }
            return;
        }
        // The favorites screen only needs to know the mode, not whether the plan is free.
        final boolean isDoubleVPN = currentSubscription.type == SubscriptionModel.DOUBLE_TYPE;
        if (view != null) {
            view.openFavoriteScreen(isDoubleVPN);
        }
    }

    @Override
    public void onSelectDoubleVPNResult(ServerModel inServer, ServerModel outServer, boolean isAutoStart, int tabPosition) {
        // The choice is stored before the view is touched, so it is kept even when no view is
        // bound.
        userRepository.setTabPosition(tabPosition);
        userRepository.setInServerId(inServer.getId());
        userRepository.setOutServerId(outServer.getId());
        userRepository.setDoubleVPN(true);
        if (view != null) {
            // Any running connection is stopped before the new pair is set up, so the next start
            // uses the new servers.
            view.stopVPN();
            view.setupDoubleVPNReadyFragment(inServer, outServer, currentSubscription, isAutoStart);
        }
    }

    @Override
    public void onSelectSingleVPNResult(ServerModel server, boolean isAutoStart, int tabPosition) {
        // Storing double mode as false makes the next restore look up serverId instead of the
        // in/out ids.
        userRepository.setTabPosition(tabPosition);
        userRepository.setServerId(server.getId());
        userRepository.setDoubleVPN(false);
        if (view != null) {
            view.stopVPN();
            view.setupSingleVPNReadyFragment(getUserServer(server), currentSubscription, isAutoStart);
        }
    }

    /**
     * Returns its argument unchanged; single servers pass through it before reaching the view in
     * the restore, subscription change, auto-select and result paths.
     */
    private ServerModel getUserServer(ServerModel currentServer) {
        return currentServer;
    }

    @Override
    public void onSubscriptionChangeFromFragment(SubscriptionModel subscription) {
        // An active connection first asks the user for confirmation; otherwise the view stops the
        // VPN and switches straight away.
        if (VPNManager.isVPNActive()) {
            if (view != null) {
                view.showVPNWillDisconnectDialog(subscription);
            }
        } else {
            if (view != null) {
                view.stopVPNAndChangeSubscription(subscription);
            }
        }
    }

    @Override
    public void onOpenPurchasePage() {
        // Opens the same address as onOpenMainUrl but does not set the main-page flag.
        browser.open(Constants.LOGIN_URL);
    }

    @Override
    public void contactsMenuAction() {
        browser.open(Constants.CONTACTS_URL);
    }

    @Override
    public void faqMenuAction() {
        browser.open(Constants.FAQ_URL);
    }

    @Override
    public void policyMenuAction() {
        browser.open(Constants.POLICY_RU_URL);
    }

    @Override
    public void onExitAccount() {
        // Repositories are cleared before the VPN stops and the sign-in screen opens; with the
        // server list empty, a later onRestoreLastState would start a new download.
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                subscriptionsRepository.clear();
                serversRepository.clear();
                userRepository.clear();
                vpnManager.stopOpenVPN();
                final MainContract.View boundView = view;
                if (boundView != null) {
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) { return; }
                            view.finishAndShowSignInActivity();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onOpenMainUrl() {
        browser.open(Constants.LOGIN_URL);
        // Set after the browser is opened, so the next isUserWentToMainPage call reports it.
        isUserGoToMainPage = true;
    }

    @Override
    public boolean isUserWentToMainPage() {
        // Read-and-reset: after onOpenMainUrl the first call returns true and every later call
        // returns false until the page is opened again.
        boolean isUserGoToMainPageTemp = isUserGoToMainPage;
        isUserGoToMainPage = false;
        return isUserGoToMainPageTemp;
    }
}
