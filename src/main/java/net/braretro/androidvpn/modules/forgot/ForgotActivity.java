/*
 * Password-reset screen: it reads the email the user typed and, when the reset button is pressed,
 * hands it to the presenter. The presenter then drives the screen through the View callbacks: a
 * blocking spinner, error toasts, or a success dialog whose OK button closes the screen. The
 * presenter must be supplied through setPresenter before onCreate runs, because onCreate binds
 * this screen to it at once, and destroyDI unbinds it again.
 */
package net.braretro.androidvpn.modules.forgot;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.di.ForgotModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.utils.AndroidUtils;

public class ForgotActivity extends BaseActivity
        implements ForgotContract.View {


    /**
     * Created in prepareUI and reused for every attempt. It is dismissed only in destroyDI.
     */
    private ProgressDialog progressDialog;
    private EditText emailEditText;
    private ForgotContract.Presenter presenter;

    @Override
    protected void initDI() {
        ForgotModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        // Once unbound, the presenter skips UI callbacks from requests that finish after this
        // screen is gone. The progress dialog is dismissed so its window goes with the screen.
        presenter.unbindView();
        progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_activity);
        // Binding happens before prepareUI, but nothing reaches the presenter until the button is
        // clicked, so the dialog exists by the time any callback uses it.
        presenter.bindView(this);

        prepareUI();
    }

    private void prepareUI() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_label));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the back key cannot remove the spinner. It stays up until the
        // presenter calls hideProgressDialog.
        progressDialog.setCancelable(false);

        prepareEmailEditText();
        prepareForgotButton();
    }

    private void prepareEmailEditText() {
        emailEditText = findViewById(R.id.email_input);
    }

    private void prepareForgotButton() {
        Button forgotButton = findViewById(R.id.forgot_button);
        forgotButton.setOnClickListener(onClickListener);
    }

    @Override
    public void showInvalidEmailToast() {
        showToast(R.string.email_invalid_signup);
    }

    @Override
    public void showSuccessDialog() {
        String title = AndroidUtils.getString(R.string.success);
        String message = AndroidUtils.getString(R.string.forgot_password_success_message);

        // The dialog's OK button finishes this activity, so a successful request ends the screen.
        new AlertDialog(this)
                .configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void showConnectionErrorToast() {
        showToast(R.string.connection_error);
    }

    @Override
    public void showForgotErrorToast() {
        showToast(R.string.forgot_error);
    }

    /**
     * Shows text supplied by the server as is, rather than a string resource.
     */
    @Override
    public void showForgotErrorToast(String messageLabel) {
        Toast.makeText(this, messageLabel, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showOccurredErrorToast() {
        showToast(R.string.error_occurred_try_later);
    }

    @Override
    public void showProgressDialog() {
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        // hide keeps the dialog so a later attempt can show it again; dismiss is left to
        // destroyDI.
        progressDialog.hide();
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Injection point for the presenter. It has to be called before onCreate, which calls bindView
     * on it.
     */
    public void setPresenter(ForgotContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * One shared listener that checks the view id, so only the reset button triggers a request. It
     * reads the field's current text at click time.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.forgot_button == view.getId()) {
                presenter.onForgot(emailEditText.getText().toString());
            }
        }
    };
}
