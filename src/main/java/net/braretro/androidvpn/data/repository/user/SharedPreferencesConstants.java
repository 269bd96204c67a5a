package net.braretro.androidvpn.data.repository.user;

/*
 Helps in working with SharedPreferences user.
 These values are the stored preference keys, so changing one loses any data saved under the
 old key. LANGUAGE is stored as "APPLICATION_LANGUAGE", not under its field name.
*/


class SharedPreferencesConstants {
    // Settings preferences
    static final String IS_TCP_PROTOCOL = "IS_TCP_PROTOCOL";
    static final String IS_DOUBLE_VPN = "IS_DOUBLE_VPN";
    static final String IS_AUTO_SELECT = "IS_AUTO_SELECT";
    static final String IS_SEND_ERROR_REPORT = "IS_SEND_ERROR_REPORT";
    static final String IS_FAVORITE = "IS_FAVORITE";
    static final String SHORTCUT = "SHORTCUT";
    static final String LANGUAGE = "APPLICATION_LANGUAGE";
    static final String RUN_VPN_AT_APP = "RUN_VPN_AT_APP";
    static final String RUN_APP_AT_VPN = "RUN_APP_AT_VPN";
    static final String CHECK_SERVERS_AT_APP = "CHECK_SERVERS_AT_APP";

    // User preferences
    static final String IN_SERVER_ID = "IN_SERVER_ID";
    static final String OUT_SERVER_ID = "OUT_SERVER_ID";
    static final String TAB_POSITION = "TAB_POSITION";
    static final String USER_ID = "USER_ID";
    static final String TOKEN = "TOKEN";
    static final String SERVER_ID = "SERVER_ID";
    static final String IS_LOGGED_IN = "IS_LOGGED_IN";
    static final String IS_ALLOWED_VPN = "IS_ALLOWED_VPN";
    static final String CURRENT_SUBSCRIPTION_ID = "CURRENT_SUBSCRIPTION_ID";
    static final String USERNAME = "USERNAME";
    static final String EMAIL = "EMAIL";
    static final String PASSWORD = "PASSWORD";
    static final String USERS_WHO_SING_UP_IN_APP = "USERS_WHO_SING_UP_IN_APP";
}
