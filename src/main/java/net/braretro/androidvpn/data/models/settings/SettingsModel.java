/*
 * Base for one settings row: it pairs a display title with a Type that picks the row kind and an
 * Item that names the setting it controls. All three are final.
 */
package net.braretro.androidvpn.data.models.settings;

public class SettingsModel {

    public enum Type {
        CHECKBOX, LIST
    }

    public enum Item {
        RUN_APP_AT_SYSTEM_STARTUP,
        RUN_VPN_AT_APP_STARTUP,
        CHECK_SERVERS_AT_SYSTEM_STARTUP,
        SEND_ERROR_REPORT,
        PROTOCOL,
        LANGUAGE
    }

    private final String title;
    private final Type type;
    private final Item item;

    /**
     * Package-private, so only classes in this package, such as the two subclasses, can construct
     * one.
     */
    SettingsModel(String title, Type type, Item item) {
        this.title = title;
        this.type = type;
        this.item = item;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    public Item getItem() {
        return item;
    }

}
