/*
 * Defines the view and presenter contracts for the VPN-ready screen. VPNReadyFragment implements
 * View and calls Presenter for start, stop, IP editing and state setup.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.ready;

import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.modules.BaseContracts;

public interface VPNReadyContracts {

    interface View extends BaseContracts.View {
        void showSelectionSubscriptionDialog();

        void showVPNWillDisconnectDialog(List<ServerModel> servers, int selectedIndex);

        void showNewIPServer(List<ServerModel> servers, int selectedIndex);

        /**
         * The fragment pairs ipList and serverList by index, so the row a user picks selects the
         * server at the same position.
         */
        void showSelectionIPsDialog(List<String> ipList, List<ServerModel> serverList, int selectedIndex);

        void moveSwitcherToLeft();

        void disconnected();

        void showErrorDialog();

        boolean isDetached();
    }

    interface Presenter extends BaseContracts.Presenter<VPNReadyContracts.View> {

        /**
         * The fragment treats false as a signal to stop the VPN on every status update.
         */
        boolean isStared();

        void setStarted(boolean started);

        void onStartVPN();

        void onStopVPN();

        void onEditIPServer();

        /**
         * position indexes into servers.
         */
        void onSelectedIP(List<ServerModel> servers, int position);

        void saveNewIPServer(ServerModel serverModel);

        boolean hasMultiPaidServers(String city);

        void setCurrentServer(ServerModel server);

        void setCurrentSubscription(SubscriptionModel subscription);

        void setDoubleVPN(boolean isDoubleVPN);

        void setInServer(ServerModel inServer);
    }
}
