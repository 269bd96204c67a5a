/*
 * Screen for a user with no subscription: one button that asks the hosting MainActivity to open
 * its main URL. Unlike the sibling screens, it extends the plain Fragment, takes no arguments and
 * uses no parent view.
 */
package net.braretro.androidvpn.modules.main.fragments.subscriptions;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.modules.main.MainActivity;

public class NoSubscriptionsFragment extends Fragment {

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.select_subscription_button) {
                // Skipped when the fragment is no longer attached. Otherwise the host must be a
                // MainActivity or the cast fails.
                if (getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.onOpenMainUrl();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_no_subscriptions, container, false);
        TextView selectSubscriptionButton = root.findViewById(R.id.select_subscription_button);
        selectSubscriptionButton.setOnClickListener(onClickListener);
        return root;
    }

    public static final class NoSubscriptionsAssembly {
        /**
         * There are no arguments to pass, so assembling is a plain constructor call.
         */
        public static NoSubscriptionsFragment assemble() {
            return new NoSubscriptionsFragment();
        }
    }
}
