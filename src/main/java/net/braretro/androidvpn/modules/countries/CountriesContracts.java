package net.braretro.androidvpn.modules.countries;

import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.modules.BaseContracts;

/**
 * Contract for the countries screen, which picks one server (single VPN) or an in and an out
 * server (double VPN) and returns the choice to the caller.
 */
public interface CountriesContracts {


    /**
     * <p><b>This interface for present servers and the selection in view</b></p>
     */
    interface View extends BaseContracts.View {

        void updateServerList(List<ServerModel> servers);

        /**
         * An out server was asked for before any in server was picked.
         */
        void showSelectInServerDialog();

        void openSelectDoubleScreen(int inServerId);

        /**
         * Confirmation while a VPN is active. OK finishes with isAutoStart true.
         */
        void showVPNConnectedDialog(ServerModel inServer, ServerModel outServer);

        void showVPNConnectedDialog(ServerModel server);

        /**
         * Both finish methods end the screen with RESULT_OK.
         */
        void finishScreenDoubleVPN(ServerModel inServer, ServerModel outServer, boolean isAutoStart);

        void finishScreenSingleVPN(ServerModel server, boolean isAutoStart);

        void showActiveFavoriteButton();

        void showInActiveFavoriteButton();

        void hideFavoriteButton();

        void updateLocationDoubleServer(String inCity, String outCity);

        void updateLocationSingleServer(String city);

        void showActionServerLayout();

        void hideActionServerLayout();
    }


    /**
     * <p><b>This interface for load servers and keep the selection</b></p>
     */
    interface Presenter extends BaseContracts.Presenter<View> {

        /**
         * Lists free or paid servers, so setFreeServers must be called first.
         */
        void updateServerList();

        void onSelectionOutServer();

        void onFinishAction();

        void onUpdateFavoriteSingleServer(int serverId, boolean favorite);

        void onSelectedInServer(ServerModel server);

        void onSelectedOutServer(ServerModel server);

        /**
         * null deselects.
         */
        void singleServerSelected(ServerModel server);

        void onUpdateFavoriteDoubleServer();

        void setDoubleVPN(boolean doubleVPN);

        void setFreeServers(boolean freeServer);
    }
}
