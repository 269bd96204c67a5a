/*
 * Wraps one support-library dialog builder so callers can chain configure and button calls, then
 * show. The builder is shared across calls, so title, message and buttons from earlier calls carry
 * into later ones. The dialog field keeps the last shown dialog, so show and showErrorDialog do
 * nothing while it is still on screen. showListSubscriptions instead uses a fresh platform builder
 * each time.
 */
package net.braretro.androidvpn.core.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.utils.AndroidUtils;

public class AlertDialog {
    private final Context context;
    private final android.support.v7.app.AlertDialog.Builder dialogBuilder;
    private android.support.v7.app.AlertDialog dialog;

    public AlertDialog(Context context) {
        this.context = context;
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
    }

    public AlertDialog configure(String title, String message, boolean cancelable) {
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(cancelable);
        return this;
    }

    /**
     * Returns the shared builder for extra settings; a dialog shown from it is not tracked by the
     * dialog field, so show's guard does not see it.
     */
    public android.support.v7.app.AlertDialog.Builder configureBuilder(String title, String message, boolean cancelable) {
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(cancelable);
        return dialogBuilder;
    }

    public AlertDialog setEmptyOKButton() {
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        return this;
    }

    public void show() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    public void showErrorDialog(int error) {
        if (dialog == null || !dialog.isShowing()) {
            String title = AndroidUtils.getString(R.string.error_title);
            // The error code fills the format string, for example 2 into the error_message text.
            String message = String.format(AndroidUtils.getString(R.string.error_message), error);
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * selectedPosition marks the checked row, -1 for none. The buy row is appended last, so with
     * three titles rows 0 to 2 call callback.onClick and row 3 calls onBuy.
     */
    public void showListSubscriptions(int selectedPosition, final List<String> titleSubscriptions, final Callback callback, final BuySubscriptionCallback buySubscriptionCallback) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        SubscriptionAdapter adapter = new SubscriptionAdapter(context, R.layout.select_dialog_singlechoice);
        adapter.addAll(titleSubscriptions);
        adapter.add(context.getString(R.string.buy_subscription));

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == titleSubscriptions.size()) {
                    buySubscriptionCallback.onBuy();
                } else {
                    callback.onClick(which);
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public interface Callback {
        void onClick(int which);
    }

    public interface BuySubscriptionCallback {
        void onBuy();
    }

    /**
     * padding is static and set by each new adapter, so every instance uses the value read most
     * recently.
     */
    private static class SubscriptionAdapter<T> extends ArrayAdapter<T> {
        private static int padding;

        public SubscriptionAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            padding = context.getResources().getDimensionPixelSize(R.dimen.padding_in_single_choice_dialog);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            int right_padding = padding;
            // The last row, the buy item, gets a negative right padding of twice the base, for
            // example -32 when padding is 16.
            if (getCount() == position + 1)
                right_padding = -padding * 2;
            view.setPadding(padding, 0, right_padding, 0);
            return view;
        }
    }
}
