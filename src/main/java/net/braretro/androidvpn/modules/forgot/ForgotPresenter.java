/*
 * Handles a password-reset request in two network steps. It first checks the email on the calling
 * thread. On the background queue it then fetches a token, parses it from the JSON reply, and
 * sends the email and token to the reset endpoint. Each outcome is posted to the UI thread of the
 * bound view, where the spinner is hidden and a toast or the success dialog is shown. The view
 * field is shared between the UI thread, which binds and unbinds it, and the worker thread, which
 * reads it. Every posted callback re-checks it for null.
 */
package net.braretro.androidvpn.modules.forgot;

import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.utils.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPresenter implements ForgotContract.Presenter {

    private final RemoteAPI remoteAPI;
    private final BackgroundQueue backgroundQueue;

    /**
     * Volatile because bindView and unbindView write it on the UI thread while the background
     * runnable reads it. Null means no screen is bound.
     */
    private volatile ForgotContract.View view;

    public ForgotPresenter(RemoteAPI remoteAPI, BackgroundQueue backgroundQueue) {
        this.remoteAPI = remoteAPI;
        this.backgroundQueue = backgroundQueue;
    }

    @Override
    public void bindView(ForgotContract.View view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        this.view = null;
    }

    @Override
    public void onForgot(final String email) {
        // Input validation
        if (view != null) {
            // An invalid email returns here before anything is queued, so no network call is made.
            if (!AndroidUtils.isValidEmail(email)) {
                view.showInvalidEmailToast();
                return;
            } else {
                view.showProgressDialog();
            }
        }

        // Both network calls and all parsing run on the background queue. Results reach the screen
        // only through runOnUiThread.
        backgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Fetch token.
                byte[] fetchReponse = remoteAPI.fetchToken();
                if (fetchReponse == null) {
                    // Copied into a local so that the null check and the runOnUiThread call use
                    // the same reference, even if unbindView runs in between.
                    final ForgotContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the screen may unbind between posting this
                                // runnable and running it.
                                if (view == null) { return; }
                                view.hideProgressDialog();
                                view.showConnectionErrorToast();
                            }
                        });
                    }
                    return;
                }
                // Parse fetch response.
                String token = null;
                try {
                    // new String(bytes) decodes with the platform default charset.
                    String jsonPayload = new String(fetchReponse);
                    JSONObject jsonObject = new JSONObject(jsonPayload);
                    // Throws JSONException if "result" is missing or not a boolean, which lands in
                    // the catch below. For example, {"result":true,"key":"abc"} yields token
                    // "abc".
                    boolean success = jsonObject.getBoolean("result");
                    if (success) {
                        token = jsonObject.getString("key");
                    } else {
                        // Fetch failed
                        final ForgotContract.View boundView = view;
                        if (boundView != null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) { return; }
                                    view.hideProgressDialog();
                                    view.showForgotErrorToast();
                                }
                            });
                        }
                        return;
                    }
                } catch(JSONException ignored) {
                    final ForgotContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.hideProgressDialog();
                                view.showOccurredErrorToast();
                            }
                        });
                    }
                    return;
                }
                // Forgot password.
                byte[] forgotResponse = remoteAPI.forgotPassword(email, token);
                if (forgotResponse == null) {
                    final ForgotContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.hideProgressDialog();
                                view.showConnectionErrorToast();
                            }
                        });
                    }
                    return;
                }
                // Parse forgotPassword response.
                try {
                    String jsonPayload = new String(forgotResponse);
                    JSONObject jsonObject = new JSONObject(jsonPayload);
                    boolean success = jsonObject.getBoolean("result");
                    if (success) {
                        final ForgotContract.View boundView = view;
                        if (boundView != null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) { return; }
                                    // The success dialog is shown before the spinner is hidden.
                                    // Its OK button then finishes the screen.
                                    view.showSuccessDialog();
                                    view.hideProgressDialog();
                                }
                            });
                        }
                    } else {
                        // A failed result with no "errors" object falls back to the generic
                        // reset-error toast.
                        if (!jsonObject.has("errors")) {
                            // Unknown error
                            final ForgotContract.View boundView = view;
                            if (boundView != null) {
                                boundView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view == null) { return; }
                                        view.hideProgressDialog();
                                        view.showForgotErrorToast();
                                    }
                                });
                            }
                            return;
                        }
                        final JSONObject errorsJSONObject = jsonObject.getJSONObject("errors");
                        if (!errorsJSONObject.has("user")) {
                            // An "errors" object without "user" throws here. The catch(Exception)
                            // below turns this into the generic reset-error toast.
                            throw new IllegalStateException();
                        }
                        // Takes the first entry of the "user" array as the message. For example,
                        // {"result":false,"errors":{"user":["x"]}} shows "x". An empty array makes
                        // get(0) throw, which ends in the generic toast.
                        final String message = errorsJSONObject.getJSONArray("user").get(0).toString();
                        final ForgotContract.View boundView = view;
                        if (boundView != null) {
                            boundView.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null) { return; }
                                    view.hideProgressDialog();
                                    view.showForgotErrorToast(message);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                    final ForgotContract.View boundView = view;
                    if (boundView != null) {
                        boundView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null) { return; }
                                view.hideProgressDialog();
                                view.showForgotErrorToast();
                            }
                        });
                    }
                }
            }
        });
    }
}
