/*
 * Shows a message and a button that ask the user to enable the VPN, and records the user's
 * permission once it is given. Tapping the button asks VPNManager for a preparation intent. A
 * non-null intent is started for a result under ENABLE_VPN_PROFILE, and an OK result arrives in
 * onActivityResult. A null intent is treated as permission already given. Both paths reach
 * vpnGranted, which saves the flag and then tells the parent view.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.prepare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import net.braretro.androidvpn.Errors;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.BaseFragment;
import net.braretro.androidvpn.modules.main.MainActivity;

public class VPNPrepareFragment extends BaseFragment<MainActivity> {

    /**
     * Request code that links the result of the system VPN prompt back to onActivityResult.
     */
    private static final int ENABLE_VPN_PROFILE = 1;
    private VPNManager vpnManager;
    private AlertDialog alertDialog;

    @Override
    protected void destroyDI() {

    }

    @Override
    protected void initDI() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_content_message_enable_vpn, container, false);

        Button enableVpnButton = v.findViewById(R.id.enable_vpn_button);
        TextView enableVpnMessage = v.findViewById(R.id.enable_vpn_message);

        // The message resource is a format string that takes the brand name as its argument.
        enableVpnMessage.setText(getString(R.string.enable_vpn_message, getString(R.string.app_brand)));
        enableVpnButton.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The click listener uses both objects, so a tap works only after the activity has been
        // created.
        vpnManager = new VPNManager(getActivity());
        alertDialog = new AlertDialog(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ENABLE_VPN_PROFILE: {
                // Only an OK result records permission; a cancelled prompt leaves the screen as it
                // is.
                if (resultCode == Activity.RESULT_OK) {
                    vpnGranted();
                }
            }
        }
    }

    private void vpnGranted() {
        // A new repository over the default shared preferences is built for each grant.
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(PreferenceManager.getDefaultSharedPreferences(getActivity())));
        userRepository.setVPNAllowed();
        // The parent is told only after the allowed flag has been written.
        parentView.vpnPrepared();
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.enable_vpn_button: {
                    Intent intent = vpnManager.prepareVPNService();
                    // A null intent means no prompt is needed, so permission is recorded straight
                    // away.
                    if (intent != null) {
                        try {
                            startActivityForResult(intent, ENABLE_VPN_PROFILE);
                        } catch (ActivityNotFoundException ex) {
                            // With no activity to show the prompt, the failure is logged and an
                            // error dialog is shown; nothing is granted.
                            Crashlytics.log("Device haven't vpn activity: " + ex);
                            alertDialog.showErrorDialog(Errors.ACTIVITY_ENABLING_VPN_NOT_FOUND);
                        }
                    } else {
                        vpnGranted();
                    }
                    break;
                }
            }
        }
    };
}
