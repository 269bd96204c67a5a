/*
 * Holds the text view showing a list row's current choice, which the adapter sets on bind and
 * again after each dialog pick.
 */
package net.braretro.androidvpn.modules.settings;

import android.view.View;
import android.widget.TextView;

import net.braretro.androidvpn.R;

// ListViewHolder
public class ListSettingsViewHolder extends SettingsViewHolder {

    public TextView selectedItemTitle;

    public ListSettingsViewHolder(View itemView) {
        super(itemView);

        selectedItemTitle = itemView.findViewById(R.id.selected_title);
    }
}
