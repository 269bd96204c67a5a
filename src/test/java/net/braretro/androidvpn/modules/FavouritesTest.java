/*
 * Checks the favourites screen reached from the main screen. It covers an empty list before
 * anything is stored, a tap making a favourite the ready server, a tap while connected asking
 * before reconnecting, and each listed server's flag coming from storage. storeTokyo writes server
 * 8 as a favourite through a repository over the disk store and shared cache, so a screen opened
 * afterwards lists it. row waits until some list child shows the given name. connect drives the
 * switcher to its middle position and runs the engine service until VPNManager reports an active
 * tunnel.
 */
package net.braretro.androidvpn.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import java.time.Duration;
import java.util.List;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.VPNManager;
import net.braretro.androidvpn.core.view.BottomNavigation;
import net.braretro.androidvpn.core.view.TripleSwitcher;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.modules.favourite.FavoriteServersActivity;
import net.braretro.androidvpn.modules.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FavouritesTest extends AppTestSupport {

    @Test
    public void emptyUntilStoredThenTappedFavouriteBecomesTheReadyServer() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open();
        FavoriteServersActivity favourites = openFavourites(main);
        // The first screen is opened before anything is stored. The second is opened after
        // storeTokyo, so its tap runs on a list read after the store changed.
        waitUntil(() -> favourites.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);

        storeTokyo(main);
        FavoriteServersActivity again = openFavourites(main);
        row(again, "Japan, Tokyo").performClick();
        returnTo(main, again);
        assertEquals("Tokyo,\nJapan", text(main, R.id.location_server_label));
        assertEquals(8, preferences().getInt("SERVER_ID", -1));
        assertEquals(BottomNavigation.FAVOURITES_POSITION, preferences().getInt("TAB_POSITION", -1));
    }

    @Test
    public void listIsDroppedWhenTheScreenIsClosedBeforeItRuns() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open();
        main.findViewById(R.id.favourite_layout).performClick();
        destroyOncePosted(Robolectric.buildActivity(FavoriteServersActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).create());
    }

    @Test
    public void whileConnectedTheTapAsksFirstAndOkReconnectsThere() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open();
        storeTokyo(main);
        connect(main);
        FavoriteServersActivity favourites = openFavourites(main);
        row(favourites, "Japan, Tokyo").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.vpn_is_connected_reconnect),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK must finish the favourites screen with IS_AUTO_START true in its result intent, the
        // flag the main screen gets back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(favourites::isFinishing);
        assertTrue(shadowOf(favourites).getResultIntent().getBooleanExtra("IS_AUTO_START", false));

        // Back on the main screen the old tunnel is stopped and the new server connects by itself.
        returnTo(main, favourites);
        assertFalse(VPNManager.isVPNActive());
        // A second of idling lets the main screen act on the returned result before its labels are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Tokyo,\nJapan", text(main, R.id.location_server_label));
        assertEquals(main.getString(R.string.vpn_enabling_title), text(main, R.id.status_vpn_label));
        engineStart();
    }

    @Test
    public void eachListedFavouriteTakesItsOwnStoredFlag() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open();
        storeTokyo(main);
        ServersRepository servers = new ServersRepository(new ServersDiskDataStore(main), ServersCache.getInstance());
        // Server 1 is favourite in memory only; its stored row says it is not.
        servers.getServer(1).setFavourite(true);
        // Two servers are listed, yet each flag must come from the stored row rather than from
        // memory: true only for id 8, false for server 1.
        List<ServerModel> listed = servers.getFavoriteServers(false);
        assertEquals(2, listed.size());
        for (ServerModel server : listed) {
            assertEquals(server.getId() == 8, server.isFavourite());
        }
    }

    private static void storeTokyo(MainActivity main) {
        // Writes straight through the repository without any screen, so a test can begin with
        // server 8 stored as a favourite.
        new ServersRepository(new ServersDiskDataStore(main), ServersCache.getInstance()).updateFavouriteSingleServer(8, true);
    }

    /** Connects as the switcher does when moved to connect, and lets the engine stand-in run. */
    private static void connect(MainActivity main) {
        // A second of idling lets the main screen settle before the switcher is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TripleSwitcher switcher = main.findViewById(R.id.triple_switcher);
        // The position change and the listener call are both made by hand, standing in for a user
        // moving the switcher to the middle.
        switcher.onChangePosition(TripleSwitcher.middle);
        switcher.listener.onClick(TripleSwitcher.middle);
        // The intent returned by engineStart creates the OpenVPNService and delivers one start
        // command with start id 1.
        Robolectric.buildService(OpenVPNService.class, engineStart()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(VPNManager.isVPNActive());
    }

    private MainActivity open() {
        // Only SERVER_ID 1 is seeded, so picking server 8 shows up as a change on the main
        // screen's labels.
        preferences().edit().putInt("SERVER_ID", 1).commit();
        return mainScreen(true);
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View[] found = new View[1];
        // Every child is scanned on each check, with 100 ms of idling between checks. found is a
        // one-slot array because the lambda cannot assign a local variable. If several rows share
        // the name, the last one is kept.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.server_name)).getText().toString())) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
