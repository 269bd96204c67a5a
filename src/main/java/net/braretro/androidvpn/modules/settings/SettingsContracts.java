/*
 * Pairs the settings view and presenter: the view renders stored values, asks to confirm a
 * protocol change while connected and relaunches in a new language, while the presenter handles
 * row events and storage.
 */
package net.braretro.androidvpn.modules.settings;

import net.braretro.androidvpn.modules.BaseContracts;

//Contract
public interface SettingsContracts {

    interface View extends BaseContracts.View {

        void switchLanguage(String language);

        void showSettings(boolean runAtApplicationStartup,
                          boolean connectToVPNAtApplicationStartup,
                          boolean connectToBestServerAtConnection,
                          boolean sendErrorsAndCrashReports,
                          String protocol,
                          String language);

        void showVPNWillDisconnectDialog(String protocol);
    }

    interface Presenter extends BaseContracts.Presenter<View> {

        void stopVPN();

        void onProtocolSelected(String protocol);

        void onRunAppAtSystemChecked(boolean active);

        void onRunVPNAtAppChecked(boolean active);

        void onCheckServersAtAppChecked(boolean active);

        void onSendErrorReportChecked(boolean active);

        /**
         * May defer to the confirmation dialog; onProtocolSelected stores the value at once.
         */
        void onSelectionProtocol(String protocol);

        void onSelectionLanguage(String language);

        void onLoadSettings();
    }
}
