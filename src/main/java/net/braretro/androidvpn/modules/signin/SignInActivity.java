/*
 * Sign-in screen: reads username and password, hands them to the bound presenter, and reacts to
 * its callbacks by showing toasts, a blocking spinner, or opening the main screen. The presenter
 * is bound in onCreate and unbound in destroyDI, and every result arrives through the
 * SignInContract.View methods. A local counter of rejected logins gates sign-in: once it reaches
 * the limit, the next attempt shows a CaptchaDialog, and a correct answer resets the counter and
 * retries. The sign-in button stays enabled only while the terms checkbox is checked.
 */
package net.braretro.androidvpn.modules.signin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.CaptchaDialog;
import net.braretro.androidvpn.core.view.MaterialEditText;
import net.braretro.androidvpn.di.SignInModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.forgot.ForgotActivity;
import net.braretro.androidvpn.modules.main.MainAssembly;
import net.braretro.androidvpn.modules.signup.SignUpActivity;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.PasswordTouchListener;

public class SignInActivity extends BaseActivity
        implements SignInContract.View, CaptchaDialog.CaptchaDialogListener {

    /**
     * Number of rejected logins allowed before a captcha is required; with 2, attempts fail to 1,
     * then to 2, and the third attempt opens the captcha instead of calling the presenter.
     */
    private static final int COUNT_OF_TRYING_SING_IN = 2;

    private MaterialEditText usernameInput;
    private MaterialEditText passwordInput;
    private CheckBox termsCheckbox;
    private Button signInButton;
    private ProgressDialog progressDialog;
    private SignInContract.Presenter presenter;
    /**
     * Only showIncorrectUsernameOrPasswordToast increments this, so connection and other errors
     * never lead to a captcha; onEnterRightCaptcha resets it to 0.
     */
    private int countOfTryingSignIn = 0;

    /**
     * Shared by the sign-in button, the sign-up link and the forgot-password link, dispatching on
     * view id; any other id does nothing.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (R.id.signin_button == id) {
                hideSoftKeyboard();
                onAuth();
            } else if (R.id.signup == id) {
                openSignUpActivity();
            } else if (R.id.forgot_password == id) {
                openForgotActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);

        // The presenter must already have been set through setPresenter by this point, or this
        // call throws.
        presenter.bindView(this);

        prepareUI();
    }

    @Override
    protected void initDI() {
        SignInModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        presenter.unbindView();
    }

    /**
     * Called by CaptchaDialog after a correct answer; clearing the count lets onAuth go straight
     * to the presenter with the current field contents.
     */
    @Override
    public void onEnterRightCaptcha() {
        countOfTryingSignIn = 0;
        onAuth();
    }

    /**
     * prepareLoginButton runs before prepareTermsCheckbox, so signInButton is assigned before the
     * checkbox listener can use it.
     */
    private void prepareUI() {
        prepareLoadingDialog();

        prepareUsernameInput();
        preparePasswordInput();
        prepareLoginButton();
        prepareSignUpButton();
        prepareForgotButton();

        prepareTermsCheckbox();
    }

    private void prepareTermsCheckbox() {
        termsCheckbox = findViewById(R.id.terms_checkbox);
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the button's enabled state equal to the checkbox; the state before any
                // change comes from the layout.
                signInButton.setEnabled(isChecked);
            }
        });

        // The terms string is formatted with the first two entries, so the presenter must return
        // at least two URLs; LinkMovementMethod makes the links in the resulting HTML respond to
        // taps.
        String[] urls = presenter.getTermsAnsPrivacyPolicyURLS();
        TextView termsText = findViewById(R.id.terms_text);
        termsText.setOnClickListener(onClickListener);
        termsText.setText(SignUpActivity.fromHtml(getString(R.string.signup_terms, urls[0], urls[1])));
        termsText.setClickable(true);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void prepareUsernameInput() {
        usernameInput = findViewById(R.id.username_input);

        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });
    }

    private void preparePasswordInput() {
        passwordInput = findViewById(R.id.password_input);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard acts like the button, but only when the terms are
                // accepted; returning true consumes the action even when nothing is sent.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    if (termsCheckbox.isChecked()) {
                        onAuth();
                    }
                    return true;
                }
                return false;
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });

        // Draws the eye icon at the right edge; touches on the field are handled by
        // PasswordTouchListener.
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        passwordInput.setOnTouchListener(new PasswordTouchListener());
    }

    private void prepareLoginButton() {
        signInButton = findViewById(R.id.signin_button);
        signInButton.setOnClickListener(onClickListener);
    }

    private void prepareSignUpButton() {
        TextView signUp = findViewById(R.id.signup);
        signUp.setOnClickListener(onClickListener);
    }

    private void prepareForgotButton() {
        TextView forgot = findViewById(R.id.forgot_password);
        forgot.setOnClickListener(onClickListener);
    }

    private void prepareLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_label));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so Back cannot close the spinner; only dismissLoadingDialog does.
        progressDialog.setCancelable(false);
    }

    private void onAuth() {
        // Past the limit, shows the captcha instead of sending; otherwise passes the untrimmed
        // field text to the presenter, which checks for empty values.
        if (countOfTryingSignIn >= COUNT_OF_TRYING_SING_IN) {
            new CaptchaDialog(this, this).show();
        } else {
            presenter.onAuth(usernameInput.getText().toString(), passwordInput.getText().toString());
        }
    }

    private void openSignUpActivity() {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    private void openForgotActivity() {
        Intent intent = new Intent(this, ForgotActivity.class);
        startActivity(intent);
    }

    public void showToast(int messageKey) {
        // Resolves the string resource through AndroidUtils and shows it as a long toast.
        Toast.makeText(this, AndroidUtils.getString(messageKey), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoadingDialog() {
        progressDialog.show();
    }

    @Override
    public void dismissLoadingDialog() {
        progressDialog.dismiss();
    }

    /**
     * Uses the window token of the root layout, so the keyboard closes whichever field had focus.
     */
    public void hideSoftKeyboard() {
        View rootView = findViewById(R.id.parent_layout);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    @Override
    public void openMainActivity() {
        Intent startActivityIntent = MainAssembly.assemble(this, false);
        startActivity(startActivityIntent);
        // Finishing removes sign-in from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    public void showIncorrectUsernameOrPasswordToast() {
        showToast(R.string.username_or_password_incorrect);
        // The count is raised only after the presenter reports bad credentials, so the captcha
        // threshold tracks rejected logins alone.
        countOfTryingSignIn++;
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
    public void showEmptyUsernameToast() {
        showToast(R.string.username_is_empty_label);
    }

    @Override
    public void showEmptyPasswordToast() {
        showToast(R.string.password_is_empty_label);
    }

    /**
     * Injection point for the presenter; must run before onCreate reaches bindView.
     */
    public void setPresenter(SignInContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
