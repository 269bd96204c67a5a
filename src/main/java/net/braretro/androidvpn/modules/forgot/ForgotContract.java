/*
 * Links the password-reset screen and its presenter: the presenter receives the typed email
 * through onForgot and reports back only through the View's spinner, toast and dialog methods.
 */
package net.braretro.androidvpn.modules.forgot;

import net.braretro.androidvpn.modules.BaseContracts;

public interface ForgotContract {

    interface Presenter extends BaseContracts.Presenter<ForgotContract.View> {
        void onForgot(String email);
    }

    interface View extends BaseContracts.View {
        void showInvalidEmailToast();
        void showConnectionErrorToast();
        void showForgotErrorToast();
        void showForgotErrorToast(String message);
        void showOccurredErrorToast();
        void showProgressDialog();
        void hideProgressDialog();
        void showSuccessDialog();
    }
}
