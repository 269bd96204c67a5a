/*
 * Contract between the sign-in screen and its presenter: the presenter drives the view only
 * through these calls, and the view passes user input in through onAuth.
 */
package net.braretro.androidvpn.modules.signin;

import net.braretro.androidvpn.modules.BaseContracts;

public interface SignInContract {

    interface View extends BaseContracts.View {

        void openMainActivity();

        void showIncorrectUsernameOrPasswordToast();

        void showOccurredErrorToast();

        void showConnectionErrorToast();

        void showEmptyUsernameToast();

        void showEmptyPasswordToast();

        void showLoadingDialog();

        void dismissLoadingDialog();

    }

    interface Presenter extends BaseContracts.Presenter<View> {

        void onAuth(String username, String password);

        /**
         * Returns the terms and privacy-policy links; callers read the first two entries.
         */
        String[] getTermsAnsPrivacyPolicyURLS();

    }
}
