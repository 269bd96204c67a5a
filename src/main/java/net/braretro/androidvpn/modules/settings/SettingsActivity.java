/*
 * Shows the settings screen: the presenter reads stored preferences and calls showSettings, which
 * turns them into six row models in a vertical RecyclerView. Row clicks come back through
 * settingsOnClickListener, which picks a presenter method by the row's Item tag. The presenter
 * then stores the value, or calls back into switchLanguage or showVPNWillDisconnectDialog. The
 * presenter must be set before onCreate binds this view, and destroyDI unbinds it. The back key
 * and the toolbar's left button both leave by starting the main screen.
 */
package net.braretro.androidvpn.modules.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.core.view.Toolbar;
import net.braretro.androidvpn.data.models.settings.CheckBoxSettingsModel;
import net.braretro.androidvpn.data.models.settings.ListSettingsModel;
import net.braretro.androidvpn.data.models.settings.SettingsModel;
import net.braretro.androidvpn.di.SettingsModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.main.MainAssembly;
import net.braretro.androidvpn.services.LocaleManager;

//Settings Module
public class SettingsActivity extends BaseActivity implements SettingsContracts.View {

    private LocaleManager localeManager;
    private SettingsContracts.Presenter presenter;
    private RecyclerView recyclerView;

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen; it launches the main screen, and finishAffinity
        // closes this activity and those below it in the task.
        startActivity(MainAssembly.assemble(this, false));
        finishAffinity();
    }

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Bound first because onLoadSettings below reaches back into the view through
        // showSettings; with no view bound the presenter skips that call and the list stays empty.
        presenter.bindView(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setOnClickListener(toolbarOnClickListener);
        toolbar.setTitle(getString(R.string.settings_title));
        toolbar.showSettingsBar();

        recyclerView = findViewById(R.id.settings_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        presenter.onLoadSettings();
    }

    @Override
    protected void initDI() {
        localeManager = new LocaleManager(this);
        SettingsModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        presenter.unbindView();
    }

    // Presenter

    public void setPresenter(SettingsContracts.Presenter presenter) {
        this.presenter = presenter;
    }

    // View

    @Override
    public void switchLanguage(String language) {
        // Changes the locale, then relaunches this activity without animation and finishes the
        // current one, so every string is loaded again in the new language;
        // overridePendingTransition(0, 0) hides the swap.
        localeManager.changeLanguage(this, language);
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void showSettings(boolean runAtApplicationStartup,
                             boolean connectToVPNAtApplicationStartup,
                             boolean connectToBestServerAtConnection,
                             boolean sendErrorsAndCrashReports,
                             String protocol,
                             String language) {

        // Array order is the on-screen row order. Each model carries an Item tag that the click
        // listener switches on, so the tag, not the position, decides which preference a click
        // changes.
        SettingsModel[] settingsModels = {
                new CheckBoxSettingsModel(getString(R.string.run_application_at_system_sturtup), runAtApplicationStartup, SettingsModel.Item.RUN_APP_AT_SYSTEM_STARTUP),
                new CheckBoxSettingsModel(getString(R.string.run_vpn_at_application_sturtup), connectToVPNAtApplicationStartup, SettingsModel.Item.RUN_VPN_AT_APP_STARTUP),
                new CheckBoxSettingsModel(getString(R.string.check_servers_at_application_startup), connectToBestServerAtConnection, SettingsModel.Item.CHECK_SERVERS_AT_SYSTEM_STARTUP),
                new CheckBoxSettingsModel(getString(R.string.send_errors_report_application), sendErrorsAndCrashReports, SettingsModel.Item.SEND_ERROR_REPORT),
                new ListSettingsModel(getString(R.string.protocol), protocol, SettingsModel.Item.PROTOCOL),
                new ListSettingsModel(getString(R.string.language), language, SettingsModel.Item.LANGUAGE),
        };

        // A new adapter is set on each call, so calling showSettings again rebuilds every row from
        // the given values.
        recyclerView.setAdapter(new SettingsAdapter(this, Arrays.asList(settingsModels), settingsOnClickListener));
    }

    private void finishAndStartActivityWithViewState() {
        startActivity(MainAssembly.assemble(this, false));
        finishAffinity();
    }

    @Override
    public void showVPNWillDisconnectDialog(String protocol) {
        String title = getString(R.string.attention_title);
        String message = getString(R.string.vpn_will_be_disconnected_continue);

        // OK stops the VPN first and only then stores the new protocol; Cancel passes a null
        // listener, so the dialog just closes and nothing is stored.
        new AlertDialog(this)
                .configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.stopVPN();
                        presenter.onProtocolSelected(protocol);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ClickListeners

    private final View.OnClickListener toolbarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the left button reacts; clicks with any other id fall through the switch and do
            // nothing.
            switch (view.getId()) {
                case R.id.left_button: {
                    finishAndStartActivityWithViewState();
                }
            }
        }
    };

    private final SettingsAdapter.OnClickListener settingsOnClickListener = new SettingsAdapter.OnClickListener() {
        @Override
        public void onClickCheckBox(SettingsModel settingsModel, boolean isChecked) {
            // Each checkbox tag maps to one presenter setter that receives the new state, e.g.
            // unticking the error-report row calls onSendErrorReportChecked(false).
            if (settingsModel.getItem() == SettingsModel.Item.RUN_APP_AT_SYSTEM_STARTUP) {
                presenter.onRunAppAtSystemChecked(isChecked);
            } else if (settingsModel.getItem() == SettingsModel.Item.RUN_VPN_AT_APP_STARTUP) {
                presenter.onRunVPNAtAppChecked(isChecked);
            } else if (settingsModel.getItem() == SettingsModel.Item.CHECK_SERVERS_AT_SYSTEM_STARTUP) {
                presenter.onCheckServersAtAppChecked(isChecked);
            } else if (settingsModel.getItem() == SettingsModel.Item.SEND_ERROR_REPORT) {
                presenter.onSendErrorReportChecked(isChecked);
                // Only the error-report row shows a long toast after the value is stored.
                Toast.makeText(SettingsActivity.this, R.string.error_report_apply_message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onClickList(SettingsModel settingsModel, String title) {
            // For the protocol row the title is a protocol name such as TCP; for the language row
            // the adapter passes a language code, not the shown name.
            if (settingsModel.getItem() == SettingsModel.Item.PROTOCOL) {
                presenter.onSelectionProtocol(title);
            } else if (settingsModel.getItem() == SettingsModel.Item.LANGUAGE) {
                presenter.onSelectionLanguage(title);
            }
        }
    };

}
