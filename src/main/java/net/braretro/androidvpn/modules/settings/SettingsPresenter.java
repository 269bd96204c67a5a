/*
 * Links the settings view to stored preferences: onLoadSettings reads every value from the user
 * repository, maps them to display strings and pushes them to the view, and the row callbacks
 * write single values back. Protocol and language changes can call back into the view, for a
 * confirmation dialog while the VPN is active or to restart in the new language. The view
 * reference is set by bindView and cleared by unbindView, and each call into it checks for null,
 * so events after unbinding only reach storage, or are dropped when they need the view.
 */
package net.braretro.androidvpn.modules.settings;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.LocaleManager;

//Presenter
public class SettingsPresenter implements SettingsContracts.Presenter {

    private final VPNManager vpnManager;
    private final LocaleManager localeManager;
    private final UserRepository userRepository;
    private final SubscriptionsRepository subscriptionsRepository;
    private final ServersRepository serversRepository;
    private final BackgroundQueue backgroundQueue;

    /**
     * Null whenever no view is bound; all uses below check it.
     */
    private SettingsContracts.View view;

    public SettingsPresenter(VPNManager vpnManager,
                             LocaleManager localeManager,
                             UserRepository userRepository,
                             SubscriptionsRepository subscriptionsRepository,
                             ServersRepository serversRepository,
                             BackgroundQueue backgroundQueue) {
        this.vpnManager = vpnManager;
        this.localeManager = localeManager;
        this.userRepository = userRepository;
        this.subscriptionsRepository = subscriptionsRepository;
        this.serversRepository = serversRepository;
        this.backgroundQueue = backgroundQueue;
    }

    @Override
    public void bindView(SettingsContracts.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        this.view = null;
    }

    @Override
    public void onProtocolSelected(String protocol) {
        // Any string other than the TCP name counts as UDP: "TCP" stores true, "UDP" or anything
        // else stores false.
        boolean isTCP = protocol.equals(Constants.Protocols.TCP.name());
        userRepository.setTCP(isTCP);
    }

    @Override
    public void onRunAppAtSystemChecked(boolean active) {
        userRepository.setRunAppAtSystem(active);
    }

    @Override
    public void onRunVPNAtAppChecked(boolean active) {
        userRepository.setRunVPNAtApp(active);
    }

    @Override
    public void onCheckServersAtAppChecked(boolean active) {
        userRepository.setCheckServersAtApp(active);
    }

    @Override
    public void onSendErrorReportChecked(boolean active) {
        userRepository.setSendErrorReport(active);
    }

    @Override
    public void stopVPN() {
        // Called from the confirmation dialog before the new protocol is stored.
        vpnManager.stopOpenVPN();
    }

    @Override
    public void onSelectionProtocol(String protocol) {
        // While connected the change is not stored yet; the view asks first and, on OK, calls
        // stopVPN and then onProtocolSelected. With no view bound at that moment, nothing is
        // stored.
        if (VPNManager.isVPNActive()) {
            if(view != null) {
                view.showVPNWillDisconnectDialog(protocol);
            }
        } else {
            onProtocolSelected(protocol);
        }
    }

    @Override
    public void onSelectionLanguage(String language) {
        // Stored first, then the view switches locale and relaunches.
        userRepository.setLanguage(language);

        if(view != null) {
            view.switchLanguage(language);
        }
    }

    @Override
    public void onLoadSettings() {
        boolean runAtApplicationStartup = userRepository.isRunAppAtSystem();
        boolean connectToVPNAtApplicationStartup = userRepository.isRunVPNAtApp();
        boolean connectToBestServerAtConnection = userRepository.isCheckServersAtApp();
        boolean sendErrorsAndCrashReports = userRepository.isSendReportAboutErrors();
        // The protocol is turned into the enum name the adapter matches, e.g. isTCP true gives
        // "TCP".
        String protocol = userRepository.isTCP() ? Constants.Protocols.TCP.name() : Constants.Protocols.UDP.name();
        // The code is passed on, as the adapter matches codes. A null name means the stored value
        // has no matching language; fall back to the locale manager's current language.
        String language = userRepository.getLanguage();
        if (Constants.Languages.getLanguage(language) == null) {
            language = localeManager.getLanguage();
        }

        if(view != null) {
            view.showSettings(runAtApplicationStartup,
                    connectToVPNAtApplicationStartup,
                    connectToBestServerAtConnection,
                    sendErrorsAndCrashReports,
                    protocol,
                    language);
        }
    }
}
