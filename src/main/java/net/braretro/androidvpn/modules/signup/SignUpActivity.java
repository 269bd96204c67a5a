/*
 * Sign-up screen: collects username, email, password, confirmation and terms acceptance and passes
 * all five to the bound presenter in one onSignUp call, with no checks of its own. The presenter
 * answers through the SignUpContract.View methods, which show toasts, show or hide a blocking
 * spinner, or move to the splash screen. The presenter is bound in onCreate and unbound in
 * destroyDI, which also dismisses the dialog. The static fromHtml helper renders the HTML terms
 * text here and on the sign-in screen.
 */
package net.braretro.androidvpn.modules.signup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.MaterialEditText;
import net.braretro.androidvpn.di.SignUpModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;
import net.braretro.androidvpn.utils.PasswordTouchListener;

public class SignUpActivity extends BaseActivity
        implements SignUpContract.View {

    private MaterialEditText usernameEditText;
    private MaterialEditText emailEditText;
    private MaterialEditText passwordEditText;
    private MaterialEditText confirmPasswordEditText;
    private CheckBox checkbox;

    private SignUpContract.Presenter presenter;
    private ProgressDialog progressDialog;

    /**
     * Tapping the terms text flips the checkbox, so the whole sentence acts as its label; the
     * sign-up button sends the current field text and checkbox state as they are.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (R.id.terms_text == id) {
                checkbox.setChecked(!checkbox.isChecked());
            } else if (R.id.signup_button == id) {
                presenter.onSignUp(usernameEditText.getText().toString(),
                        emailEditText.getText().toString(),
                        passwordEditText.getText().toString(),
                        confirmPasswordEditText.getText().toString(),
                        checkbox.isChecked());
            }
        }
    };

    @Override
    protected void initDI() {
        SignUpModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        presenter.unbindView();
        // A hidden dialog is still attached; dismissed here so its window goes with the screen.
        progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        // The presenter must already have been set through setPresenter, or this call throws.
        presenter.bindView(this);

        prepareUI();
    }

    private void prepareUI() {
        // Created once and reused: showProgressDialog shows it, hideProgressDialog hides it, and
        // destroyDI dismisses it; setCancelable(false) keeps Back from closing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_label));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        prepareUsernameEditText();
        prepareEmailEditText();
        preparePasswordEditText();
        prepareConfirmPasswordEditText();
        prepareCheckboxView();
        prepareSignUpButton();
    }

    private void prepareUsernameEditText() {
        usernameEditText = findViewById(R.id.username_input);

        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });
    }

    private void prepareEmailEditText() {
        emailEditText = findViewById(R.id.email_input);

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });
    }

    private void preparePasswordEditText() {
        passwordEditText = findViewById(R.id.password_input);

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });

        // Both password fields draw the eye icon at the right edge and hand touches to a
        // PasswordTouchListener.
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        passwordEditText.setOnTouchListener(new PasswordTouchListener());
    }

    private void prepareConfirmPasswordEditText() {
        confirmPasswordEditText = findViewById(R.id.conf_password_input);

        confirmPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });

        confirmPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        confirmPasswordEditText.setOnTouchListener(new PasswordTouchListener());
    }

    private void prepareCheckboxView() {
        checkbox = findViewById(R.id.terms_checkbox);
        TextView termsText = findViewById(R.id.terms_text);
        termsText.setOnClickListener(onClickListener);
        String[] urls = presenter.getTermsAnsPrivacyPolicyURLS();
        // Formats the terms resource with the first two URLs, so the array must hold at least two;
        // LinkMovementMethod lets the links respond to taps, while taps elsewhere go to the click
        // listener that toggles the checkbox.
        termsText.setText(fromHtml(getString(R.string.signup_terms, urls[0], urls[1])));
        termsText.setClickable(true);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void prepareSignUpButton() {
        Button signUpButton = findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(onClickListener);
    }

    /**
     * Uses the root layout's window token, so the keyboard closes whichever field had focus.
     */
    public void hideSoftKeyboard() {
        View rootView = findViewById(R.id.parent_layout);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // On API 24 and later uses the overload that takes FROM_HTML_MODE_LEGACY; older versions
        // only have the deprecated single-argument form, whose warning is suppressed above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public void showAcceptTermsToast() {
        showToast(R.string.accept_terms);
    }

    @Override
    public void showUsernameInvalidToast() {
        showToast(R.string.username_invalid_signup);
    }

    @Override
    public void showPasswordInvalidToast() {
        showToast(R.string.password_invalid_signup);
    }

    @Override
    public void openSplashActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, if SplashActivity is already in the task, the activities above it, this
        // one included, are closed; otherwise it starts on top. This activity does not call finish
        // itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void showOccurredErrorToast() {
        showToast(R.string.error_occurred_try_later);
    }

    @Override
    public void showConnectionErrorToast() {
        showToast(R.string.connection_error);
    }

    @Override
    public void showSignUpErrorToast() {
        showToast(R.string.signup_error);
    }

    @Override
    public void showSignUpErrorToast(String message) {
        // Shows the given text as is, unlike the other toasts, which take string resources.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showInvalidEmailToast() {
        showToast(R.string.email_invalid_signup);
    }

    @Override
    public void showInvalidConfirmPassword() {
        showToast(R.string.confirmPasswordInvalidSignup);
    }

    private void showToast(int messageId) {
        // Passes the resource id straight to Toast.makeText, unlike the sign-in screen, which
        // resolves text through AndroidUtils.
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgressDialog() {
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        // hide keeps the dialog attached so the next showProgressDialog can reuse it.
        progressDialog.hide();
    }

    /**
     * Injection point for the presenter; must run before onCreate binds it.
     */
    public void setPresenter(SignUpContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
