/*
 * Splits the startup screen into a View that shows progress, navigation and error dialogs, and a
 * Presenter that supplies the language, runs the startup check and handles re-authentication.
 */
package net.braretro.androidvpn.modules.splash;

import net.braretro.androidvpn.modules.BaseContracts;

public interface SplashContract {
    interface View extends BaseContracts.View {
        void showProgress();
        void dismissProgress();

        /**
         * The flag is passed through to the main screen as read from the user repository.
         */
        void openMainActivity(boolean isRunVPNAtApp);
        void openSignInActivity();

        void showIncorrectUsernameOrPasswordDialog();
        void showOccurredErrorDialog();

        void showConnectionErrorDialog();
        void showNoInternetConnectionDialog();
    }

    interface Presenter extends BaseContracts.Presenter<View> {
        String getLanguage();

        void onUpdateData();

        void onReAuth();
    }
}
