/*
 * Robolectric tests for the main screen. They cover which fragments fill the subscription and VPN
 * containers for each stored subscription, the drawer menu and links, the VPN consent flow,
 * auto-selection of a server, logout, the home-screen shortcut, and how the server list is split
 * and sorted after sign-in. Tests seed accounts and preferences through AppTestSupport, open
 * MainActivity through `mainScreen` or restore it directly with `open`, and inspect fragments by
 * container id with `slot` and `view`. `shownServer` maps the VPN slot's IP label back to a
 * ServerModel in ServersCache, so server-kind checks go through that cache. Some tests restart the
 * local ApiServer with an edited server file and point the vpn.api.url property at it.
 */
package net.braretro.androidvpn.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.cache.SubscriptionCache;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.ActiveSubscriptionFragment;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.ExpiredSubscriptionFragment;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.NoSubscriptionsFragment;
import net.braretro.androidvpn.modules.main.fragments.subscriptions.SeveralSubscriptionsFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.prepare.VPNPrepareFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.ready.VPNReadyFragment;
import net.braretro.androidvpn.modules.main.fragments.vpn.unavailable.VPNUnavailableFragment;
import net.braretro.androidvpn.modules.signin.SignInActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import vpnapi.ApiServer;

public class MainScreenTest extends AppTestSupport {

    /**
     * Base of every URL `assertBrowserAt` expects; only the path varies per page.
     */
    private static final String SITE = "https://vpnservice.example";
    /** The double map of stubs/api/servers.txt: entry server id to its exit server ids. */
    private static final Map<Integer, List<Integer>> DOUBLE_MAP = Map.of(1, List.of(4, 8), 4, List.of(1, 6), 8, List.of(2));

    @Test
    public void withoutSubscriptionTheUserIsSentToTheWebsiteAndStartsAgainOnReturn() throws Exception {
        // An account with no subscription, so the subscription slot shows the no-subscription
        // fragment.
        account(0, null, 0);
        preferences().edit().putString("EMAIL", "alice@example.org").commit();
        MainActivity main = mainScreen(true);
        assertTrue(slot(main, R.id.subscription_container) instanceof NoSubscriptionsFragment);
        // This e-mail is not yet in the signed-up-in-app set, so the check-email message stays
        // hidden.
        assertEquals(View.GONE, view(main, R.id.vpn_container, R.id.check_email_message).getVisibility());

        menu(main, MenuConfiguratorWrapper.SELECT_SUBSCRIPTION);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The positive button of the no-subscription alert opens the site's login page.
        alert(R.string.no_subscription_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertBrowserAt("/login");

        // A user who signed up in the app is asked to confirm the e-mail first.
        preferences().edit().putStringSet("USERS_WHO_SING_UP_IN_APP", Collections.singleton("alice@example.org")).commit();
        // A fresh screen is built so it reads the updated signed-up set.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitUntil(() -> slot(controller.get(), R.id.vpn_container) instanceof VPNUnavailableFragment);
        assertEquals(View.VISIBLE, view(main, R.id.vpn_container, R.id.check_email_message).getVisibility());
        view(main, R.id.subscription_container, R.id.select_subscription_button).performClick();
        assertBrowserAt("/login");
        // Coming back from the browser (pause then resume) finishes the screen and starts the app
        // again from the splash screen.
        controller.pause().resume();
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void restoreResultIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        mainScreen(true);
        // Emptying the cache makes the next screen download the servers again.
        ServersCache.getInstance().clear();
        destroyOncePosted(Robolectric.buildActivity(MainActivity.class).create());
        // The cache is still filled with the 8 servers of the list even though the screen was
        // destroyed before the result was delivered.
        assertEquals(8, ServersCache.getInstance().getServers().size());
    }

    @Test
    public void openingShowsSeveralSubscriptionsOrTheStoredActiveOrExpiredOne() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        // Its end lies in the past, so subscription 11 counts as expired, as the assertions below
        // show.
        addLine("package", "1", "11", "1", "Old", "1600000000", "1700000000");
        MainActivity main = mainScreen(true);
        // With two subscriptions and none stored, the screen asks for a choice.
        assertTrue(slot(main, R.id.subscription_container) instanceof SeveralSubscriptionsFragment);
        assertTrue(slot(main, R.id.vpn_container) instanceof VPNReadyFragment);

        main = open(10);
        assertTrue(slot(main, R.id.subscription_container) instanceof ActiveSubscriptionFragment);
        // A Premium subscription is shown with a paid server.
        assertFalse(shownServer(main).isFreeServer);

        main = open(11);
        assertTrue(slot(main, R.id.subscription_container) instanceof ExpiredSubscriptionFragment);
        assertTrue(slot(main, R.id.vpn_container) instanceof VPNUnavailableFragment);
        assertEquals(View.VISIBLE, view(main, R.id.vpn_container, R.id.select_subscription_button).getVisibility());
    }

    @Test
    public void emptyServerCacheOnOpenDownloadsTheServersAgain() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        mainScreen(true);
        ServersCache.getInstance().clear();
        // With one subscription the screen shows it as active even though -1 is stored.
        MainActivity main = open(-1);
        assertEquals(8, ServersCache.getInstance().getServers().size());
        assertTrue(slot(main, R.id.subscription_container) instanceof ActiveSubscriptionFragment);
        assertFalse(shownServer(main).isFreeServer);
    }

    @Test
    public void enableVpnAfterConsentStoresThePermissionAndShowsAFreeServer() throws Exception {
        account(4, "Free", YEAR_AHEAD);
        // This account starts without stored permission, so the VPN slot shows the prepare
        // fragment.
        MainActivity main = mainScreen(false);
        assertTrue(slot(main, R.id.subscription_container) instanceof ActiveSubscriptionFragment);
        assertTrue(slot(main, R.id.vpn_container) instanceof VPNPrepareFragment);

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ShadowActivity shadow = shadowOf(main);
        view(main, R.id.vpn_container, R.id.enable_vpn_button).performClick();
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        // Request code 1 is the code the consent result must come back with.
        assertEquals(1, consent.requestCode);
        shadow.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // A cancelled consent stores no permission.
        assertFalse(preferences().getBoolean("IS_ALLOWED_VPN", false));

        view(main, R.id.vpn_container, R.id.enable_vpn_button).performClick();
        // Cleared before the OK result, so the screen's next prepare check finds consent already
        // given.
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(preferences().getBoolean("IS_ALLOWED_VPN", false));
        // The slot changes to the ready fragment asynchronously, so it is polled for.
        waitUntil(() -> slot(main, R.id.vpn_container) instanceof VPNReadyFragment);
        assertEquals(preferences().getInt("SERVER_ID", -1), shownServer(main).getId());
        // A Free account is shown a free server, the one stored under SERVER_ID.
        assertTrue(shownServer(main).isFreeServer);
    }

    @Test
    public void mySubscriptionsListStoresThePickedSubscriptionAndShowsIt() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        addLine("package", "1", "12", "2", "Double", "1700000000", String.valueOf(YEAR_AHEAD));
        MainActivity main = mainScreen(true);

        menu(main, MenuConfiguratorWrapper.SELECT_SUBSCRIPTION);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list holds each subscription by name and ends with a buy entry.
        assertEquals(Arrays.asList("Premium", "Double", main.getString(R.string.buy_subscription)), items(list));
        // Index 1 is the Double subscription, id 12.
        list.clickOnItem(1);
        waitUntil(() -> slot(main, R.id.subscription_container) instanceof ActiveSubscriptionFragment);
        assertEquals(12, preferences().getInt("CURRENT_SUBSCRIPTION_ID", -1));
        assertEquals("DOUBLE", ((TextView) view(main, R.id.subscription_container, R.id.subscription_type)).getText().toString());
        assertTrue(preferences().getBoolean("IS_DOUBLE_VPN", false));
        int out = preferences().getInt("OUT_SERVER_ID", -1);
        // The stored exit must be one of the stored entry's exits in DOUBLE_MAP.
        assertTrue(DOUBLE_MAP.get(preferences().getInt("IN_SERVER_ID", -1)).contains(out));
        // In double mode the slot shows the exit server.
        assertEquals(out, shownServer(main).getId());
    }

    @Test
    public void autoSelectChecksPermissionSubscriptionAndExpiryThenStoresAServerOfTheRightKind() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        addLine("package", "1", "11", "4", "Free", "1700000000", String.valueOf(YEAR_AHEAD));
        addLine("package", "1", "12", "2", "Double", "1700000000", String.valueOf(YEAR_AHEAD));
        addLine("package", "1", "13", "1", "Old", "1600000000", "1700000000");
        // The first three auto-selects are refused in order: no permission, then no subscription
        // chosen, then an expired one, each with its own alert.
        autoSelect(mainScreen(false));
        alert(R.string.first_setup_vpn_profile).dismiss();
        preferences().edit().putBoolean("IS_ALLOWED_VPN", true).commit();
        autoSelect(open(-1));
        alert(R.string.first_select_subscription).dismiss();
        autoSelect(open(13));
        alert(R.string.subscription_expired_message).dismiss();

        // Auto-select runs eight times per subscription, and every pick must match the rule for
        // that subscription's kind.
        for (int subscription : new int[] {10, 11, 12}) {
            MainActivity main = open(subscription);
            for (int i = 0; i < 8; i++) {
                autoSelect(main);
                if (subscription == 12) {
                    int out = preferences().getInt("OUT_SERVER_ID", -1);
                    assertTrue(DOUBLE_MAP.get(preferences().getInt("IN_SERVER_ID", -1)).contains(out));
                    assertEquals(out, shownServer(main).getId());
                } else {
                    assertEquals(preferences().getInt("SERVER_ID", -1), shownServer(main).getId());
                    // Only the Free subscription, 11, is given free servers.
                    assertEquals(subscription == 11, shownServer(main).isFreeServer);
                }
            }
        }
        // Opened again, the screen shows the stored mode: the pair, and after a single pick that one.
        assertTrue(preferences().getBoolean("IS_DOUBLE_VPN", false));
        assertEquals(preferences().getInt("OUT_SERVER_ID", -1), shownServer(open(12)).getId());
        autoSelect(open(10));
        // A single-server pick clears double mode.
        assertFalse(preferences().getBoolean("IS_DOUBLE_VPN", true));
        assertEquals(preferences().getInt("SERVER_ID", -1), shownServer(open(10)).getId());
    }

    @Test
    public void autoSelectOnADoubleSubscriptionWithoutPairsPicksASingleServer() throws Exception {
        Path servers = folder.newFile("servers.txt").toPath();
        Files.write(servers, Files.readAllLines(Paths.get("stubs/api/servers.txt")).stream()
                .filter(line -> !line.startsWith("double")).collect(Collectors.toList()));
        api.stop();
        api = ApiServer.start(0, accounts, servers, Paths.get("stubs/api/locations.txt"));
        // The app is pointed at the restarted server, which listens on a new port.
        System.setProperty("vpn.api.url", api.url());
        account(2, "Double", YEAR_AHEAD);
        MainActivity main = mainScreen(true);
        autoSelect(main);
        assertFalse(preferences().getBoolean("IS_DOUBLE_VPN", true));
        assertEquals(preferences().getInt("SERVER_ID", -1), shownServer(main).getId());
    }

    @Test
    public void drawerShowsTheUserAndOpensPagesAndLogOutKeepsOnlyDeviceSettings() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        preferences().edit().putString("EMAIL", "alice@example.org").putBoolean("IS_TCP_PROTOCOL", true)
                .putStringSet("USERS_WHO_SING_UP_IN_APP", Collections.singleton("bob@example.org")).commit();
        MainActivity main = mainScreen(true);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The user name shown is the part of the e-mail before the @.
        assertEquals("alice", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("alice@example.org", ((TextView) header.findViewById(R.id.email)).getText().toString());
        // The header names the protocol from IS_TCP_PROTOCOL.
        assertEquals(main.getString(R.string.current_protocol_is, "TCP"),
                ((TextView) header.findViewById(R.id.active_protocol)).getText().toString());
        menu(main, MenuConfiguratorWrapper.CONTACTS);
        assertBrowserAt("/contacts");
        menu(main, MenuConfiguratorWrapper.FAQ);
        assertBrowserAt("/faq");
        menu(main, MenuConfiguratorWrapper.PRIVACY_POLICY);
        assertBrowserAt("/ru/privacypolicy");

        // Set just before logout to check that the language survives it.
        preferences().edit().putString("APPLICATION_LANGUAGE", "es").commit();
        menu(main, MenuConfiguratorWrapper.LOG_OUT);
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // After logout only these three keys remain; every other stored value is removed.
        assertEquals(new HashSet<>(Arrays.asList("IS_ALLOWED_VPN", "USERS_WHO_SING_UP_IN_APP", "APPLICATION_LANGUAGE")),
                preferences().getAll().keySet());
        assertTrue(preferences().getBoolean("IS_ALLOWED_VPN", false));
        assertEquals(Collections.singleton("bob@example.org"), preferences().getStringSet("USERS_WHO_SING_UP_IN_APP", null));
        assertEquals("es", preferences().getString("APPLICATION_LANGUAGE", null));
        // Logout also empties both caches.
        assertTrue(ServersCache.getInstance().getServers().isEmpty());
        assertTrue(SubscriptionCache.getInstance().getSubscriptions().isEmpty());
    }

    @Test
    public void appAsksTheLauncherForAHomeScreenShortcutOnce() {
        // The application has already been created for the test, so its shortcut request has
        // already been broadcast.
        List<Intent> requests = shortcutRequests();
        assertEquals(1, requests.size());
        Intent target = requests.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
        // SHORTCUT records that the request was sent.
        assertTrue(preferences().getBoolean("SHORTCUT", false));
        RuntimeEnvironment.getApplication().onCreate();
        // A second onCreate sees SHORTCUT set and sends no further request.
        assertEquals(1, shortcutRequests().size());
    }

    @Test
    public void signInSplitsSortsAndNamesTheServersInTheStoredLanguage() throws Exception {
        // One more city in the United States, listed after New York, to see the sort by city.
        Path servers = folder.newFile("servers.txt").toPath();
        String list = new String(Files.readAllBytes(Paths.get("stubs/api/servers.txt")), StandardCharsets.UTF_8)
                + "\nserver | 9 | us-bos-1 | 127.0.0.33 | paid | US | United States | США | Boston | Бостон\n";
        Files.write(servers, list.getBytes(StandardCharsets.UTF_8));
        api.stop();
        api = ApiServer.start(0, accounts, servers, Paths.get("stubs/api/locations.txt"));
        System.setProperty("vpn.api.url", api.url());
        account(0, null, 0);
        mainScreen(true);
        // The expected order of all nine servers with the default names, Boston (9) placed after
        // New York (7).
        assertEquals(Arrays.asList(1, 2, 3, 8, 4, 7, 9, 5, 6), ids(ServersCache.getInstance().getServers()));
        assertEquals(Arrays.asList(7, 5), ids(ServersCache.getInstance().getServers().stream()
                .filter(s -> s.isFreeServer).collect(Collectors.toList())));
        // Only these servers are alone in their city, the ones that get no edit-IP button.
        assertEquals(Arrays.asList(8, 4, 7, 9), ids(ServersCache.getInstance().getServers().stream()
                .filter(s -> s.isSingleInCity).collect(Collectors.toList())));
        // Each server's exit list in cache order, ids followed by ';', matching DOUBLE_MAP for
        // entries 1, 8 and 4.
        assertEquals(Arrays.asList("4;8;", "", "", "2;", "1;6;", "", "", "", ""), ServersCache.getInstance().getServers()
                .stream().map(ServerModel::getOutServers).collect(Collectors.toList()));

        preferences().edit().putString("APPLICATION_LANGUAGE", "ru").commit();
        // Opened again with ru stored, the list is rebuilt with Russian names and sorted by them.
        mainScreen(true);
        List<ServerModel> russian = ServersCache.getInstance().getServers();
        assertEquals(Arrays.asList(7, 1, 2, 3, 4, 9, 5, 6, 8), ids(russian));
        assertEquals("Великобритания", russian.get(0).getCountry());
        assertEquals("Лондон", russian.get(0).getCity());
    }

    /**
     * Opens the main screen directly, as Android restores it, with the given stored subscription.
     */
    private static MainActivity open(int subscriptionId) {
        // Only the subscription id is written; the stored server is left as it was.
        preferences().edit().putInt("CURRENT_SUBSCRIPTION_ID", subscriptionId).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragments are added after the activity is set up, so the VPN slot is polled until it
        // is filled.
        waitUntil(() -> slot(main, R.id.vpn_container) != null);
        return main;
    }

    private static Fragment slot(MainActivity main, int container) {
        return main.getFragmentManager().findFragmentById(container);
    }

    private static View view(MainActivity main, int container, int id) {
        // Finds the view inside the fragment of that container, not anywhere in the activity.
        return slot(main, container).getView().findViewById(id);
    }

    /** The cached server whose address the VPN slot shows. */
    private static ServerModel shownServer(MainActivity main) {
        String ip = ((TextView) view(main, R.id.vpn_container, R.id.ip_server_label)).getText().toString();
        // `get()` throws when no cached server has the shown address, failing the test.
        return ServersCache.getInstance().getServers().stream().filter(s -> s.getIp().equals(ip)).findFirst().get();
    }

    private static void menu(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static void autoSelect(MainActivity main) {
        main.findViewById(R.id.auto_select_layout).performClick();
        // Runs the posted work at once without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert(int message) {
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Compares the shown text with the string resource, so the check follows the current
        // locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static List<String> items(ShadowAlertDialog dialog) {
        // Reads every list entry through the dialog's adapter, in order.
        return java.util.stream.IntStream.range(0, dialog.getAdapter().getCount())
                .mapToObj(i -> dialog.getAdapter().getItem(i).toString()).collect(Collectors.toList());
    }

    private static Intent nextStarted() {
        // A one-element array holds the result because the lambda can only assign into it, not to
        // a local variable.
        Intent[] started = new Intent[1];
        // Each call consumes one started activity, so calls in a row see successive starts.
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertBrowserAt(String path) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page must open in a browser view of the site at exactly this path.
        assertEquals(SITE + path, intent.getDataString());
    }

    private static List<Intent> shortcutRequests() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).collect(Collectors.toList());
    }

    private static List<Integer> ids(List<ServerModel> servers) {
        // Keeps the cache order, which the sort assertions depend on.
        return servers.stream().map(ServerModel::getId).collect(Collectors.toList());
    }
}
