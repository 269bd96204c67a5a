/*
 * Defines both sides of the main screen's split: the View that MainActivity implements and the
 * Presenter it forwards events to. The presenter drives the screen by calling View methods that
 * show dialogs, set the active tab or replace the fragment in the subscription or VPN container.
 * The View reports clicks, menu choices and picker results back through Presenter methods. The
 * methods come in pairs such as onOpenCountriesScreen and openCountriesScreen, so a user action
 * passes through the presenter before the screen reacts.
 */
package net.braretro.androidvpn.modules.main;

import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.modules.BaseContracts;

public interface MainContract {

    /**
     * Each setup method replaces the fragment in one container only; showNoSubscriptionsFragments
     * is the one that fills both.
     */
    interface View extends BaseContracts.View {

        void stopVPN();

        void showConnectionErrorToast();

        void onOpenMainUrl();

        void showSubscriptionSelectionAlert();

        /**
         * isFree limits the list to free servers.
         */
        void openCountriesScreen(boolean isDoubleVPN, boolean isFree);

        void openFavoriteScreen(boolean isDoubleVPN);

        void showAlertSetupVPNProfile();

        void showSelectionSubscriptionDialog(int selectedIndex, List<SubscriptionModel> models, List<String> items);

        /**
         * In MainActivity this overload asks for confirmation first, while the overload with
         * isAutoStart applies the server at once.
         */
        void showSingleAutoSelectServer(ServerModel serverModel, SubscriptionModel subscriptionModel);

        void showSingleAutoSelectServer(ServerModel serverModel, SubscriptionModel subscriptionModel, boolean isAutoStart);

        void showDoubleAutoSelectServer(ServerModel inServer, ServerModel OUTServer, SubscriptionModel subscription);

        void showDoubleAutoSelectServer(ServerModel inServer, ServerModel OUTServer, SubscriptionModel subscription, boolean isAutoStart);

        void showNoSubscriptionsFragments();

        void showVPNWillDisconnectDialog(SubscriptionModel subscription);

        void showNOSubscriptionsDialog();

        void showSubscriptionExpiredDialog();

        void finishAndShowSignInActivity();

        void stopVPNAndChangeSubscription(SubscriptionModel subscription);

        void onSubscriptionChange(SubscriptionModel subscription);

        void setActiveTab(int which);

        void setupVPNPrepareFragment();

        void setupDoubleVPNReadyFragment(ServerModel inServer, ServerModel outServer,
                                         SubscriptionModel model,
                                         boolean isAutoStart);

        void setupSingleVPNReadyFragment(ServerModel serverModel,
                                         SubscriptionModel model,
                                         boolean isAutoStart);

        void setupVPNUnavailableFragment(SubscriptionModel subscription, List<SubscriptionModel> subscriptions);

        void setupActiveSubscription(SubscriptionModel active, List<SubscriptionModel> newList);

        void setupExpiredSubscriptionFragment(SubscriptionModel subscription, List<SubscriptionModel> newList);

        void setupSeveralSubscriptionsFragment(List<SubscriptionModel> newList);
    }

    /**
     * MainActivity binds itself in onCreate and unbinds in destroyDI, so calls to the View are
     * expected only between the two.
     */
    interface Presenter extends BaseContracts.Presenter<MainContract.View> {

        void contactsMenuAction();

        void faqMenuAction();

        void policyMenuAction();

        void onOpenCountriesScreen();

        void onOpenFavoriteScreen();

        void onOpenMainUrl();

        void onAutoSelectServer();

        void onSelectionSubscription();

        /**
         * MainActivity calls this once from onCreate, after binding and building the UI, with the
         * flag taken from the launching intent.
         */
        void onRestoreLastState(boolean isAutoStart);

        void onExitAccount();

        void onVPNPrepared();

        /**
         * tabIndex is the bottom-navigation position that MainActivity has already activated:
         * Countries or Favourites, depending on which picker returned.
         */
        void onSelectSingleVPNResult(ServerModel serverModel, boolean isAutoStart, int tabIndex);

        void onSelectDoubleVPNResult(ServerModel inServer, ServerModel outServer, boolean isAutoStart, int tabIndex);

        /**
         * MainActivity calls this after stopping the VPN, whereas onSubscriptionChangeFromFragment
         * comes from its onSubscriptionChange, which does not stop the VPN first.
         */
        void onSubscriptionChange(SubscriptionModel subscription);

        void onOpenPurchasePage();

        /**
         * MainActivity checks this on every onResume; true makes it finish and restart from the
         * splash screen.
         */
        boolean isUserWentToMainPage();

        void onSubscriptionChangeFromFragment(SubscriptionModel subscription);
    }
}
