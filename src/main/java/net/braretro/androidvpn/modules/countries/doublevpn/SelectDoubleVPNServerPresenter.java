/*
 * Loads the server choices for the double-VPN picker on the background queue and hands them to the
 * bound view on the UI thread. The volatile view is read into a local before posting and checked
 * again on the UI thread, so a list that arrives after unbindView is dropped.
 */
package net.braretro.androidvpn.modules.countries.doublevpn;

import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.services.BackgroundQueue;

public class SelectDoubleVPNServerPresenter implements SelectDoubleVPNServerContract.Presenter {


    // MARK: - Members
    private final ServersRepository serversRepository;
    private final BackgroundQueue backgroundQueue;
    private volatile SelectDoubleVPNServerContract.View view;


    // MARK: - Init
    public SelectDoubleVPNServerPresenter(ServersRepository serversRepository,
                                          BackgroundQueue backgroundQueue) {
        this.serversRepository = serversRepository;
        this.backgroundQueue = backgroundQueue;
    }


    // MARK: - Overrides
    @Override
    public void bindView(SelectDoubleVPNServerContract.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        this.view = null;
    }


    // MARK: - Methods
    @Override
    public void onUpdateList(final int inServerId) {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // -1 loads entry servers. Any other value, such as 5, loads the exit servers that
                // go with entry server 5.
                final List<ServerModel> serverList = inServerId == -1 ? serversRepository.getInServers()
                        : serversRepository.getOutServers(inServerId);

                // When no view is bound, the loaded list is dropped, also if it was posted already.
                final SelectDoubleVPNServerContract.View boundView = view;
                // With no view bound when the load ends, nothing is posted.
                if (boundView != null) {
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because unbindView may run between posting and
                            // running.
                            if (view == null) { return; }
                            view.showServerList(serverList);
                        }
                    });
                }
            }
        });
    }
}
