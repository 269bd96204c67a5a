package net.braretro.androidvpn.utils;

public class SharedPreferencesData
{

    /**
     * These values are the stored preference keys, so changing one loses any data saved under the
     * old key. LANGUAGE is stored as "APPLICATION_LANGUAGE", not under its field name.
     */
    public static final String TOKEN = "TOKEN";
    public static final String USERNAME = "USERNAME";
    public static final String EMAIL = "EMAIL";
    public static final String PASSWORD = "PASSWORD";
    public static final String CURRENT_SUBSCRIPTION_ID = "CURRENT_SUBSCRIPTION_ID";
    public static final String USER_ID = "USER_ID";
    public static final String IS_LOGGED_IN = "IS_LOGGED_IN";
    public static final String SERVER_ID = "SERVER_ID";
    public static final String IS_DOUBLE_VPN = "IS_DOUBLE_VPN";
    public static final String IN_SERVER_ID = "IN_SERVER_ID";
    public static final String OUT_SERVER_ID = "OUT_SERVER_ID";
    public static final String IS_FAVORITE = "IS_FAVORITE";
    public static final String RUN_APP_AT_VPN = "RUN_APP_AT_VPN";
    public static final String RUN_VPN_AT_APP = "RUN_VPN_AT_APP";
    public static final String IS_TCP_PROTOCOL = "IS_TCP_PROTOCOL";
    public static final String SHORTCUT = "SHORTCUT";
    public static final String TAB_POSITION = "TAB_POSITION";
    public static final String IS_ALLOWED_VPN = "IS_ALLOWED_VPN";
    public static final String LANGUAGE = "APPLICATION_LANGUAGE";
    public static final String IS_AUTO_SELECT = "IS_AUTO_SELECT";

    public SharedPreferencesData()
    {
    }
}
