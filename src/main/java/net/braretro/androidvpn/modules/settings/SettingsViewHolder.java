/*
 * Base holder for both settings row kinds; it finds the title view that the adapter fills on every
 * bind.
 */
package net.braretro.androidvpn.modules.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.braretro.androidvpn.R;

//BaseViewHolder
public class SettingsViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public SettingsViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
    }
}
