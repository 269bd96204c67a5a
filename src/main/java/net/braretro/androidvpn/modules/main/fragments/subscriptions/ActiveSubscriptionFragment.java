/*
 * Shows the user's current subscription: its type name, which opens a picker of all subscriptions
 * when tapped, and the time left until it ends. ActiveSubscriptionAssembly writes the current
 * model and the full list into fragment arguments. onCreateView reads them, and the click handler
 * depends on that having happened. The remaining time is shown in one unit only (days, hours or
 * minutes), worded by SubscriptionTimeUtils.eningType. Picking an entry passes it to
 * parentView.onSubscriptionChange, and the buy action goes to MainActivity.onOpenMainUrl.
 */
package net.braretro.androidvpn.modules.main.fragments.subscriptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.modules.BaseFragment;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.main.MainContract;
import net.braretro.androidvpn.utils.AndroidUtils;

public class ActiveSubscriptionFragment extends BaseFragment<MainContract.View> {

    public static final String SUBSCRIPTION = "SUBSCRIPTION";
    public static final String SUBSCRIPTIONS = "SUBSCRIPTIONS";
    /**
     * Set in onCreateView from the SUBSCRIPTION argument. Its id decides which list entry the
     * picker preselects.
     */
    private SubscriptionModel currentSubscription;
    private List<SubscriptionModel> subscriptions;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.subscription_type) {
                showSelectSubscriptionAlert();
            }
        }
    };

    /**
     * Preselects the entry whose id equals the current subscription's id. If none matches, index 0
     * stays selected; if several match, the last one wins.
     */
    private void showSelectSubscriptionAlert() {
        List<String> subscriptionsName = new ArrayList<>();
        int choice = 0;
        for (int x = 0; x < subscriptions.size(); x++) {
            SubscriptionModel subscriptionModel = subscriptions.get(x);
            subscriptionsName.add(subscriptionModel.typeName);
            if (currentSubscription.id == subscriptionModel.id) {
                choice = x;
            }
        }
        AlertDialog alertDialog = new AlertDialog(getActivity());
        alertDialog.showListSubscriptions(choice, subscriptionsName, new AlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                // which indexes subscriptions directly, so the name list above must stay in the
                // same order as subscriptions.
                parentView.onSubscriptionChange(subscriptions.get(which));
            }
        }, new AlertDialog.BuySubscriptionCallback() {
            @Override
            public void onBuy() {
                // A null activity means the fragment is no longer attached, so the call is
                // skipped. Otherwise the host is cast to MainActivity, which must be its type.
                if (getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.onOpenMainUrl();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_active_subscription, container, false);

        Bundle args = getArguments();
        // getArguments is null unless the fragment came from ActiveSubscriptionAssembly, so
        // creating it any other way fails here.
        currentSubscription = args.getParcelable(SUBSCRIPTION);
        subscriptions = args.getParcelableArrayList(SUBSCRIPTIONS);

        TextView subscriptionType = rootView.findViewById(R.id.subscription_type);
        subscriptionType.setOnClickListener(onClickListener);
        subscriptionType.setText(currentSubscription.typeName.toUpperCase());

        TextView timeEnd = rootView.findViewById(R.id.expired_time_label);
        // timeEnd is in epoch seconds, matching currentTimeMillis divided by 1000. Example: diff
        // 93784 gives days 1, hours 7384/3600 = 2 and min 184/60 = 3. Only the largest nonzero
        // unit is shown, here 1 day.
        long diff = currentSubscription.timeEnd - (System.currentTimeMillis() / 1000);
        long days = diff / 86400;
        long hours = (diff % 86400) / 3600;
        long min = (diff % 3600) / 60;

        String value = "";
        // eningType picks the string: 0 for counts ending in 1 except 11 (1, 21), 1 for endings 2
        // to 4 except 12 to 14 (3, 22), and 2 for the rest (5, 12, 25).
        if (days > 0) {
            int eningType = SubscriptionTimeUtils.eningType(days);
            if (eningType == 0) {
                value = String.format(AndroidUtils.getString(R.string.day_suffix_1), days);
            } else if (eningType == 1) {
                value = String.format(AndroidUtils.getString(R.string.day_suffix_2_4), days);
            } else if (eningType == 2) {
                value = String.format(AndroidUtils.getString(R.string.day_suffix_decimal_and5_365), days);
            }
        } else if (hours > 0) {
            int eningType = SubscriptionTimeUtils.eningType(hours);
            if (eningType == 0) {
                value = String.format(AndroidUtils.getString(R.string.hour_suffix_1), hours);
            } else if (eningType == 1) {
                value = String.format(AndroidUtils.getString(R.string.hour_suffix2_4), hours);
            } else if (eningType == 2) {
                value = String.format(AndroidUtils.getString(R.string.hour_suffix_decimal_and_5_365), hours);
            }
        } else if (min > 0) {
            int eningType = SubscriptionTimeUtils.eningType(min);
            if (eningType == 0) {
                value = String.format(AndroidUtils.getString(R.string.min_suffix_1), min);
            } else if (eningType == 1) {
                value = String.format(AndroidUtils.getString(R.string.minSuffix2_4), min);
            } else if (eningType == 2) {
                value = String.format(AndroidUtils.getString(R.string.min_suffix_decimal_and_5_365), min);
            }
        } else {
            // Reached when diff is under 60 seconds or not positive. With 0 to 59 seconds left,
            // min is 0.
            value = String.format(AndroidUtils.getString(R.string.min_suffix_0), min);
        }

        // The chosen unit phrase is inserted into the outer subscription_time_expired sentence.
        String expiredTimeText = String.format(AndroidUtils.getString(R.string.subscription_time_expired), value);
        timeEnd.setText(expiredTimeText);

        return rootView;
    }

    /**
     * Nothing to inject; the fragment takes all its data from its arguments.
     */
    @Override
    protected void initDI() {

    }

    @Override
    protected void destroyDI() {

    }

    /**
     * Builds the fragment with both arguments. The list is cast to ArrayList for the Bundle, so
     * callers must pass an ArrayList (or null) or get a ClassCastException.
     */
    public static final class ActiveSubscriptionAssembly {
        public static ActiveSubscriptionFragment assemble(SubscriptionModel activeSubscription, List<SubscriptionModel> subscriptions) {
            ActiveSubscriptionFragment fragment = new ActiveSubscriptionFragment();

            Bundle args = new Bundle();
            args.putParcelable(SUBSCRIPTION, activeSubscription);
            args.putParcelableArrayList(SUBSCRIPTIONS, (ArrayList<SubscriptionModel>) subscriptions);
            fragment.setArguments(args);

            return fragment;
        }
    }
}
