/*
 * Stores the user's session, settings and server choices in one SharedPreferences file. Each value
 * sits under a key from SharedPreferencesConstants, except server IPs, which use a key the caller
 * supplies. Reads pass a default that stands in for a missing key, such as -1 for ids, so callers
 * can tell an unset value only by that sentinel. Every write opens its own editor and calls
 * apply(), which updates the in-memory preferences at once and writes to disk in the background.
 * saveState writes the login in one batch, and clear() wipes everything except the VPN permission,
 * the sign-up set and the language.
 */
package net.braretro.androidvpn.data.repository.user;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UserDiskDataStore {
    private final SharedPreferences userPreference;

    public UserDiskDataStore(final SharedPreferences userPreference) {
        this.userPreference = userPreference;
    }

    /**
     * Defaults to false, so a fresh install counts as logged out until saveState runs.
     */
    boolean isLoggedIn() {
        return userPreference.getBoolean(SharedPreferencesConstants.IS_LOGGED_IN, false);
    }

    /**
     * Defaults to true, so error reports stay on until setSendErrorReport(false) is stored.
     */
    boolean isSendErrorReport() {
        return userPreference.getBoolean(SharedPreferencesConstants.IS_SEND_ERROR_REPORT, true);
    }

    /**
     * Returns false when no set has been stored yet, because the read falls back to an empty set.
     */
    boolean isUserSignUpInApp(String user) {
        return getUsersWhoSignUpInApp().contains(user);
    }

    void addUserWhoSignUpInApp(String user) {
        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> usersWhoSignUpInApp = new HashSet<>(getUsersWhoSignUpInApp());
        // Adding a name that is already present leaves the set unchanged, so a repeat call just
        // rewrites the same set.
        usersWhoSignUpInApp.add(user);
        userPreference.edit().putStringSet(SharedPreferencesConstants.USERS_WHO_SING_UP_IN_APP, usersWhoSignUpInApp).apply();
    }

    private Set<String> getUsersWhoSignUpInApp() {
        return userPreference.getStringSet(SharedPreferencesConstants.USERS_WHO_SING_UP_IN_APP, new HashSet<>());
    }

    String getUsername() {
        return userPreference.getString(SharedPreferencesConstants.USERNAME, null);
    }

    String getEmail() {
        return userPreference.getString(SharedPreferencesConstants.EMAIL, null);
    }

    String getPassword() {
        return userPreference.getString(SharedPreferencesConstants.PASSWORD, null);
    }

    /**
     * These three values are read before the edit because clear() on the editor removes every key.
     * The editor applies the clear before the puts in the same commit, so these values survive.
     * Session data, settings and caller-keyed server IPs are removed.
     */
    void clear() {
        final boolean allowedVPN = isAllowedVPN();
        final String language = getLanguage();
        final Set<String> usersWhoSignUpInApp = getUsersWhoSignUpInApp();
        userPreference.edit().clear()
                .putBoolean(SharedPreferencesConstants.IS_ALLOWED_VPN, allowedVPN)
                .putStringSet(SharedPreferencesConstants.USERS_WHO_SING_UP_IN_APP, usersWhoSignUpInApp)
                .putString(SharedPreferencesConstants.LANGUAGE, language)
                .apply();
    }

    /**
     * Writes every field in one apply(). It also resets the TCP flag to false and sets the
     * logged-in flag, so each login starts with TCP off.
     */
    void saveState(int userId, String token, String username, String password, String email) {
        final SharedPreferences.Editor editor = this.userPreference.edit();

        editor.putInt(SharedPreferencesConstants.USER_ID, userId);
        editor.putString(SharedPreferencesConstants.TOKEN, token);
        editor.putString(SharedPreferencesConstants.USERNAME, username);
        editor.putString(SharedPreferencesConstants.EMAIL, email);
        editor.putString(SharedPreferencesConstants.PASSWORD, password);
        editor.putBoolean(SharedPreferencesConstants.IS_TCP_PROTOCOL, false);
        editor.putBoolean(SharedPreferencesConstants.IS_LOGGED_IN, true);
        editor.apply();
    }

    /**
     * -1 means no user id has been stored, for example after clear().
     */
    int getId() {
        return userPreference.getInt(SharedPreferencesConstants.USER_ID, -1);
    }

    /**
     * The caller chooses the key, and the result is null if nothing was stored under it.
     */
    String getLastSelectedIPServer(final String key) {
        return userPreference.getString(key, null);
    }

    boolean isTCP() {
        return userPreference.getBoolean(SharedPreferencesConstants.IS_TCP_PROTOCOL, false);
    }

    void setTCP(boolean tcp) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.IS_TCP_PROTOCOL, tcp).apply();
    }

    String getToken() {
        return userPreference.getString(SharedPreferencesConstants.TOKEN, null);
    }

    void setToken(String token) {
        userPreference.edit().putString(SharedPreferencesConstants.TOKEN, token).apply();
    }

    boolean isAllowedVPN() {
        return userPreference.getBoolean(SharedPreferencesConstants.IS_ALLOWED_VPN, false);
    }

    /**
     * -1 means no subscription id has been stored.
     */
    int getSubscriptionId() {
        return userPreference.getInt(SharedPreferencesConstants.CURRENT_SUBSCRIPTION_ID, -1);
    }

    void setSubscriptionId(int subscriptionId) {
        userPreference.edit().putInt(SharedPreferencesConstants.CURRENT_SUBSCRIPTION_ID, subscriptionId).apply();
    }

    /**
     * As with the other ids, -1 means unset.
     */
    int getServerId() {
        return userPreference.getInt(SharedPreferencesConstants.SERVER_ID, -1);
    }

    void setServerId(int serverId) {
        userPreference.edit().putInt(SharedPreferencesConstants.SERVER_ID, serverId).apply();
    }

    void setSendErrorReport(boolean sendErrorReport) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.IS_SEND_ERROR_REPORT, sendErrorReport).apply();
    }

    /**
     * Only ever stores true; no method in this class writes false, and clear() keeps the stored
     * value.
     */
    void setVPNAllowed() {
        userPreference.edit().putBoolean(SharedPreferencesConstants.IS_ALLOWED_VPN, true).apply();
    }


    boolean isDoubleVPN() {
        return userPreference.getBoolean(SharedPreferencesConstants.IS_DOUBLE_VPN, false);
    }

    void setDoubleVPN(boolean doubleVpn) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.IS_DOUBLE_VPN, doubleVpn).apply();
    }

    /**
     * -1 when unset, like the other server ids.
     */
    int getInServerId() {
        return userPreference.getInt(SharedPreferencesConstants.IN_SERVER_ID, -1);
    }

    void setInServerId(final int inServerId) {
        userPreference.edit().putInt(SharedPreferencesConstants.IN_SERVER_ID, inServerId).apply();
    }

    int getOutServerId() {
        return userPreference.getInt(SharedPreferencesConstants.OUT_SERVER_ID, -1);
    }

    void setOutServerId(final int outServerId) {
        userPreference.edit().putInt(SharedPreferencesConstants.OUT_SERVER_ID, outServerId).apply();
    }

    /**
     * Defaults to 0 when no tab position has been saved.
     */
    int getTabPosition() {
        return userPreference.getInt(SharedPreferencesConstants.TAB_POSITION, 0);
    }

    void setTabPosition(int tabPosition) {
        userPreference.edit().putInt(SharedPreferencesConstants.TAB_POSITION, tabPosition).apply();
    }

    /**
     * Reads the same preference as getLastSelectedIPServer when given the same key.
     */
    String getUserSelectedServerIP(String key) {
        return userPreference.getString(key, null);
    }

    /**
     * Pairs with getUserSelectedServerIP and getLastSelectedIPServer, which read back the value
     * stored under this key.
     */
    void setNewIPServer(String key, String ip) {
        userPreference.edit().putString(key, ip).apply();
    }

    /**
     * Falls back to the device locale's language code, such as "en", when none is stored. The
     * default is computed on each call, so it follows locale changes until setLanguage runs.
     */
    public String getLanguage() {
        return userPreference.getString(SharedPreferencesConstants.LANGUAGE, Locale.getDefault().getLanguage());
    }

    void setLanguage(String language) {
        userPreference.edit().putString(SharedPreferencesConstants.LANGUAGE, language).apply();
    }

    boolean isCheckServersAtApp() {
        return userPreference.getBoolean(SharedPreferencesConstants.CHECK_SERVERS_AT_APP, false);
    }

    void setCheckServersAtApp(boolean checkServers) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.CHECK_SERVERS_AT_APP, checkServers).apply();
    }

    boolean isRunVPNAtApp() {
        return userPreference.getBoolean(SharedPreferencesConstants.RUN_VPN_AT_APP, false);
    }

    void setRunVPNAtApp(boolean runVpnAtApp) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.RUN_VPN_AT_APP, runVpnAtApp).apply();
    }

    /**
     * Reads the RUN_APP_AT_VPN key.
     */
    boolean isRunAppAtSystem() {
        return userPreference.getBoolean(SharedPreferencesConstants.RUN_APP_AT_VPN, false);
    }

    void setRunAppAtSystem(boolean runAppAtSystem) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.RUN_APP_AT_VPN, runAppAtSystem).apply();
    }

    /**
     * Defaults to false until setShortcutExits(true) is stored.
     */
    boolean isShortcutExits() {
        return userPreference.getBoolean(SharedPreferencesConstants.SHORTCUT, false);
    }

    void setShortcutExits(boolean shortcut) {
        userPreference.edit().putBoolean(SharedPreferencesConstants.SHORTCUT, shortcut).apply();
    }
}
