package net.braretro.androidvpn.modules.countries.doublevpn;

import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.modules.BaseContracts;

/**
 * Contract for the screen that picks an in or out server for double VPN.
 */
public interface SelectDoubleVPNServerContract {


    /**
     * <p><b>This interface for present list my servers in view</b></p>
     */
    interface View extends BaseContracts.View {

        /**
         * <p><b>This method for show servers in view</b></p>
         * @param serverList       - list servers
         */
        void showServerList(List<ServerModel> serverList);
    }


    /**
     * <p><b>This interface for update and present list my servers in view</b></p>
     */
    interface Presenter extends BaseContracts.Presenter<View> {

        /**
         * <p><b>This method for get list servers</b></p>
         * @param inServerId       - inServerId - id select server
         */
        void onUpdateList(int inServerId);
    }
}
