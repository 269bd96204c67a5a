/*
 * A settings row of kind LIST that keeps the title of its chosen option. Unlike the checkbox row,
 * that choice can be changed after construction through setSelectedTitle.
 */
package net.braretro.androidvpn.data.models.settings;

public class ListSettingsModel extends SettingsModel {

    private String selectedTitle;

    public ListSettingsModel(String title, String selectedTitle, Item item) {
        super(title, Type.LIST, item);

        this.selectedTitle = selectedTitle;
    }

    public String getSelectedTitle() {
        return selectedTitle;
    }

    public void setSelectedTitle(String selectedTitle) {
        this.selectedTitle = selectedTitle;
    }

}
