/*
 * Runs the main screen: a drawer menu, a toolbar, a bottom navigation bar and two fragment
 * containers, one for subscription state and one for VPN state. Clicks and menu choices go to the
 * presenter, which answers through the MainContract.View methods below by swapping fragments,
 * setting the active tab or showing dialogs. Server pickers are started for a result, and their
 * answers return through onActivityResult to the presenter, together with the tab to highlight.
 * The presenter and menu configurator must be set before onCreate, which binds the view, builds
 * the UI and only then restores the last state. Actions that would cut an active VPN are wrapped
 * in OK/Cancel dialogs.
 */
package net.braretro.androidvpn.modules.main;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.core.view.BottomNavigation;
import net.braretro.androidvpn.core.view.Toolbar;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.di.MainModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.countries.CountriesAssembly;
import net.braretro.androidvpn.modules.favourite.FavouriteServersAssemby;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.ActiveSubscriptionFragment;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.ExpiredSubscriptionFragment;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.NoSubscriptionsFragment;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.SeveralSubscriptionsFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.prepare.VPNPrepareAssembly;
import net.braretro.androidvpn.modules.main.fragments.vpn.ready.VPNReadyAssembly;
import net.braretro.androidvpn.modules.main.fragments.vpn.unavailable.VPNUnavailableAssembly;
import net.braretro.androidvpn.modules.settings.SettingsActivity;
import net.braretro.androidvpn.modules.signin.SignInActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;
import net.braretro.androidvpn.utils.AndroidUtils;

public class MainActivity extends BaseActivity implements MainContract.View {

    /**
     * Request codes only tell the two pickers apart in onActivityResult; the values just need to
     * differ.
     */
    private static final int PICK_SERVER_REQUEST = 2;
    private static final int PICK_FAVOURITE_SERVER_REQUEST = 1;
    /**
     * Subscription fragments always go into this container and VPN-state fragments into the next
     * one, so each replace swaps only one half of the screen.
     */
    private static final int SUBSCRIPTION_FRAGMENT_ID = R.id.subscription_container;
    private static final int VPN_FRAGMENT_ID = R.id.vpn_container;

    private DrawerLayout drawerLayout;
    private BottomNavigation bottomNavigation;
    private MenuConfiguratorWrapper menuConfigurator;

    private MainContract.Presenter presenter;
    private AlertDialog alertDialog;
    /**
     * Public and possibly null: stopVPN does nothing until this is assigned.
     */
    public VPNDelegate vpnDelegate;

    /**
     * One listener is shared by the toolbar and the bottom navigation, and it dispatches on the
     * clicked view's id. Ids not listed here are ignored.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (R.id.auto_select_layout == viewId) {
                presenter.onAutoSelectServer();
            } else if (R.id.countries_layout == viewId) {
                presenter.onOpenCountriesScreen();
            } else if (R.id.favourite_layout == viewId) {
                presenter.onOpenFavoriteScreen();
            } else if (R.id.left_button == viewId) {
                // The check keeps a tap on an already open drawer from calling openDrawer again.
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        }
    };

    private final NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener =
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Settings is opened directly as an activity; every other known item is handed
                    // to the presenter.
                    int itemId = item.getItemId();
                    // An unknown id calls nothing, but the drawer still closes and the item counts
                    // as handled.
                    if (MenuConfiguratorWrapper.SELECT_SUBSCRIPTION == itemId) {
                        presenter.onSelectionSubscription();
                    } else if (itemId == MenuConfiguratorWrapper.SETTINGS) {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    } else if (MenuConfiguratorWrapper.CONTACTS == itemId) {
                        presenter.contactsMenuAction();
                    } else if (MenuConfiguratorWrapper.FAQ == itemId) {
                        presenter.faqMenuAction();
                    } else if (MenuConfiguratorWrapper.PRIVACY_POLICY == itemId) {
                        presenter.policyMenuAction();
                    } else if (MenuConfiguratorWrapper.LOG_OUT == itemId) {
                        presenter.onExitAccount();
                    }
                    drawerLayout.closeDrawer(Gravity.START);
                    return true;
                }
            };

    /**
     * Must be called before onCreate, because onCreate uses the presenter at once.
     */
    public void setPresenter(MainContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void initDI() {
        MainModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        // Unbinding keeps the presenter from holding this activity after teardown.
        presenter.unbindView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The view is bound first and prepareUI runs before onRestoreLastState, because the
        // restore may call back into methods that use drawerLayout, bottomNavigation and
        // alertDialog, which prepareUI assigns.
        presenter.bindView(this);
        prepareUI();

        // False when the launching intent lacks the extra, as in any launch that does not go
        // through MainAssembly.assemble.
        boolean isAutoStart = getIntent().getBooleanExtra(MainAssembly.IS_AUTO_START, false);
        presenter.onRestoreLastState(isAutoStart);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The second argument is the bottom navigation tab to activate
        if (PICK_SERVER_REQUEST == requestCode && RESULT_OK == resultCode) {
            onActivityResultHandle(data, BottomNavigation.COUNTRIES_POSITION);
        } else if (PICK_FAVOURITE_SERVER_REQUEST == requestCode && RESULT_OK == resultCode) {
            onActivityResultHandle(data, BottomNavigation.FAVOURITES_POSITION);
        }
    }

    /**
     * The tab is activated before the presenter is told. The extras are read by string key, so the
     * picker screens must use the same keys. A missing IS_DOUBLE_VPN counts as single VPN, and a
     * missing server extra reaches the presenter as null.
     */
    private void onActivityResultHandle(Intent data, int currentIndex) {
        bottomNavigation.setActive(currentIndex);
        boolean isDoubleVPN = data.getBooleanExtra("IS_DOUBLE_VPN", false);
        if (isDoubleVPN) {
            ServerModel selectedInServer = data.getParcelableExtra("IN_SERVER");
            ServerModel selectedOutServer = data.getParcelableExtra("OUT_SERVER");
            boolean isAutoStart = data.getBooleanExtra(MainAssembly.IS_AUTO_START, false);
            presenter.onSelectDoubleVPNResult(selectedInServer, selectedOutServer, isAutoStart, currentIndex);
        } else {
            ServerModel selectedServer = data.getParcelableExtra("SERVER");
            boolean isAutoStart = data.getBooleanExtra(MainAssembly.IS_AUTO_START, false);
            presenter.onSelectSingleVPNResult(selectedServer, isAutoStart, currentIndex);
        }
    }

    /**
     * menuConfigurator must already be set, since it configures the navigation view here.
     */
    public void prepareUI() {
        alertDialog = new AlertDialog(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setOnClickListener(onClickListener);
        toolbar.showMainBar();

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);
        // The toggle gets no toolbar and is only registered as a drawer listener.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        menuConfigurator.configure(navigationView);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnClickListener(onClickListener);
        hideBottomNavigationTitlesIfNeeded();
    }

    /**
     * Converts the screen height from pixels to dp and hides the tab titles at 550 dp or less. For
     * example, 1280 px at density 2.0 is 640 dp, so the titles stay; 960 px at density 2.0 is 480
     * dp, so they are hidden.
     */
    private void hideBottomNavigationTitlesIfNeeded() {
        Display mdisp = getWindowManager().getDefaultDisplay();
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        mdisp.getMetrics(mdispMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpHeight = mdispMetrics.heightPixels / density;
        if (dpHeight <= 550) setTextViewsInvisible();
    }

    /**
     * On every resume, when the presenter's isUserWentToMainPage returns true, this activity
     * finishes and SplashActivity is started in its place.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (presenter.isUserWentToMainPage()) {
            finish();
            Intent splashIntent = new Intent(MainActivity.this, SplashActivity.class);
            MainActivity.this.startActivity(splashIntent);
        }
    }

    @Override
    public void onOpenMainUrl() {
        presenter.onOpenMainUrl();
    }

    @Override
    public void showConnectionErrorToast() {
        // The drawer is unlocked before the toast so the menu can be opened again after a failed
        // connection.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Back closes an open drawer first; only when the drawer is closed does the default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void stopVPN() {
        if (vpnDelegate == null) return;
        vpnDelegate.stopVPN();
    }

    @Override
    public void showSubscriptionSelectionAlert() {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.first_select_subscription);
        // The alert has only a plain OK button that triggers nothing else.
        alertDialog.configure(title, message, true).setEmptyOKButton().show();
    }

    @Override
    public void openCountriesScreen(boolean isDoubleVPN, boolean isFree) {
        Intent countriesIntent = CountriesAssembly.assemble(this, isDoubleVPN, isFree);
        // The pick comes back in onActivityResult under PICK_SERVER_REQUEST, which activates the
        // Countries tab.
        startActivityForResult(countriesIntent, PICK_SERVER_REQUEST);
    }

    @Override
    public void openFavoriteScreen(boolean isDoubleVPN) {
        Intent favouriteIntent = FavouriteServersAssemby.assemble(this, isDoubleVPN);
        startActivityForResult(favouriteIntent, PICK_FAVOURITE_SERVER_REQUEST);
    }

    @Override
    public void showAlertSetupVPNProfile() {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.first_setup_vpn_profile);
        alertDialog.configure(title, message, true).setEmptyOKButton().show();
    }

    public void setTextViewsInvisible() {
        bottomNavigation.setTextViewsInvisible();
    }

    /**
     * The position picked in items is used to index subscriptions, so both lists must be in the
     * same order. When the VPN is active, the change waits for OK and Cancel drops it; otherwise
     * it applies at once. Either way the change goes through onSubscriptionChange, which does not
     * stop the VPN itself. The buy callback opens the main URL through the presenter.
     */
    @Override
    public void showSelectionSubscriptionDialog(int selectedIndex, final List<SubscriptionModel> subscriptions, List<String> items) {
        alertDialog.showListSubscriptions(selectedIndex, items, new AlertDialog.Callback() {
            @Override
            public void onClick(final int position) {
                if (VPNManager.isVPNActive()) {
                    String title = AndroidUtils.getString(R.string.attention_title);
                    String message = AndroidUtils.getString(R.string.vpn_will_be_disconnected_continue);
                    alertDialog.configureBuilder(title, message, false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onSubscriptionChange(subscriptions.get(position));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    onSubscriptionChange(subscriptions.get(position));
                }
            }
        }, new AlertDialog.BuySubscriptionCallback() {
            @Override
            public void onBuy() {
                onOpenMainUrl();
            }
        });
    }

    /**
     * Asks before reconnecting. OK stops the VPN and calls the three-argument overload with
     * isAutoStart true. Cancel leaves the tab and the VPN fragment unchanged.
     */
    @Override
    public void showSingleAutoSelectServer(final ServerModel server, final SubscriptionModel subscription) {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.vpn_is_connected_reconnect);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopVPN();
                        showSingleAutoSelectServer(server, subscription, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Switches to the auto-select tab and puts a ready fragment for one server into the VPN
     * container.
     */
    @Override
    public void showSingleAutoSelectServer(ServerModel server, SubscriptionModel subscription, boolean isAutoStart) {
        setActiveTab(BottomNavigation.AUTO_SELECT_POSITION);
        setupSingleVPNReadyFragment(server, subscription, isAutoStart);
    }

    /**
     * Same flow as the single-server version: on OK, the VPN stops and the entry and exit servers
     * are applied with auto start on.
     */
    @Override
    public void showDoubleAutoSelectServer(final ServerModel inServer, final ServerModel outServer, final SubscriptionModel subscription) {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.vpn_is_connected_reconnect);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopVPN();
                        showDoubleAutoSelectServer(inServer, outServer, subscription, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showDoubleAutoSelectServer(ServerModel inServer, ServerModel outServer, SubscriptionModel subscription, boolean isAutoStart) {
        setActiveTab(BottomNavigation.AUTO_SELECT_POSITION);
        setupDoubleVPNReadyFragment(inServer, outServer, subscription, isAutoStart);
    }

    @Override
    public void showNoSubscriptionsFragments() {
        // Both containers are replaced, so neither keeps a fragment from an earlier subscription
        // state.
        replaceFragment(SUBSCRIPTION_FRAGMENT_ID, NoSubscriptionsFragment.NoSubscriptionsAssembly.assemble());
        replaceFragment(VPN_FRAGMENT_ID, VPNUnavailableAssembly.assembleNoSubscriptions());
    }

    @Override
    public void showVPNWillDisconnectDialog(final SubscriptionModel subscription) {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.vpn_will_be_disconnected_continue);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopVPNAndChangeSubscription(subscription);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showNOSubscriptionsDialog() {
        String title = AndroidUtils.getString(R.string.no_subscription_title);
        String message = AndroidUtils.getString(R.string.no_subscription_message);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK does the same as onOpenMainUrl: the presenter opens the main URL.
                        presenter.onOpenMainUrl();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showSubscriptionExpiredDialog() {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.subscription_expired_message);
        // The dialog only informs; its OK button has no action.
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void finishAndShowSignInActivity() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        // finishAffinity runs after the sign-in screen starts and closes this activity and the
        // ones below it in the task, so back cannot return to the main screen.
        finishAffinity();
    }

    @Override
    public void stopVPNAndChangeSubscription(SubscriptionModel subscription) {
        // The VPN is stopped before the presenter switches subscriptions.
        stopVPN();
        presenter.onSubscriptionChange(subscription);
    }

    @Override
    public void onSubscriptionChange(SubscriptionModel subscription) {
        // Unlike stopVPNAndChangeSubscription, this path does not stop the VPN; it goes to the
        // presenter's onSubscriptionChangeFromFragment.
        presenter.onSubscriptionChangeFromFragment(subscription);
    }

    /**
     * Not part of MainContract.View; it is public so that other code can report that the VPN is
     * prepared to the presenter.
     */
    public void vpnPrepared() {
        presenter.onVPNPrepared();
    }

    @Override
    public void setActiveTab(int which) {
        bottomNavigation.setActive(which);
    }

    @Override
    public void setupVPNPrepareFragment() {
        replaceFragment(VPN_FRAGMENT_ID, VPNPrepareAssembly.assemble());
    }

    @Override
    public void setupDoubleVPNReadyFragment(ServerModel inServer, ServerModel outServer, SubscriptionModel subscription, boolean isAutoStart) {
        replaceFragment(VPN_FRAGMENT_ID, VPNReadyAssembly.assembleForDoubleVPN(inServer, outServer, subscription, isAutoStart));
    }

    @Override
    public void setupSingleVPNReadyFragment(ServerModel server, SubscriptionModel subscription, boolean isAutoStart) {
        replaceFragment(VPN_FRAGMENT_ID, VPNReadyAssembly.assembleForSingleVPN(server, subscription, isAutoStart));
    }

    @Override
    public void setupVPNUnavailableFragment(SubscriptionModel subscription, List<SubscriptionModel> subscriptions) {
        replaceFragment(VPN_FRAGMENT_ID, VPNUnavailableAssembly.assembleExpired(subscription, subscriptions));
    }

    @Override
    public void setupActiveSubscription(SubscriptionModel subscription, List<SubscriptionModel> models) {
        replaceFragment(SUBSCRIPTION_FRAGMENT_ID, ActiveSubscriptionFragment.ActiveSubscriptionAssembly.assemble(subscription, models));
    }

    @Override
    public void setupExpiredSubscriptionFragment(SubscriptionModel subscription, List<SubscriptionModel> subscriptionModels) {
        replaceFragment(SUBSCRIPTION_FRAGMENT_ID, ExpiredSubscriptionFragment.ExpiredSubscriptionAssembly.assemble(subscription, subscriptionModels));
    }

    @Override
    public void setupSeveralSubscriptionsFragment(List<SubscriptionModel> models) {
        replaceFragment(SUBSCRIPTION_FRAGMENT_ID, SeveralSubscriptionsFragment.SeveralSubscriptionAssembly.assemble(models));
    }

    // region Private Methods

    private void replaceFragment(int container, Fragment fragment) {
        // replace drops whatever fragment the container held. commit only schedules the
        // transaction, and it throws if called after the activity has saved its state.
        getFragmentManager().beginTransaction().replace(container, fragment).commit();
    }

    // endregion

    public void setMenuConfigurator(MenuConfiguratorWrapper menuConfigurator) {
        // Must be set before onCreate, because prepareUI passes the navigation view to this
        // configurator.
        this.menuConfigurator = menuConfigurator;
    }
}
