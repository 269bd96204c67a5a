/*
 * Drives the server list from the main screen, for a single hop and for a double hop, and checks
 * what ends up in the preferences, on the main screen's labels and in the favourites list. Each
 * test stores an account and seeds the server ids through open. It then reaches the list by
 * clicking countries_layout and taking the next started activity. names and row read rows by their
 * server_name text only after the RecyclerView has laid out every adapter item, so a position in
 * the names list is also a child index.
 */
package net.braretro.androidvpn.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.BottomNavigation;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.repository.servers.ServersDiskDataStore;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.modules.countries.CountriesActivity;
import net.braretro.androidvpn.modules.countries.doublevpn.SelectDoubleVPNServerActivity;
import net.braretro.androidvpn.modules.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class CountriesTest extends AppTestSupport {

    @Test
    public void singleHopPickBecomesTheReadyServerAndItsStarAFavourite() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        MainActivity main = open(false);
        CountriesActivity countries = openCountries(main);
        View tokyo = row(countries, "Japan, Tokyo");
        tokyo.findViewById(R.id.star_view).performClick();
        tokyo.performClick();
        assertEquals("Tokyo", text(countries, R.id.selected_location));
        countries.findViewById(R.id.fab_button).performClick();
        returnTo(main, countries);
        assertEquals("Tokyo,\nJapan", text(main, R.id.location_server_label));
        assertEquals("127.0.0.51", text(main, R.id.ip_server_label));
        assertEquals(8, preferences().getInt("SERVER_ID", -1));
        assertEquals(BottomNavigation.COUNTRIES_POSITION, preferences().getInt("TAB_POSITION", -1));

        // A separate repository over the same disk store and shared cache reads the star's effect.
        // The check goes through waitUntil rather than being asserted once, so the test does not
        // depend on the flag being stored by the time the click returns.
        ServersRepository store = new ServersRepository(new ServersDiskDataStore(main), ServersCache.getInstance());
        waitUntil(() -> store.getLocalFavoriteServers(false).stream().anyMatch(s -> s.getId() == 8 && s.isFavourite()));
        assertEquals(Arrays.asList("Japan, Tokyo"), names(openFavourites(main)));
    }

    @Test
    public void listsAreDroppedWhenTheScreensAreClosedBeforeTheyRun() throws Exception {
        account(2, "Double", YEAR_AHEAD);
        MainActivity main = open(true);
        main.findViewById(R.id.countries_layout).performClick();
        Intent countries = shadowOf(main).getNextStartedActivityForResult().intent;
        destroyOncePosted(Robolectric.buildActivity(CountriesActivity.class, countries).create());
        // The exit picker is built by hand with IN_SERVER_ID 4, the same entry the double-hop test
        // picks.
        Intent picker = new Intent(main, SelectDoubleVPNServerActivity.class).putExtra(SelectDoubleVPNServerActivity.IN_SERVER_ID, 4);
        destroyOncePosted(Robolectric.buildActivity(SelectDoubleVPNServerActivity.class, picker).create());
    }

    @Test
    public void doubleHopPickReturnsThePairAndItsStarADoubleFavourite() throws Exception {
        account(2, "Double", YEAR_AHEAD);
        MainActivity main = open(true);
        CountriesActivity countries = openCountries(main);
        // With a double hop the fab stays invisible until both ends are chosen. Choosing an exit
        // before an entry only shows the select_in_server_first dialog.
        assertEquals(View.INVISIBLE, countries.findViewById(R.id.fab_button).getVisibility());
        countries.findViewById(R.id.out_server).performClick();
        assertEquals(main.getString(R.string.select_in_server_first),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        row(countries, "Netherlands, Amsterdam").performClick();
        countries.findViewById(R.id.out_server).performClick();
        // The exit picker lists the exits of the entry's double map line (4: 1 6).
        ShadowActivity.IntentForResult request = shadowOf(countries).getNextStartedActivityForResult();
        SelectDoubleVPNServerActivity picker = Robolectric.buildActivity(SelectDoubleVPNServerActivity.class, request.intent)
                .setup().get();
        assertEquals(Arrays.asList("Germany, Frankfurt", "United States, New York"), names(picker));
        row(picker, "United States, New York").performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are fed back to the list screen by hand, since
        // Robolectric does not deliver a finished activity's result to its caller on its own.
        shadowOf(countries).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(() -> countries.findViewById(R.id.fab_button).getVisibility() == View.VISIBLE);
        assertEquals("New York (via Amsterdam)", text(countries, R.id.selected_location));
        // This star is in the selected-pair panel under actions_server_layout, not in a list row,
        // so it marks the pair rather than a single server.
        countries.findViewById(R.id.actions_server_layout).findViewById(R.id.star_view).performClick();
        countries.findViewById(R.id.fab_button).performClick();
        returnTo(main, countries);
        assertEquals("New York,\nUnited States", text(main, R.id.location_server_label));
        // Entry 4 and exit 6 replace the 8 and 2 that open stored.
        assertEquals(4, preferences().getInt("IN_SERVER_ID", -1));
        assertEquals(6, preferences().getInt("OUT_SERVER_ID", -1));
        assertEquals(BottomNavigation.COUNTRIES_POSITION, preferences().getInt("TAB_POSITION", -1));
        assertTrue(preferences().getBoolean("IS_DOUBLE_VPN", false));
        assertEquals(Arrays.asList("United States, New York (via Amsterdam)"), names(openFavourites(main)));
    }

    /**
     * Both single-hop and double-hop ids are seeded before the main screen is built. commit writes
     * synchronously, so the values are stored before mainScreen reads them.
     */
    private MainActivity open(boolean isDouble) {
        preferences().edit().putInt("SERVER_ID", 1).putBoolean("IS_DOUBLE_VPN", isDouble)
                .putInt("IN_SERVER_ID", 8).putInt("OUT_SERVER_ID", 2).commit();
        return mainScreen(true);
    }

    private static CountriesActivity openCountries(MainActivity main) {
        main.findViewById(R.id.countries_layout).performClick();
        return next(CountriesActivity.class);
    }

    /** The server names the list shows, once it is laid out. */
    private static List<String> names(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Idles the main looper for 100 ms on every check so the adapter can lay out its rows. The
        // check passes only when the child count equals the item count, so every item has a row.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount();
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.server_name)).getText().toString());
        }
        return names;
    }

    private static View row(Activity activity, String name) {
        // Fails with the name as its message when no row shows it.
        int index = names(activity).indexOf(name);
        assertTrue(name, index >= 0);
        return activity.<RecyclerView>findViewById(R.id.recyclerView).getChildAt(index);
    }
}
