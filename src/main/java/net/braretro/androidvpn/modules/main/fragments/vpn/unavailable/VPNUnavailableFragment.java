/*
 * Shows the screen used when the VPN cannot run, either because the subscription expired or
 * because none exists. Which case applies comes from the arguments set by VPNUnavailableAssembly.
 * A presenter must be injected before onCreateView, which binds it and asks it whether to show the
 * confirm-email notice. Button clicks go to parentView, either to open the main URL or to switch
 * to another subscription picked from a dialog.
 */
package net.braretro.androidvpn.modules.main.fragments.vpn.unavailable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.di.VPNUnavailableModule;
import net.braretro.androidvpn.modules.BaseFragment;
import net.braretro.androidvpn.modules.main.MainContract;

public class VPNUnavailableFragment extends BaseFragment<MainContract.View> implements VPNUnavailableContracts.View {
    public static final String IS_EXPIRED = "IS_EXPIRED";
    public static final String SUBSCRIPTION = "SUBSCRIPTION";
    public static final String SUBSCRIPTIONS = "SUBSCRIPTIONS";
    private Button goToSiteButton;
    private VPNUnavailableContracts.Presenter presenter;
    private List<SubscriptionModel> subscriptions;
    private SubscriptionModel subscription;

    public void setPresenter(VPNUnavailableContracts.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vpn_anavailable, container, false);
        presenter.bindView(this);
        prepareGoToSiteButton(view);
        Button selectSubscriptionBtn = view.findViewById(R.id.select_subscription_button);
        Bundle args = getArguments();
        // Arguments are read without a null check, so the fragment must be created through
        // VPNUnavailableAssembly.
        boolean isExpired = args.getBoolean(IS_EXPIRED);
        if (isExpired) {
            subscription = args.getParcelable(SUBSCRIPTION);
            subscriptions = args.getParcelableArrayList(SUBSCRIPTIONS);
            // The switch button appears only when there is more than one subscription to choose
            // from. In expired mode, subscriptions must be non-null.
            if (subscriptions.size() > 1) {
                selectSubscriptionBtn.setVisibility(View.VISIBLE);
                selectSubscriptionBtn.setOnClickListener(onClickListener);
            } else {
                selectSubscriptionBtn.setVisibility(View.GONE);
            }
        } else {
            selectSubscriptionBtn.setVisibility(View.GONE);
            TextView desc = view.findViewById(R.id.expired_subscription_desc);
            desc.setText(R.string.no_subscription_message);
        }
        View checkEmailLayout = view.findViewById(R.id.check_email_message);
        // The notice is shown only in no-subscription mode. When isExpired is true the &&
        // short-circuits and the presenter is never asked.
        boolean showConfirmEmailMessage = !isExpired && presenter.willUserNeedConfirmEmail();
        checkEmailLayout.setVisibility(showConfirmEmailMessage ? View.VISIBLE : View.GONE);
        return view;
    }

    private void prepareGoToSiteButton(View root) {
        goToSiteButton = root.findViewById(R.id.go_to_site_button);
        // The button label is formatted with the app_brand string.
        String text = getString(R.string.go_to_site, getString(R.string.app_brand));
        goToSiteButton.setText(text);
        goToSiteButton.setOnClickListener(onClickListener);
        Animation clickAnim = AnimationUtils.loadAnimation(root.getContext(), R.anim.bye_scale_animation);
        goToSiteButton.startAnimation(clickAnim);
    }

    private void showSelectionSubscriptionDialog() {
        List<String> items = new ArrayList<>();
        // Stays 0 when no id matches the current subscription. For example, ids [5, 7] with
        // current id 7 give index 1.
        int selectedIndex = 0;
        for (int i = 0; i < subscriptions.size(); i++) {
            SubscriptionModel subscription = subscriptions.get(i);
            items.add(subscription.typeName);
            if (this.subscription.id == subscription.id) {
                selectedIndex = i;
            }
        }
        AlertDialog dialog = new AlertDialog(getActivity());
        dialog.showListSubscriptions(selectedIndex, items,
                new AlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        // which indexes subscriptions directly, because items were built in the
                        // same order.
                        parentView.onSubscriptionChange(subscriptions.get(which));
                    }
                },
                new AlertDialog.BuySubscriptionCallback() {
                    @Override
                    public void onBuy() {
                        parentView.onOpenMainUrl();
                    }
                }
        );
    }

    @Override
    protected void initDI() {
        VPNUnavailableModule.Companion.inject(this);
    }

    @Override
    protected void destroyDI() {
        // Unbinds the presenter when the fragment's DI scope is torn down.
        presenter.unbindView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the animation started in prepareGoToSiteButton.
        goToSiteButton.clearAnimation();
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons and dispatches on the view id.
            switch (v.getId()) {
                case R.id.go_to_site_button:
                    parentView.onOpenMainUrl();
                    break;
                case R.id.select_subscription_button:
                    showSelectionSubscriptionDialog();
                    break;
            }
        }
    };

    @Override
    public void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }
}
