/*
 * Contract between the sign-up screen and its presenter: the view forwards every form value in
 * onSignUp, and the presenter answers with one view call per validation failure or result.
 */
package net.braretro.androidvpn.modules.signup;

import net.braretro.androidvpn.modules.BaseContracts;

public interface SignUpContract {
    interface View extends BaseContracts.View {

        void showAcceptTermsToast();

        void showUsernameInvalidToast();

        void showPasswordInvalidToast();

        void openSplashActivity();

        void showOccurredErrorToast();

        void showConnectionErrorToast();

        void showSignUpErrorToast();

        /**
         * Overload for error text supplied directly instead of as a string resource.
         */
        void showSignUpErrorToast(String message);

        void showProgressDialog();

        void hideProgressDialog();

        void showInvalidEmailToast();

        void showInvalidConfirmPassword();
    }

    interface Presenter extends BaseContracts.Presenter<View> {

        void onSignUp(String username, String email, String password, String confirmPassword, boolean accepted);

        String[] getTermsAnsPrivacyPolicyURLS();
    }
}
