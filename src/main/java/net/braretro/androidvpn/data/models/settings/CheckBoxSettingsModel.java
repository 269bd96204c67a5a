/*
 * A settings row of kind CHECKBOX whose checked state is fixed at construction. The base class
 * keeps its title and Item.
 */
package net.braretro.androidvpn.data.models.settings;

public class CheckBoxSettingsModel extends SettingsModel {

    private final boolean isChecked;

    public CheckBoxSettingsModel(String title, boolean isChecked, Item item) {
        super(title, Type.CHECKBOX, item);

        this.isChecked = isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }

}
