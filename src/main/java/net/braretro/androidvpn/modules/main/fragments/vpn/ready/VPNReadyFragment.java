/*
 * Shows the chosen VPN server and a three-position switcher. It turns switcher taps, auto start
 * and OpenVPN status updates into calls on a presenter that does the starting and stopping.
 * onCreateView fills the view from the argument bundle and hands the subscription, the double mode
 * and the current server to the presenter. The presenter must already be set, because onCreateView
 * binds to it at once. onResume registers for VpnStatus updates after a delay and may auto start;
 * onPause undoes both. Status strings map to the left, middle or right position, and the switcher
 * listener rewrites the status labels for the position it reports.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.ready;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

import net.braretro.androidvpn.Errors;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.core.view.FlagImageView;
import net.braretro.androidvpn.core.view.TripleSwitcher;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.di.VPNReadyModule;
import net.braretro.androidvpn.modules.BaseFragment;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.main.MainContract;
import net.braretro.androidvpn.modules.main.VPNDelegate;
import net.braretro.androidvpn.utils.AndroidUtils;

/**
 * Also acts as a VpnStatus listener, registered only from a delayed step in onResume until
 * onPause.
 */
public class VPNReadyFragment extends BaseFragment<MainContract.View> implements VPNReadyContracts.View, VpnStatus.StateListener {

    public final static String IS_DOUBLE_VPN = "IS_DOUBLE_VPN";
    public final static String IN_SERVER = "IN_SERVER";
    public final static String OUT_SERVER = "OUT_SERVER";
    public final static String SERVER = "SERVER";
    public final static String SUBSCRIPTION = "SUBSCRIPTION";
    public final static String IS_AUTO_START = "IS_AUTO_START";
    /**
     * Request codes that tell onActivityResult whether the system VPN prompt came from a switcher
     * tap or from auto start.
     */
    private final static int SWITCHER_ACTION_ENABLE_VPN_PROFILE = 0x5;
    private final static int AUTO_START_ENABLE_VPN_PROFILE = 0X4;
    /**
     * Bound to the looper of the thread that constructs the fragment. It posts the delayed
     * listener registration and auto start, and onPause clears every callback on it.
     */
    private final Handler handler = new Handler();
    private TripleSwitcher switcher;
    private TextView statusVPNLabel;
    private TextView statusVPNDesc;
    private AlertDialog alertDialog;
    private TextView ipServerLabel;
    private VPNManager vpnManager;
    private VPNReadyContracts.Presenter presenter;
    private boolean isAutoStart;

    /**
     * Must be called before onCreateView, which binds this view to the presenter immediately.
     */
    public void setPresenter(VPNReadyContracts.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_content_vpn_info, container, false);

        presenter.bindView(this);
        alertDialog = new AlertDialog(getActivity());
        switcher = v.findViewById(R.id.triple_switcher);
        switcher.listener = switcherListener;

        statusVPNLabel = v.findViewById(R.id.status_vpn_label);
        statusVPNDesc = v.findViewById(R.id.status_vpn_desc);
        FlagImageView shadowFlag = v.findViewById(R.id.shadow_flag);
        ImageView flagView = v.findViewById(R.id.flag_icon);
        TextView locationSever = v.findViewById(R.id.location_server_label);
        ipServerLabel = v.findViewById(R.id.ip_server_label);

        // show the disabled state labels
        stateLeft();

        // get subscription and servers
        SubscriptionModel subscription = getArguments().getParcelable(SUBSCRIPTION);
        // This is read from the arguments each time the view is created. The auto start clears only
        // the field, so a newly created view reads true again.
        isAutoStart = getArguments().getBoolean(IS_AUTO_START);
        // Chooses which server keys to read. Double mode reads IN_SERVER and OUT_SERVER and single
        // mode reads SERVER, matching what VPNReadyAssembly stores.
        boolean isDoubleVPN = getArguments().getBoolean(IS_DOUBLE_VPN);
        ServerModel currentServer;

        if (isDoubleVPN) {
            ServerModel inServer = getArguments().getParcelable(IN_SERVER);
            ServerModel outServer = getArguments().getParcelable(OUT_SERVER);

            // In double mode the out server is the current one: it drives the main flag, the
            // location and IP labels and the presenter's current server.
            currentServer = outServer;

            // Drawable names are built from the lower-cased ISO code, so an ISO code of "DE" looks
            // up "ic_flag_de".
            Drawable flag = AndroidUtils.getVectorDrawableForName("ic_flag_" + outServer.getIsoCode().toLowerCase());
            // The in server's flag goes on the shadow flag behind the main flag.
            Drawable shadowImageFlag = AndroidUtils.getVectorDrawableForName("ic_flag_" + inServer.getIsoCode().toLowerCase());

            flagView.setImageDrawable(flag);
            shadowFlag.setImageDrawable(shadowImageFlag);

            // Only double mode passes an in server to the presenter.
            presenter.setInServer(inServer);
        } else {
            currentServer = getArguments().getParcelable(SERVER);
            Drawable flag = AndroidUtils.getVectorDrawableForName("ic_flag_" + currentServer.getIsoCode().toLowerCase());
            flagView.setImageDrawable(flag);
            // Single mode has no second flag, so the shadow flag is filled with silver over the
            // flag view's drawing rectangle.
            Rect bounds = new Rect();
            flagView.getDrawingRect(bounds);
            shadowFlag.drawFillColor(AndroidUtils.getColor(R.color.silver), bounds);
        }

        // Passes the argument values to the presenter. This runs on every view creation, so a
        // recreated view sends them again.
        presenter.setCurrentSubscription(subscription);
        presenter.setDoubleVPN(isDoubleVPN);
        presenter.setCurrentServer(currentServer);

        String country = currentServer.getCountry();
        // City and country appear on two lines; a server in Paris, France shows "Paris," above
        // "France".
        locationSever.setText(currentServer.getCity() + ",\n" + country);
        ipServerLabel.setText(currentServer.getIp());

        ImageView editIpButton = v.findViewById(R.id.edit_ip_button);
        // show edit button if have paid  servers only
        if (!currentServer.isSingleInCity && presenter.hasMultiPaidServers(currentServer.getCity()) &&
                !(subscription != null && subscription.type == SubscriptionModel.DOUBLE_TYPE) &&
                !(subscription != null && subscription.type == SubscriptionModel.FREE_TYPE)) {
            // A null subscription passes both type checks. In that case the button depends only on
            // the server not being single in its city and the presenter reporting several paid
            // servers there.
            editIpButton.setImageDrawable(AndroidUtils.getVectorDrawable(R.drawable.ic_pencil_edit_button));
            editIpButton.setOnClickListener(onClickListener);
        } else {
            editIpButton.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When VpnStatus.isContain reports this fragment, the presenter is marked as started.
        // Otherwise the presenter's started flag is left unchanged.
        if (VpnStatus.isContain(this)) {
            presenter.setStarted(true);
        }

        // Registration waits 300 ms and the auto start below waits 700 ms on the same handler, so
        // registration always runs first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStatus.addStateListener(VPNReadyFragment.this);
            }
        }, 300L);

        if (isAutoStart) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared when the start runs, so that a later resume in this view does not
                    // prompt again, while a pause before it lets the next resume post it again.
                    isAutoStart = false;
                    // A null intent starts the VPN directly. Otherwise the result of the system
                    // prompt comes back under AUTO_START_ENABLE_VPN_PROFILE.
                    Intent intent = vpnManager.prepareVPNService();
                    if (intent != null) {
                        try {
                            startActivityForResult(intent, AUTO_START_ENABLE_VPN_PROFILE);
                        } catch (ActivityNotFoundException ex) {
                            // With no activity to show the prompt, the failure is logged, an error
                            // dialog is shown and the switcher is not moved.
                            Crashlytics.log("Device haven't vpn activity. " + ex);
                            alertDialog.showErrorDialog(Errors.ACTIVITY_ENABLING_VPN_NOT_FOUND);
                        }
                    } else {
                        autoStartVPNAction();
                    }
                }
            }, 700);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The delayed registration and auto start are dropped; onResume posts them again.
        handler.removeCallbacksAndMessages(null);
        // Matches the delayed add in onResume.
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AUTO_START_ENABLE_VPN_PROFILE: {
                // A refused auto start does nothing, and the switcher stays where it is.
                if (resultCode == Activity.RESULT_OK) {
                    autoStartVPNAction();
                }
                break;
            }
            case SWITCHER_ACTION_ENABLE_VPN_PROFILE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Permission came from a switcher tap, so the presenter starts the VPN.
                    presenter.onStartVPN();
                } else {
                    // A cancelled prompt starts nothing, so the switcher goes back to left.
                    disconnected();
                }
                break;
            }
        }
    }

    /**
     * The switcher-tap path calls presenter.onStartVPN alone. Auto start first moves the switcher
     * to middle itself, then starts, then clears the flag.
     */
    private void autoStartVPNAction() {
        switcher.onChangePosition(TripleSwitcher.middle);
        presenter.onStartVPN();
        isAutoStart = false;
    }

    public void connecting() {
        // connecting, connected and disconnected skip the move when the switcher is already in
        // that position. Repeated status reports for the same phase therefore do not call
        // onChangePosition again.
        if (switcher.getPosition() != TripleSwitcher.middle) {
            switcher.onChangePosition(TripleSwitcher.middle);
        }
    }

    public void connected() {
        if (switcher.getPosition() != TripleSwitcher.right) {
            switcher.onChangePosition(TripleSwitcher.right);
        }
    }

    @Override
    public void disconnected() {
        if (switcher.getPosition() != TripleSwitcher.left) {
            switcher.onChangePosition(TripleSwitcher.left);
        }
    }

    @Override
    public void showSelectionSubscriptionDialog() {
        String title, message;
        title = AndroidUtils.getString(R.string.attention_title);
        message = AndroidUtils.getString(R.string.first_select_subscription);
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void showVPNWillDisconnectDialog(final List<ServerModel> servers, final int selectedIndex) {
        String title, message;
        title = AndroidUtils.getString(R.string.attention_title);
        message = AndroidUtils.getString(R.string.vpn_will_be_disconnected_continue);
        // OK passes the chosen list and index on to showNewIPServer; Cancel only closes the dialog
        // and keeps the current server.
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNewIPServer(servers, selectedIndex);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void showNewIPServer(List<ServerModel> servers, int selectedIndex) {
        // selectedIndex must lie within servers, or get throws IndexOutOfBoundsException. The new
        // server is saved, labelled and made current before parentView.stopVPN runs.
        ServerModel newServer = servers.get(selectedIndex);
        presenter.saveNewIPServer(newServer);
        ipServerLabel.setText(newServer.getIp());
        presenter.setCurrentServer(newServer);
        parentView.stopVPN();
    }

    @Override
    public void moveSwitcherToLeft() {
        // Unlike disconnected, this moves the switcher even when it is already left.
        switcher.onChangePosition(TripleSwitcher.left);
    }

    /**
     * Label sets for the left, middle and right positions. switcherListener.onStateChanged calls
     * all three, and onCreateView also calls stateLeft directly.
     */
    private void stateLeft() {
        String titleDisabledVPN = AndroidUtils.getString(R.string.vpn_disabled_title);
        statusVPNLabel.setText(titleDisabledVPN);
        String disableVPNMsg = AndroidUtils.getString(R.string.vpn_disabled_message);
        statusVPNDesc.setText(disableVPNMsg);
    }

    private void stateMiddle() {
        String titleEnablingVPN = AndroidUtils.getString(R.string.vpn_enabling_title);
        statusVPNLabel.setText(titleEnablingVPN);
        String enablingVPNMsg = AndroidUtils.getString(R.string.vpn_enabling_message);
        statusVPNDesc.setText(enablingVPNMsg);
    }

    private void stateRight() {
        String titleEnabledVPN = AndroidUtils.getString(R.string.vpn_enabled_title);
        statusVPNLabel.setText(titleEnabledVPN);
        String enabledVPNMsg = AndroidUtils.getString(R.string.vpn_enabled_message);
        statusVPNDesc.setText(enabledVPNMsg);
    }

    @Override
    public void showErrorDialog() {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.error_occurred_try_later);
        // The builder is configured first and then shown through alertDialog.show, not from the
        // builder chain as in the other dialogs.
        alertDialog.configureBuilder(title, message, false)
                .setPositiveButton(AndroidUtils.getString(android.R.string.ok), null);
        alertDialog.show();
    }

    @Override
    public void setConnectedVPN(String connectedVPN) {

    }

    @Override
    public void updateState(final String state, String logmessage, int localizedResId, final ConnectionStatus level) {
        // ignore updates while the fragment is not attached
        if (getActivity() == null) {
            return;
        }
        // Work is posted to the UI thread because it moves the switcher. The attached check comes
        // first because runOnUiThread dereferences getActivity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the presenter is not marked as started, every status update stops the VPN
                // through the delegate and puts the switcher left, whatever the state string.
                if (!presenter.isStared()) {
                    vpnDelegate.stopVPN();
                    disconnected();
                    return;
                }
                // OpenVPN state names map to switcher positions; for example, AUTH moves it to
                // middle and CONNECTED to right. Strings not listed leave the switcher unchanged.
                switch (state) {
                    case "NOPROCESS":
                    case "DISCONNECTED":
                    case "EXITING":
                        disconnected();
                        break;
                    case "CONNECTING":
                    case "TCP_CONNECT":
                    case "WAIT":
                    case "AUTH":
                    case "GET_CONFIG":
                    case "ASSIGN_IP":
                    case "ADD_ROUTES":
                    case "RECONNECTING":
                        connecting();
                        break;
                    case "CONNECTED":
                        connected();
                        break;
                }
            }
        });
    }

    /**
     * Only the edit IP button uses this listener, and only when onCreateView decided to show it.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.edit_ip_button == v.getId()) {
                presenter.onEditIPServer();
            }
        }
    };

    /**
     * onStateChanged keeps the labels in step with the position, and onClick acts on the position
     * the user tapped.
     */
    private final TripleSwitcher.Listener switcherListener = new TripleSwitcher.Listener() {
        @Override
        public void onStateChanged(int position) {
            if (TripleSwitcher.left == position) {
                stateLeft();
            } else if (TripleSwitcher.middle == position) {
                stateMiddle();
            } else if (TripleSwitcher.right == position) {
                stateRight();
            }
        }

        @Override
        public void onClick(int position) {
            // Left stops through the presenter. Middle starts, asking for VPN permission first
            // when prepareVPNService returns an intent. A tap on right does nothing here.
            if (TripleSwitcher.left == position) {
                presenter.onStopVPN();
            } else if (TripleSwitcher.middle == position) {
                Intent intent = vpnManager.prepareVPNService();
                if (intent != null) {
                    try {
                        // The prompt's result arrives under SWITCHER_ACTION_ENABLE_VPN_PROFILE,
                        // and a refusal sends the switcher back left in onActivityResult.
                        startActivityForResult(intent, SWITCHER_ACTION_ENABLE_VPN_PROFILE);
                    } catch (ActivityNotFoundException ex) {
                        Crashlytics.log("Device haven't vpn activity. Switcher action." + ex);
                        alertDialog.showErrorDialog(Errors.ACTIVITY_ENABLING_VPN_NOT_FOUND);
                    }
                } else {
                    presenter.onStartVPN();
                }
            }
        }
    };

    @Override
    protected void initDI() {
        ((MainActivity) getActivity()).vpnDelegate = vpnDelegate;
        VPNReadyModule.inject(this);
        vpnManager = new VPNManager(getActivity());
    }

    @Override
    protected void destroyDI() {
        // Pairs with presenter.bindView in onCreateView.
        presenter.unbindView();
    }

    @Override
    public void showSelectionIPsDialog(List<String> ipList, final List<ServerModel> servers, int currentIndex) {
        android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(getActivity());
        builderSingle.setTitle(AndroidUtils.getString(R.string.select_ip_server_title).toUpperCase());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.select_dialog_singlechoice);
        arrayAdapter.addAll(ipList);
        builderSingle.setNegativeButton(android.R.string.cancel, null);
        builderSingle.setSingleChoiceItems(arrayAdapter, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.onSelectedIP(servers, which);
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Handed to MainActivity in initDI and also used by updateState. Any stop through it goes to
     * presenter.onStopVPN, the same call a left switcher tap makes.
     */
    private final VPNDelegate vpnDelegate = new VPNDelegate() {
        @Override
        public void stopVPN() {
            presenter.onStopVPN();
        }
    };

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Needs an attached fragment, because getActivity is dereferenced without a check.
        getActivity().runOnUiThread(runnable);
    }
}
