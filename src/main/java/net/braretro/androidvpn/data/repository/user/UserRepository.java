/*
 * Gives the rest of the app public access to the user data kept by UserDiskDataStore, whose
 * methods are package-private. Every method passes its arguments and result through unchanged.
 * Defaults, sentinels and persistence therefore all come from the store.
 */
package net.braretro.androidvpn.data.repository.user;

/*
 Helps in working with cached user
 */

public class UserRepository {

    /**
     * The only state here; every read and write goes through this store to SharedPreferences.
     */
    private final UserDiskDataStore diskDataStore;

    public UserRepository(final UserDiskDataStore diskDataStore) {
        this.diskDataStore = diskDataStore;
    }

    public boolean isLoggedIn() {
        return diskDataStore.isLoggedIn();
    }

    /**
     * True unless the user has turned reports off, since the store defaults this flag to true.
     */
    public boolean isSendReportAboutErrors() {
        return diskDataStore.isSendErrorReport();
    }

    public String getUsername() {
        return diskDataStore.getUsername();
    }

    public String getEmail() {
        return diskDataStore.getEmail();
    }

    public String getPassword() {
        return diskDataStore.getPassword();
    }

    /**
     * Logs the user out by wiping stored data, but keeps the VPN permission flag, the sign-up set
     * and the language.
     */
    public void clear() {
        diskDataStore.clear();
    }

    /**
     * Besides saving these values, this marks the user as logged in and resets the TCP flag to
     * false.
     */
    public void saveState(int userId, String token, String username, String password, String email) {
        diskDataStore.saveState(userId, token, username, password, email);
    }

    /**
     * Does an exact string match against the stored set, and returns false when no user has been
     * recorded.
     */
    public boolean isUserSignUpInApp(String user) {
        return diskDataStore.isUserSignUpInApp(user);
    }

    public void addUserWhoSignUpInApp(String user) {
        diskDataStore.addUserWhoSignUpInApp(user);
    }

    /**
     * Returns -1 when no user id is stored, for example after clear().
     */
    public int getId() {
        return diskDataStore.getId();
    }

    /**
     * Returns null when nothing was stored under key. It reads the same preference as
     * getUserSelectedServerIP given the same key.
     */
    public String getLastSelectedIPServer(final String key) {
        return diskDataStore.getLastSelectedIPServer(key);
    }

    public boolean isTCP() {
        return diskDataStore.isTCP();
    }

    public void setTCP(boolean tcp) {
        diskDataStore.setTCP(tcp);
    }

    public String getToken() {
        return diskDataStore.getToken();
    }

    public void setToken(String token) {
        diskDataStore.setToken(token);
    }

    public boolean isAllowedVPN() {
        return diskDataStore.isAllowedVPN();
    }

    /**
     * -1 means no subscription was chosen. The id can be resolved with
     * SubscriptionsRepository.getSubscription, which returns null if the cache holds no match.
     */
    public int getSubscriptionId() {
        return diskDataStore.getSubscriptionId();
    }

    public void setSubscriptionId(int subscriptionId) {
        diskDataStore.setSubscriptionId(subscriptionId);
    }

    public int getServerId() {
        return diskDataStore.getServerId();
    }

    public void setServerId(int serverId) {
        diskDataStore.setServerId(serverId);
    }

    /**
     * One-way: this stores true, and no method writes false.
     */
    public void setVPNAllowed() {
        diskDataStore.setVPNAllowed();
    }

    public boolean isDoubleVPN() {
        return diskDataStore.isDoubleVPN();
    }

    public void setSendErrorReport(boolean sendErrorReport) {
        diskDataStore.setSendErrorReport(sendErrorReport);
    }

    public void setDoubleVPN(boolean doubleVpn) {
        diskDataStore.setDoubleVPN(doubleVpn);
    }

    public int getInServerId() {
        return diskDataStore.getInServerId();
    }

    public void setInServerId(final int inServerId) {
        diskDataStore.setInServerId(inServerId);
    }

    public int getOutServerId() {
        return diskDataStore.getOutServerId();
    }

    public void setOutServerId(final int outServerId) {
        diskDataStore.setOutServerId(outServerId);
    }

    /**
     * Returns 0 when no tab has been saved.
     */
    public int getTabPosition() {
        return diskDataStore.getTabPosition();
    }

    public void setTabPosition(int tabPosition) {
        diskDataStore.setTabPosition(tabPosition);
    }

    public String getUserSelectedServerIP(String key) {
        return diskDataStore.getUserSelectedServerIP(key);
    }

    public void setNewIPServer(String key, String ip) {
        diskDataStore.setNewIPServer(key, ip);
    }

    /**
     * Falls back to the device language when none is stored.
     */
    public String getLanguage() {
        return diskDataStore.getLanguage();
    }

    public void setLanguage(String language) {
        diskDataStore.setLanguage(language);
    }

    public boolean isCheckServersAtApp() {
        return diskDataStore.isCheckServersAtApp();
    }

    public void setCheckServersAtApp(boolean checkServers) {
        diskDataStore.setCheckServersAtApp(checkServers);
    }

    public boolean isRunVPNAtApp() {
        return diskDataStore.isRunVPNAtApp();
    }

    public void setRunVPNAtApp(boolean runVpnAtApp) {
        diskDataStore.setRunVPNAtApp(runVpnAtApp);
    }

    /**
     * Backed by the RUN_APP_AT_VPN key.
     */
    public boolean isRunAppAtSystem() {
        return diskDataStore.isRunAppAtSystem();
    }

    public void setRunAppAtSystem(boolean runAppAtSystem) {
        diskDataStore.setRunAppAtSystem(runAppAtSystem);
    }

    public boolean isShortcutExits() {
        return diskDataStore.isShortcutExits();
    }

    public void setShortcutExits(boolean shortcut) {
        diskDataStore.setShortcutExits(shortcut);
    }
}
