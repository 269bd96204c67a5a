/*
 * Opens the login URL through Browser and reports, through UserRepository, whether the user with
 * the stored email signed up in the app. The fragment uses that answer to decide whether to show
 * its confirm-email notice.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.unavailable;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.Browser;

public class VPNUnavailablePresenter implements VPNUnavailableContracts.Presenter {
    private VPNUnavailableContracts.View view;
    private final Browser browser;
    private final UserRepository userRepository;

    public VPNUnavailablePresenter(Browser browser, UserRepository userRepository) {
        this.browser = browser;
        this.userRepository = userRepository;
    }

    @Override
    public void bindView(VPNUnavailableContracts.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        view = null;
    }

    @Override
    public void onOpenMainUrl() {
        browser.open(Constants.LOGIN_URL);
    }

    @Override
    public boolean willUserNeedConfirmEmail() {
        // Passes the stored email to isUserSignUpInApp and returns its result unchanged.
        return userRepository.isUserSignUpInApp(userRepository.getEmail());
    }
}
