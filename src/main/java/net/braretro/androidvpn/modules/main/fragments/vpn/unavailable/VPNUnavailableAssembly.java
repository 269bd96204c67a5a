/*
 * Builds VPNUnavailableFragment instances with their argument Bundle for two cases, an expired
 * subscription and no subscription at all. The fragment reads these same keys in onCreateView.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.unavailable;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.data.models.SubscriptionModel;

public class VPNUnavailableAssembly {
    public static VPNUnavailableFragment assembleExpired(SubscriptionModel subscription, List<SubscriptionModel> subscriptions) {
        VPNUnavailableFragment fragment = new VPNUnavailableFragment();
        Bundle args = new Bundle();
        args.putBoolean(VPNUnavailableFragment.IS_EXPIRED, true);
        args.putParcelable(VPNUnavailableFragment.SUBSCRIPTION, subscription);
        // The list must be an ArrayList at runtime, or this cast throws ClassCastException.
        args.putParcelableArrayList(VPNUnavailableFragment.SUBSCRIPTIONS, (ArrayList<SubscriptionModel>) subscriptions);
        fragment.setArguments(args);
        return fragment;
    }

    public static VPNUnavailableFragment assembleNoSubscriptions() {
        VPNUnavailableFragment fragment = new VPNUnavailableFragment();
        Bundle args = new Bundle();
        // No subscription keys are stored, because the fragment reads them only when IS_EXPIRED is
        // true.
        args.putBoolean(VPNUnavailableFragment.IS_EXPIRED, false);
        fragment.setArguments(args);
        return fragment;
    }
}
