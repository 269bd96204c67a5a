package net.braretro.androidvpn.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.braretro.androidvpn.AppTestSupport;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;
import net.braretro.androidvpn.services.BootReceiver;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {

    private static void clickRow(SettingsActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.settings_list);
        list.getChildAt(row).performClick();
    }

    private static void chooseInDialog(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void rowsStoreTheirSettingsAndBackOpensMain() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int row = 0; row < 4; row++) {
            clickRow(activity, row);
        }
        assertTrue(preferences().getBoolean("RUN_APP_AT_VPN", false));
        assertTrue(preferences().getBoolean("RUN_VPN_AT_APP", false));
        assertTrue(preferences().getBoolean("CHECK_SERVERS_AT_APP", false));
        // Error reports start on, so the row turns them off and says when that applies.
        assertFalse(preferences().getBoolean("IS_SEND_ERROR_REPORT", true));
        assertEquals(activity.getString(R.string.error_report_apply_message), ShadowToast.getTextOfLatestToast());

        clickRow(activity, 4);
        chooseInDialog(1);
        assertTrue(preferences().getBoolean("IS_TCP_PROTOCOL", false));
        assertEquals("TCP", ((TextView) ((RecyclerView) activity.findViewById(R.id.settings_list)).getChildAt(4).findViewById(R.id.selected_title)).getText().toString());

        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protocolChangeWhileConnectedAsksFirst() {
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(activity, 4);
        chooseInDialog(1);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(preferences().getBoolean("IS_TCP_PROTOCOL", false));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(preferences().getBoolean("IS_TCP_PROTOCOL", false));

        clickRow(activity, 4);
        chooseInDialog(1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> preferences().getBoolean("IS_TCP_PROTOCOL", false));
        // The VPN is stopped through the engine's service.
        assertEquals(OpenVPNService.START_SERVICE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void russianShowsTheNextScreensAndServerNamesInRussian() throws Exception {
        account(1, "Premium", YEAR_AHEAD);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(activity, 5);
        chooseInDialog(1);
        assertEquals("ru", preferences().getString("APPLICATION_LANGUAGE", null));

        SettingsActivity restarted = next(SettingsActivity.class);
        assertEquals("Настройки", restarted.getString(R.string.settings_title));
        mainScreen(true);
        for (ServerModel server : ServersCache.getInstance().getServers()) {
            if (server.getId() == 1) {
                assertEquals("Франкфурт", server.getCity());
            }
        }
    }

    @Test
    public void languageRowShowsTheLanguageByNameAndTheDialogPreselectsIt() {
        // None chosen yet: the language shown is the current one.
        preferences().edit().putString("APPLICATION_LANGUAGE", "").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("English", languageRow(activity));
        clickRow(activity, 5);
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        chooseInDialog(1);
        assertEquals("Русский", languageRow(activity));

        SettingsActivity restarted = next(SettingsActivity.class);
        assertEquals("Русский", languageRow(restarted));
        clickRow(restarted, 5);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    private static String languageRow(SettingsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.settings_list);
        return ((TextView) list.getChildAt(5).findViewById(R.id.selected_title)).getText().toString();
    }

    @Test
    public void bootOpensTheAppOnlyWhenTheSettingIsOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(activity, 0);
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
