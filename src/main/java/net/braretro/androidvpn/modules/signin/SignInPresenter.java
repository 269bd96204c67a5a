/*
 * Validates sign-in input, runs authentication on a background queue and relays the outcome to the
 * bound view. onAuth shows the loading dialog and queues the interactor, which reports back
 * through interactorCallback; on success the credentials are saved to the user repository before
 * the view is touched. Each callback posts its view work to the UI thread, and both the posting
 * and the posted code skip the view if unbindView has cleared it in the meantime.
 */
package net.braretro.androidvpn.modules.signin;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.services.SignInInteractor;
import net.braretro.androidvpn.services.SignInInteractorWrapper;

public class SignInPresenter implements SignInContract.Presenter {

    private final SignInInteractor interactor;
    private final BackgroundQueue backgroundQueue;
    private final UserRepository userRepository;
    /**
     * Volatile because bindView and unbindView write it while callbacks triggered from the
     * background queue read it.
     */
    private volatile SignInContract.View view;

    private final SignInInteractorWrapper.Callback interactorCallback =
            new SignInInteractorWrapper.Callback() {
                @Override
                public void successed(int userId,
                                      String token,
                                      String username,
                                      String password,
                                      String email) {
                    // Saved whether or not a view is bound, so a successful login is stored even
                    // if the screen is already gone.
                    userRepository.saveState(userId,
                            token,
                            username,
                            password,
                            email);
                    // Copied to a local so the null check and runOnUiThread use the same reference
                    // even if unbindView runs in between.
                    final SignInContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the screen may be unbound after posting
                                // but before this runs.
                                if (view == null) { return; }
                                view.openMainActivity();
                                view.dismissLoadingDialog();
                            }
                        });
                    }
                }

                @Override
                public void failed() {
                    final SignInContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.dismissLoadingDialog();
                                // The activity counts this result toward its captcha limit, so
                                // this is the only callback that can lead to a captcha.
                                view.showIncorrectUsernameOrPasswordToast();
                            }
                        });
                    }
                }

                @Override
                public void occurredError() {
                    final SignInContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.dismissLoadingDialog();
                                view.showOccurredErrorToast();
                            }
                        });
                    }
                }

                @Override
                public void connectionError() {
                    final SignInContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.dismissLoadingDialog();
                                view.showConnectionErrorToast();
                            }
                        });
                    }
                }
            };

    public SignInPresenter(SignInInteractor interactor,
                           UserRepository userRepository,
                           BackgroundQueue backgroundQueue) {
        this.interactor = interactor;
        this.userRepository = userRepository;
        this.backgroundQueue = backgroundQueue;
    }

    @Override
    public void onAuth(final String username, final String password) {
        if (view != null) {
            if (username.isEmpty()) {
                view.showEmptyUsernameToast();
            } else if (password.isEmpty()) {
                view.showEmptyPasswordToast();
            } else {
                view.showLoadingDialog();
                backgroundQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        interactor.authAndDownloadData(username, password, interactorCallback);
                    }
                });
            }
        }
    }

    @Override
    public String[] getTermsAnsPrivacyPolicyURLS() {
        // The returned links depend on the language stored in the user repository.
        return Constants.getTermsAnsPrivacyPolicyURLS(userRepository.getLanguage());
    }

    @Override
    public void bindView(SignInContract.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        this.view = null;
    }
}
