/*
 * Holds the checkbox of a checkbox settings row, found once from the inflated row so the adapter
 * can set and toggle it.
 */
package net.braretro.androidvpn.modules.settings;

import android.view.View;
import android.widget.CheckBox;

import net.braretro.androidvpn.R;

// CheckBoxViewHolder
public class CheckBoxSettingsViewHolder extends SettingsViewHolder {

    public CheckBox checkBox;

    public CheckBoxSettingsViewHolder(View itemView) {
        super(itemView);

        checkBox = itemView.findViewById(R.id.checkbox);
    }
}
