/*
 * Startup screen that applies the stored language, shows a progress indicator and lets the
 * presenter decide whether to go to the main screen or to sign-in. onCreate binds the view and
 * starts onUpdateData. The presenter then calls back into the show and open methods, and each
 * error dialog's buttons either retry onUpdateData, call onReAuth or jump to sign-in. destroyDI
 * unbinds the view so late background results are dropped.
 */
package net.braretro.androidvpn.modules.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.di.SplashModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.main.MainAssembly;
import net.braretro.androidvpn.modules.signin.SignInActivity;
import net.braretro.androidvpn.services.LocaleManager;
import net.braretro.androidvpn.utils.AndroidUtils;

public class SplashActivity extends BaseActivity implements SplashContract.View {

    /**
     * Provided through setPresenter. It must be set before onCreate reaches getLanguage, or that
     * call throws NullPointerException.
     */
    private SplashContract.Presenter presenter;

    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected void initDI() {
        SplashModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        // Clearing the presenter's view makes its pending UI-thread tasks return without touching
        // this activity.
        presenter.unbindView();
    }

    public void setPresenter(SplashContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the layout is inflated after the language change.
        new LocaleManager(this).changeLanguage(this, presenter.getLanguage());
        setContentView(R.layout.activity_splash);

        // Must precede bindView and onUpdateData: onUpdateData calls showProgress right away,
        // which would hit null views if prepareUI had not run.
        prepareUI();

        presenter.bindView(this);
        presenter.onUpdateData();
    }

    private void prepareUI() {
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissProgress() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    @Override
    public void openMainActivity(boolean isRunVPNAtApp) {
        startActivity(MainAssembly.assemble(this, isRunVPNAtApp));
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish();
    }

    @Override
    public void openSignInActivity() {
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    @Override
    public void showIncorrectUsernameOrPasswordDialog() {
        final String title = AndroidUtils.getString(R.string.attention_title);
        final String message = AndroidUtils.getString(R.string.re_auth_message);

        AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Lets the presenter clear stored user data and then open sign-in.
                        presenter.onReAuth();
                    }
                });

        alertDialog.show();
    }

    @Override
    public void showOccurredErrorDialog() {
        final String title = AndroidUtils.getString(R.string.attention_title);
        final String message = AndroidUtils.getString(R.string.error_occurred_try_later);

        AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retrying calls onUpdateData, which shows the progress views again before
                        // the new attempt.
                        presenter.onUpdateData();
                    }
                })
                .setNeutralButton(R.string.resign, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Goes straight to sign-in without onReAuth, so stored user data is not
                        // cleared on this path.
                        openSignInActivity();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void showConnectionErrorDialog() {
        final String title = AndroidUtils.getString(R.string.attention_title);
        final String message = AndroidUtils.getString(R.string.connection_error);

        AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Same retry as the other dialogs; no alternative is offered here.
                        presenter.onUpdateData();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void showNoInternetConnectionDialog() {
        final String title = AndroidUtils.getString(R.string.attention_title);
        final String message = AndroidUtils.getString(R.string.internet_connection_error);

        AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onUpdateData();
                    }
                });
        alertDialog.show();
    }
}
