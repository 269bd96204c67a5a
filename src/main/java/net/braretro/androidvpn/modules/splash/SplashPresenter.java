/*
 * Decides where the app goes at startup. onUpdateData checks connectivity on the background queue,
 * refreshes the domain, and either re-authenticates the stored user through the interactor or
 * sends the user to sign-in. The interactor reports through interactorCallback, whose four
 * outcomes each map to navigation or a dialog. onReAuth clears the repository and opens sign-in.
 * Every view call is posted through the view's runOnUiThread and rechecks the volatile view field,
 * since unbindView can clear it at any time.
 */
package net.braretro.androidvpn.modules.splash;

import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.SignInInteractor;
import net.braretro.androidvpn.services.SignInInteractorWrapper;
import net.braretro.androidvpn.utils.AndroidUtils;

public class SplashPresenter implements SplashContract.Presenter {

    private final SignInInteractor interactor;
    private final RemoteAPI remoteAPI;
    private final UserRepository userRepository;
    private final BackgroundQueue backgroundQueue;

    /**
     * Volatile because the background tasks and callbacks read it while bindView and unbindView
     * change it.
     */
    private volatile SplashContract.View view;

    public SplashPresenter(SignInInteractor interactor, RemoteAPI remoteAPI, UserRepository userRepository, BackgroundQueue backgroundQueue) {
        this.interactor = interactor;
        this.remoteAPI = remoteAPI;
        this.userRepository = userRepository;
        this.backgroundQueue = backgroundQueue;
    }

    /**
     * One shared instance is passed to every authAndDownloadData call, so repeated retries report
     * through the same methods.
     */
    private final SignInInteractorWrapper.Callback interactorCallback = new SignInInteractorWrapper.Callback() {

        @Override
        public void successed(int id, String token, String username, String password, String email) {
            // Read on the calling thread before posting, so the UI task receives a plain value
            // instead of reading the repository itself.
            final boolean isRunVPNAtApp = userRepository.isRunVPNAtApp();
            // The fresh token replaces the stored one, which later authenticated calls send.
            userRepository.setToken(token);

            // The snapshot keeps the null check and the post on one reference; the posted code
            // rechecks the field after a possible unbind.
            final SplashContract.View boundView = view;
            if (boundView != null)
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) return;
                        view.openMainActivity(isRunVPNAtApp);
                    }
                });
        }

        @Override
        public void failed() {
            final SplashContract.View boundView = view;
            if (boundView != null)
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) return;
                        // Progress is hidden before the dialog; the dialog's OK button calls
                        // onReAuth.
                        view.dismissProgress();
                        view.showIncorrectUsernameOrPasswordDialog();
                    }
                });
        }

        @Override
        public void occurredError() {
            final SplashContract.View boundView = view;
            if (boundView != null)
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) return;
                        // This dialog offers a retry through onUpdateData or a direct switch to
                        // sign-in.
                        view.dismissProgress();
                        view.showOccurredErrorDialog();
                    }
                });
        }

        @Override
        public void connectionError() {
            final SplashContract.View boundView = view;
            if (boundView != null)
                boundView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) return;
                        view.dismissProgress();
                        view.showConnectionErrorDialog();
                    }
                });
        }
    };


    @Override
    public void bindView(SplashContract.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        view = null;
    }

    @Override
    public String getLanguage() {
        return userRepository.getLanguage();
    }

    @Override
    public void onUpdateData() {
        // Shown on the caller's thread before the background work starts; each failure path below
        // hides it again.
        if (view != null)
            view.showProgress();

        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Without a connection nothing is requested and the no-connection dialog appears,
                // whose retry runs this method again.
                if (AndroidUtils.isConnected()) {
                    // Runs before authentication, so the interactor's requests follow any domain
                    // change it makes.
                    remoteAPI.updateDomain();

                    if (userRepository.isLoggedIn()) {
                        String username = userRepository.getUsername();
                        String password = userRepository.getPassword();
                        // This does not return a result here; the outcome arrives later through
                        // interactorCallback.
                        interactor.authAndDownloadData(username, password, interactorCallback);
                    } else {
                        final SplashContract.View boundView = view;
                        if (boundView != null)
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) return;
                                    // Progress is not dismissed on this path, since
                                    // openSignInActivity finishes the splash screen.
                                    view.openSignInActivity();
                                }
                            });
                    }
                } else {
                    final SplashContract.View boundView = view;
                    if (boundView != null)
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) return;
                                view.dismissProgress();
                                view.showNoInternetConnectionDialog();
                            }
                        });
                }
            }
        });
    }

    @Override
    public void onReAuth() {
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared on the background queue rather than the UI thread, and before sign-in
                // opens, so that screen starts without the stored user.
                userRepository.clear();

                final SplashContract.View boundView = view;
                if (boundView != null)
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) return;
                            view.openSignInActivity();
                        }
                    });
            }
        });
    }
}
