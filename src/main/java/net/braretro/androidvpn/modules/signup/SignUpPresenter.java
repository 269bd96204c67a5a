/*
 * Registers a new account: the form is checked on the caller's thread, then a background task
 * fetches a token, posts the sign-up with it, stores the new user and opens the splash screen.
 * Each network or parsing outcome ends in exactly one toast or navigation, and every step that
 * shows one also hides the progress dialog. The view field is volatile and may be cleared by
 * unbindView at any moment. So each result snapshots it before posting to the view's runOnUiThread
 * and checks the field again once the posted code runs.
 */
package net.braretro.androidvpn.modules.signup;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.utils.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpPresenter implements SignUpContract.Presenter {

    private final RemoteAPI remoteAPI;
    private final UserRepository userRepository;
    private final BackgroundQueue backgroundQueue;

    /**
     * Written by bindView and unbindView and read from the background task; volatile so that task
     * sees the latest binding.
     */
    private volatile SignUpContract.View view;

    public SignUpPresenter(RemoteAPI remoteAPI, UserRepository userRepository, BackgroundQueue backgroundQueue) {
        this.remoteAPI = remoteAPI;
        this.userRepository = userRepository;
        this.backgroundQueue = backgroundQueue;
    }

    @Override
    public void bindView(SignUpContract.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        view = null;
    }

    @Override
    public String[] getTermsAnsPrivacyPolicyURLS() {
        // Picks the terms and privacy policy links for the language the user repository holds.
        return Constants.getTermsAnsPrivacyPolicyURLS(userRepository.getLanguage());
    }

    @Override
    public void onSignUp(final String username, final String email, final String password, String confirmPassword, boolean isTermsAccepted) {
        // Validation runs only while a view is bound; with no view the checks are skipped and the
        // request below is still queued.
        if (view != null) {
            // Checks stop at the first failure, so only one toast appears. For example, username
            // "a" with a 5-character password shows only the username toast.
            if (username.length() < 2) {
                view.showUsernameInvalidToast();
                return;
            }
            if (password.length() < 8) {
                view.showPasswordInvalidToast();
                return;
            }
            if (!AndroidUtils.isValidEmail(email)) {
                view.showInvalidEmailToast();
                return;
            }
            if (!isTermsAccepted) {
                view.showAcceptTermsToast();
                return;
            }
            if (!password.equals(confirmPassword)) {
                view.showInvalidConfirmPassword();
                return;
            }
            view.showProgressDialog();
        }

        // Everything below runs on the background queue, because both remote calls block and
        // return raw bytes.
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // A null result is treated as a connection failure, not a rejected request.
                byte[] tokenBytes = remoteAPI.fetchToken();
                if (tokenBytes == null) {
                    // The snapshot makes the null check and the runOnUiThread call use the same
                    // reference. The posted code reads the field again because unbindView can run
                    // between posting and running.
                    final SignUpContract.View boundView = view;
                    if (boundView != null)
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) return;
                                view.hideProgressDialog();
                                view.showConnectionErrorToast();
                            }
                        });
                    return;
                }

                String csrfToken;

                try {
                    // Expects an object like {"result":true,"key":"..."}. A missing "result" or
                    // "key", or a body that is not JSON, throws JSONException and ends in the
                    // generic error toast.
                    JSONObject json = new JSONObject(new String(tokenBytes));
                    boolean result = json.getBoolean("result");
                    // A well-formed reply with result false is a refusal from the server, so it
                    // gets the sign-up error toast rather than the generic one.
                    if (!result) {
                        final SignUpContract.View boundView = view;
                        if (boundView != null)
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) return;
                                    view.hideProgressDialog();
                                    view.showSignUpErrorToast();
                                }
                            });
                        return;
                    }
                    csrfToken = json.getString("key");
                } catch (JSONException e) {
                    final SignUpContract.View boundView = view;
                    if (boundView != null)
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) return;
                                view.hideProgressDialog();
                                view.showOccurredErrorToast();
                            }
                        });
                    return;
                }

                // The token parsed above is passed along with the form values; the call happens
                // only after result was true and "key" was read.
                byte[] signUpBytes = remoteAPI.signUp(username, password, email, csrfToken, true);
                if (signUpBytes == null) {
                    final SignUpContract.View boundView = view;
                    if (boundView != null)
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) return;
                                view.hideProgressDialog();
                                view.showConnectionErrorToast();
                            }
                        });
                    return;
                }

                int userId;

                try {
                    // On success the reply must carry an integer "id"; without it getInt throws
                    // and the generic toast is shown, and nothing is saved.
                    JSONObject json = new JSONObject(new String(signUpBytes));
                    boolean result = json.getBoolean("result");
                    if (!result) {
                        // Only the first message of one field is shown, picked in the order email,
                        // username, password, terms. An "errors" object with none of these ends in
                        // the JSONException handler below, which shows the generic error toast.
                        if (json.has("errors")) {
                            JSONObject errors = json.getJSONObject("errors");
                            JSONArray errorArr;
                            if (errors.has("email"))
                                errorArr = errors.getJSONArray("email");
                            else if (errors.has("username"))
                                errorArr = errors.getJSONArray("username");
                            else if (errors.has("password"))
                                errorArr = errors.getJSONArray("password");
                            else if (errors.has("terms"))
                                errorArr = errors.getJSONArray("terms");
                            else
                                throw new JSONException("errors");

                            // Takes the first entry only. For
                            // {"result":false,"errors":{"username":["taken"],"password":["too
                            // short"]}} the toast reads "taken". An empty array throws
                            // JSONException and falls through to the generic toast.
                            final String message = errorArr.get(0).toString();
                            final SignUpContract.View boundView = view;
                            if (boundView != null)
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) return;
                                        view.hideProgressDialog();
                                        view.showSignUpErrorToast(message);
                                    }
                                });
                        } else {
                            // A refusal without an "errors" object shows the sign-up toast that
                            // has no message.
                            final SignUpContract.View boundView = view;
                            if (boundView != null)
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) return;
                                        view.hideProgressDialog();
                                        view.showSignUpErrorToast();
                                    }
                                });
                        }
                        return;
                    }
                    userId = json.getInt("id");
                } catch (JSONException e) {
                    final SignUpContract.View boundView = view;
                    if (boundView != null)
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) return;
                                view.hideProgressDialog();
                                view.showOccurredErrorToast();
                            }
                        });
                    return;
                }

                // Credentials, token and id are stored before anything is shown, so they persist
                // even when no view is bound.
                userRepository.saveState(userId, csrfToken, username, password, email);
                // The email is recorded separately, in addition to the saved state.
                userRepository.addUserWhoSignUpInApp(email);

                final SignUpContract.View boundView = view;
                if (boundView != null)
                    boundView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) return;
                            // The next screen is opened before the dialog is hidden, both in one
                            // UI-thread task.
                            view.openSplashActivity();
                            view.hideProgressDialog();
                        }
                    });
            }
        });
    }
}
