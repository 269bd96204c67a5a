/*
 * Robolectric tests for the main screen's three-position VPN switcher, the profile the app hands
 * to the OpenVPN engine, and the edit-IP dialog, all run against a local API server. Each test
 * seeds an account, subscriptions and preferences through AppTestSupport, opens MainActivity with
 * `open`, and taps the switcher. It then either reads the requested profile by UUID or also starts
 * OpenVPNService with the `engineStart` intent so the screen sees a connection. Private
 * TripleSwitcher fields are read by reflection with `value`. `settle` idles the main looper for a
 * second, so posted and delayed work has run before each assertion.
 */
package net.braretro.androidvpn.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.core.view.TripleSwitcher;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.main.MainAssembly;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import vpnapi.ApiServer;

public class VpnTest extends AppTestSupport {

    @Test
    public void switcherConnectsThroughConnectingToConnected() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open(10, 1);
        VpnProfile profile = connect(main);
        // The address belongs to server 1, which `open(10, 1)` stored. Without IS_TCP_PROTOCOL the
        // UDP port 1194 is expected, while the TCP case below gets 443.
        assertEquals("127.0.0.11", profile.mServerName);
        assertEquals(1194, profile.mServerPort);
        assertEquals(main.getString(R.string.vpn_enabled_title), text(main, R.id.status_vpn_label));
        assertTrue(VPNManager.isVPNActive());
    }

    @Test
    public void connectErrorIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        // There is no assertion here: the test passes only if the failed connect, delivered after
        // the screen is gone, throws nothing.
        account(1, "Premium", YEAR_AHEAD);
        open(10, 1);
        // A second screen is built by hand so its controller is kept for `destroyOncePosted`; the
        // first `open` only stores the subscription and server.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> screen.get().getFragmentManager().findFragmentById(R.id.vpn_container) != null);
        settle();
        // Stopping the API makes the config fetch behind the tap fail.
        api.stop();
        tapSwitcher(screen.get());
        destroyOncePosted(screen);
    }

    @Test
    public void switcherBackToLeftDisconnects() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open(10, 1);
        connect(main);
        // A second tap on a connected switcher moves it back to the left position, which
        // disconnects.
        tapSwitcher(main);
        settle();
        assertFalse(VPNManager.isVPNActive());
        assertEquals(main.getString(R.string.vpn_disabled_title), text(main, R.id.status_vpn_label));
    }

    @Test
    public void switcherKnobSlidesToEachPositionSpinsInTheMiddleAndStaysThereWhenResized() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open(10, 1);
        TripleSwitcher switcher = main.findViewById(R.id.triple_switcher);
        // Without a connected engine the switcher stays in the middle and keeps spinning, which
        // this test inspects before starting the service.
        tapSwitcher(main);
        // The first animation frame gives the icon the spin's start angle; idling runs the move.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // 360 is the start angle of the spin, set by that first frame.
        assertEquals(360f, value(switcher, "degree"));
        settle();
        assertEquals(value(switcher, "middlePosition"), value(switcher, "currentPosition"));
        // Widening the view by 40 px recomputes the positions; the knob must stay at the new
        // middle, not fall back to an edge.
        switcher.layout(switcher.getLeft(), switcher.getTop(), switcher.getRight() + 40, switcher.getBottom());
        assertEquals(value(switcher, "middlePosition"), value(switcher, "currentPosition"));
        // The loading bitmap is the one drawn while in the middle.
        assertSame(value(switcher, "bitmapLoading"), value(switcher, "currentBitmap"));

        // Starting the service with the app's start intent reports a connection, which moves the
        // knob to the right.
        Robolectric.buildService(OpenVPNService.class, engineStart()).create().startCommand(0, 1);
        settle();
        assertEquals(value(switcher, "rightPosition"), value(switcher, "currentPosition"));
        // After shrinking, `rightPosition` is read again, so the knob must follow the recomputed
        // right edge.
        switcher.layout(switcher.getLeft(), switcher.getTop(), switcher.getRight() - 40, switcher.getBottom());
        assertEquals(value(switcher, "rightPosition"), value(switcher, "currentPosition"));
        assertSame(value(switcher, "bitmapOnOff"), value(switcher, "currentBitmap"));
    }

    @Test
    public void configFollowsProtocolPackageAndLocation() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        // Adds subscriptions 11 and 12 for user 1; these are the ids later passed to `open`.
        addLine("package", "1", "11", "1", "Onion VPN", "1700000000", String.valueOf(YEAR_AHEAD));
        addLine("package", "1", "12", "2", "Double", "1700000000", String.valueOf(YEAR_AHEAD));

        // TCP chosen in the settings: tcp config (443).
        preferences().edit().putBoolean("IS_TCP_PROTOCOL", true).commit();
        // `requested` only taps and reads the profile the app asked for, without starting the
        // service.
        VpnProfile tcp = requested(open(10, 1));
        assertFalse(tcp.mUseUdp);
        assertEquals(443, tcp.mServerPort);

        // Onion package seen from China: onion config, udp despite TCP, mirror (1194 + 10 + 1000).
        Path locations = folder.newFile("china.txt").toPath();
        // The location file maps the local address to CN, so the location check sees the device in
        // China.
        Files.writeString(locations, "127.0.0.1\tCN\tChina\n");
        // A second API server shares the accounts but uses this location file; only the location
        // URL is redirected to it.
        ApiServer china = ApiServer.start(0, accounts, Path.of("stubs/api/servers.txt"), locations);
        try {
            System.setProperty("vpn.location.url", china.url() + "/api/ip/checker/full");
            VpnProfile onion = requested(open(11, 4));
            assertTrue(onion.mUseUdp);
            assertEquals(2204, onion.mServerPort);
        } finally {
            // Restored in `finally` so the steps below, and a failure here, leave the location
            // check on the main server.
            System.setProperty("vpn.location.url", api.url() + "/api/ip/checker/full");
            china.stop();
        }

        // Double package: config of the stored pair (the stand-in has exit 2 only behind entry 8),
        // connecting to the entry.
        preferences().edit().putBoolean("IS_DOUBLE_VPN", true).putInt("IN_SERVER_ID", 8).putInt("OUT_SERVER_ID", 2).commit();
        // Server id -1 because in double mode the pair comes from IN_SERVER_ID and OUT_SERVER_ID.
        VpnProfile pair = requested(open(12, -1));
        assertEquals("127.0.0.51", pair.mServerName);
        assertEquals(443, pair.mServerPort);
        assertEquals("Frankfurt", pair.mName);
    }

    @Test
    public void connectThatCannotGoOnSwitchesBackWithAMessage() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        addLine("package", "1", "11", "1", "Onion VPN", "1700000000", String.valueOf(YEAR_AHEAD));
        // Two subscriptions, none chosen yet.
        MainActivity main = open(-1, 1);
        tapSwitcher(main);
        // `message()` reads the latest dialog, so this checks the refusal shown for the tap just
        // made.
        assertEquals(main.getString(R.string.first_select_subscription), message());
        assertEquals(main.getString(R.string.vpn_disabled_title), text(main, R.id.status_vpn_label));

        // The config cannot be fetched.
        MainActivity other = open(10, 1);
        api.stop();
        tapSwitcher(other);
        // The fetch fails on another thread, so the error dialog is polled for rather than checked
        // at once.
        waitUntil(() -> other.getString(R.string.error_occurred_try_later).equals(message()));
        assertEquals(other.getString(R.string.vpn_disabled_title), text(other, R.id.status_vpn_label));
    }

    @Test
    public void cancelledConsentPromptPutsTheSwitcherBackToDisconnected() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open(10, 1);
        // A non-null prepare result means consent is needed, so the tap starts the consent
        // activity for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        tapSwitcher(main);
        assertEquals(main.getString(R.string.vpn_enabling_title), text(main, R.id.status_vpn_label));
        // Answers the consent request with RESULT_CANCELED, as if the user declined.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(TripleSwitcher.left, ((TripleSwitcher) main.findViewById(R.id.triple_switcher)).getPosition());
        assertEquals(main.getString(R.string.vpn_disabled_title), text(main, R.id.status_vpn_label));
    }

    @Test
    public void pauseRightAfterResumeHoldsTheListenerAndAutoStartUntilTheNextResume() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        open(10, 1);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainAssembly.assemble(RuntimeEnvironment.getApplication(), true)).setup();
        MainActivity main = controller.get();
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.vpn_container) != null);
        VpnStatus.StateListener ready = (VpnStatus.StateListener) main.getFragmentManager().findFragmentById(R.id.vpn_container);
        // Clears activities started during setup, so only a consent request made after resume
        // counts below.
        shadowOf(main).clearNextStartedActivities();
        // Paused before `settle`, so the delayed listener registration and auto-start are still
        // pending.
        controller.pause();
        settle();
        assertFalse(VpnStatus.isContain(ready));
        // While paused, neither the listener nor the consent prompt may appear.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        controller.resume();
        settle();
        assertTrue(VpnStatus.isContain(ready));
        // On resume the held auto-start runs and, with consent still needed, launches the PREPARE
        // request.
        assertEquals("android.net.vpn.PREPARE", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void editIpPicksAnotherServerOfTheCityOnlyWherePaidServersShareIt() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        addLine("package", "1", "11", "4", "Free", "1700000000", String.valueOf(YEAR_AHEAD));
        addLine("package", "1", "12", "2", "Double", "1700000000", String.valueOf(YEAR_AHEAD));
        MainActivity main = open(10, 1);
        View edit = main.findViewById(R.id.edit_ip_button);
        edit.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list has three entries, the addresses sharing server 1's city.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        // The picked address is stored under a country-city key, while SERVER_ID stays at 1.
        assertEquals("127.0.0.12", preferences().getString("Germany-Frankfurt", null));
        assertEquals("127.0.0.12", text(main, R.id.ip_server_label));
        assertEquals(1, preferences().getInt("SERVER_ID", -1));
        // Asked again, the stored IP is preselected.
        edit.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

        // Hidden for a city with one server, and for FREE and DOUBLE packages.
        assertEquals(View.GONE, open(10, 8).findViewById(R.id.edit_ip_button).getVisibility());
        // Subscription 11 is the Free package in this test.
        assertEquals(View.GONE, open(11, 1).findViewById(R.id.edit_ip_button).getVisibility());
        preferences().edit().putBoolean("IS_DOUBLE_VPN", true).putInt("IN_SERVER_ID", 8).putInt("OUT_SERVER_ID", 2).commit();
        assertEquals(View.GONE, open(12, -1).findViewById(R.id.edit_ip_button).getVisibility());
    }

    /** The main screen of a returning user (id 1) with this stored subscription and server. */
    private MainActivity open(int subscriptionId, int serverId) {
        // Both keys are written before the screen is built, because the screen reads them while
        // opening.
        preferences().edit().putInt("CURRENT_SUBSCRIPTION_ID", subscriptionId).putInt("SERVER_ID", serverId).commit();
        MainActivity main = mainScreen(true);
        settle();
        return main;
    }

    /** Taps connect, checks the connecting label, runs the engine stand-in; returns the profile. */
    private static VpnProfile connect(MainActivity main) throws Exception {
        tapSwitcher(main);
        assertEquals(main.getString(R.string.vpn_enabling_title), text(main, R.id.status_vpn_label));
        Intent start = engineStart();
        Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        settle();
        return profile(start);
    }

    /**
     * Taps only; the profile is read by the UUID in the start intent without running the service.
     */
    private static VpnProfile requested(MainActivity main) throws Exception {
        tapSwitcher(main);
        return profile(engineStart());
    }

    /** Runs delayed work (the ready fragment listens to VpnStatus 300 ms after resuming). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static VpnProfile profile(Intent start) throws Exception {
        // getProfileByUUID is not public, so it is looked up and opened by reflection.
        Method byUuid = ProfileManager.class.getDeclaredMethod("getProfileByUUID", String.class);
        byUuid.setAccessible(true);
        // The UUID extra links the start intent to the profile the app stored in ProfileManager.
        return (VpnProfile) byUuid.invoke(ProfileManager.getInstance(RuntimeEnvironment.getApplication()),
                start.getStringExtra("de.blinkt.openvpn.PROFILE_UUID"));
    }

    private static Object value(TripleSwitcher switcher, String name) throws Exception {
        // The knob positions, angle and bitmaps are private fields, read by name; a renamed field
        // throws NoSuchFieldException.
        Field field = TripleSwitcher.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(switcher);
    }

    private static String message() {
        // Reads the message text of whichever dialog was shown last, whatever its type.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
