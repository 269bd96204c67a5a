/*
 * Lets the user pick one of several subscriptions from an animated button. onCreateView creates
 * the error dialog, wires and animates the button, then reads the SUBSCRIPTIONS argument; the
 * click handler relies on all three. A pick goes to parentView.onSubscriptionChange and the buy
 * action to parentView.onOpenMainUrl. An empty list shows the NOT_FOUND_SUBSCRIPTIONS error
 * instead of a picker.
 */
package net.braretro.androidvpn.modules.main.fragments.subscriptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.Errors;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.modules.BaseFragment;
import net.braretro.androidvpn.modules.main.MainContract;

public class SeveralSubscriptionsFragment extends BaseFragment<MainContract.View> {

    public static final String SUBSCRIPTIONS = "SUBSCRIPTIONS";
    private List<SubscriptionModel> subscriptions;
    /**
     * Created once in onCreateView and reused for the empty-list error, while the picker builds a
     * fresh AlertDialog on every click.
     */
    private AlertDialog dialog;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked on each click, so an empty list shows the error every time rather than an
            // empty picker.
            if (subscriptions.size() == 0) {
                dialog.showErrorDialog(Errors.NOT_FOUND_SUBSCRIPTIONS);
            } else {
                showChooseDialog(subscriptions);
            }
        }
    };
    private TextView selectSubscriptionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_several_subscription, container, false);
        dialog = new AlertDialog(getActivity());
        prepareButton(view);
        Bundle args = getArguments();
        // Read after the button is wired, which is harmless because no click can arrive before the
        // view is returned.
        subscriptions = args.getParcelableArrayList(SUBSCRIPTIONS);
        return view;
    }

    private void prepareButton(View root) {
        selectSubscriptionButton = root.findViewById(R.id.select_subscription_button);
        selectSubscriptionButton.setOnClickListener(onClickListener);

        // Started as soon as the view is built and cleared in onDestroy.
        Animation animation = AnimationUtils.loadAnimation(root.getContext(), R.anim.bye_scale_animation);
        selectSubscriptionButton.startAnimation(animation);
    }

    /**
     * Shows the list of subscriptions to choose from.
     */
    private void showChooseDialog(List<SubscriptionModel> subscriptions) {
        List<String> subscriptionsName = new ArrayList<>(subscriptions.size());
        for (SubscriptionModel sub : subscriptions) {
            subscriptionsName.add(sub.typeName);
        }
        AlertDialog alertDialog = new AlertDialog(getActivity());
        // Passes -1 as the selected index, where ActiveSubscriptionFragment passes the current
        // subscription's position.
        alertDialog.showListSubscriptions(-1, subscriptionsName, new AlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                // Reads the field, not the parameter. Called from the click handler, both are the
                // same list, so which lines up with the names built above.
                parentView.onSubscriptionChange(SeveralSubscriptionsFragment.this.subscriptions.get(which));
            }
        }, new AlertDialog.BuySubscriptionCallback() {
            @Override
            public void onBuy() {
                parentView.onOpenMainUrl();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the animation started in prepareButton. The field is set in onCreateView, so this
        // assumes the view was created.
        selectSubscriptionButton.clearAnimation();
    }

    @Override
    protected void initDI() {

    }

    @Override
    protected void destroyDI() {

    }

    public static class SeveralSubscriptionAssembly {
        /**
         * The list is cast to ArrayList for the Bundle, so callers must pass an ArrayList (or
         * null) or get a ClassCastException.
         */
        public static SeveralSubscriptionsFragment assemble(List<SubscriptionModel> subscriptions) {
            SeveralSubscriptionsFragment fragment = new SeveralSubscriptionsFragment();

            Bundle args = new Bundle();

            args.putParcelableArrayList(SUBSCRIPTIONS, (ArrayList<SubscriptionModel>) subscriptions);

            fragment.setArguments(args);

            return fragment;
        }
    }
}
