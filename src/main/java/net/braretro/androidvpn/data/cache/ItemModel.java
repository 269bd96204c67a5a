/*
 * Pairs an int kind code from Type with a display name and a ServerModel reference.
 */
package net.braretro.androidvpn.data.cache;

import net.braretro.androidvpn.data.models.ServerModel;

public class ItemModel {
    public int type;
    public String name;
    public ServerModel serverModel;

    public class Type {
        public final static int COUNTRY = 0;
        public final static int CITY = 1;
    }
}
