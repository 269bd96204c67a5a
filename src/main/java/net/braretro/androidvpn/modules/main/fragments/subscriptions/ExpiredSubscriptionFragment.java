/*
 * Shows a subscription that has already ended: its type name and how long ago it ended, in the
 * largest nonzero unit of days, hours or minutes. The model comes from the SUBSCRIPTION argument
 * set by ExpiredSubscriptionAssembly. Without a model, the layout is returned with its labels as
 * inflated. Unit wording follows SubscriptionTimeUtils.eningType, as on the active-subscription
 * screen.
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
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.modules.BaseFragment;
import net.braretro.androidvpn.modules.main.MainContract;
import net.braretro.androidvpn.utils.AndroidUtils;

public class ExpiredSubscriptionFragment extends BaseFragment<MainContract.View> {

    public static final String SUBSCRIPTION = "SUBSCRIPTION";
    public static final String SUBSCRIPTIONS = "SUBSCRIPTIONS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expired_subscription, container, false);
        // Null unless the fragment was built by ExpiredSubscriptionAssembly.
        Bundle args = getArguments();

        TextView timeEnd = view.findViewById(R.id.time_end);
        TextView subscriptionType = view.findViewById(R.id.subscription_type);
        SubscriptionModel model = args.getParcelable(SUBSCRIPTION);
        if (model == null) {
            return view;
        }
        // diff is negative once the end time has passed, and Java's / and % keep that sign, so
        // each part is made positive. Example: an end 3 days 5 hours ago gives diff -277200. That
        // yields days -3, abs 3; remainder -18000, so hours -5, abs 5; and minutes 0.
        long diff = model.timeEnd - (System.currentTimeMillis() / 1000);
        long days = Math.abs(diff / 86400);
        long hours = Math.abs((diff % 86400) / 3600);
        long min = Math.abs((diff % 3600) / 60);

        // No fallback branch follows, so if under a minute has passed, value stays empty inside
        // the sentence.
        String value = "";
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
        }

        // The unit phrase is placed into the expired_time_ago format string.
        timeEnd.setText(String.format(AndroidUtils.getString(R.string.expired_time_ago), value));
        subscriptionType.setText(model.typeName);

        return view;
    }

    /**
     * Nothing to inject; the fragment reads only its arguments.
     */
    @Override
    protected void initDI() {

    }

    @Override
    protected void destroyDI() {

    }

    public static final class ExpiredSubscriptionAssembly {
        /**
         * Stores the model and the list. The list is cast to ArrayList, so any other List
         * implementation throws ClassCastException here.
         */
        public static ExpiredSubscriptionFragment assemble(SubscriptionModel model, List<SubscriptionModel> subscriptions) {
            ExpiredSubscriptionFragment expiredSubscriptionFragment = new ExpiredSubscriptionFragment();

            Bundle args = new Bundle();
            args.putParcelable(SUBSCRIPTION, model);
            args.putParcelableArrayList(SUBSCRIPTIONS, (ArrayList<SubscriptionModel>) subscriptions);

            expiredSubscriptionFragment.setArguments(args);

            return expiredSubscriptionFragment;
        }
    }
}
