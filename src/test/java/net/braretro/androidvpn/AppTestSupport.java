package net.braretro.androidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.braretro.androidvpn.core.view.TripleSwitcher;
import net.braretro.androidvpn.data.cache.ServersCache;
import net.braretro.androidvpn.data.cache.SubscriptionCache;
import net.braretro.androidvpn.modules.favourite.FavoriteServersActivity;
import net.braretro.androidvpn.modules.main.MainActivity;
import net.braretro.androidvpn.modules.splash.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import vpnapi.ApiServer;

/**
 * Runs each test against a fresh API stand-in on this machine, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final long YEAR_AHEAD = System.currentTimeMillis() / 1000 + 365 * 24 * 3600;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected ApiServer api;
    protected Path accounts;

    @Before
    public void startApi() throws IOException {
        accounts = folder.newFile("accounts.txt").toPath();
        api = ApiServer.start(0, accounts);
        System.setProperty("vpn.api.url", api.url());
        System.setProperty("vpn.location.url", api.url() + "/api/ip/checker/full");
        ServersCache.getInstance().clear();
        SubscriptionCache.getInstance().clear();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // The host's part: Robolectric binds no service by itself, so the engine's binders are
        // handed to the app's bindService calls.
        Application app = RuntimeEnvironment.getApplication();
        Intent stop = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(stop, stop.getComponent(),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(stop));
        Intent status = new Intent(app, OpenVPNStatusService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(status, status.getComponent(),
                Robolectric.buildService(OpenVPNStatusService.class).create().get().onBind(status));
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
        // Screens of this test that still listen to the engine's static state are let go.
        Field listeners = VpnStatus.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        // The app sets the default locale from the stored language; the next test starts in English.
        Locale.setDefault(Locale.US);
    }

    /**
     * Idles the main looper, where background work posts its results, until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits, without running the main looper, until a presenter has posted its result to it; then
     * closes the screen before that result runs, and runs it.
     */
    protected static void destroyOncePosted(ActivityController<?> screen) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long end = System.currentTimeMillis() + 15000;
        boolean posted = false;
        while (!posted) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    posted |= m.getCallback() != null && m.getCallback().getClass().getName().contains("Presenter$");
                }
            }
        }
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the next activity that the app starts, checks its class and creates it.
     */
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected void addLine(String... fields) throws IOException {
        Files.write(accounts, (String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /**
     * An account on the stand-in (id 1), with a package of the given type unless type is 0.
     */
    protected void account(int type, String typeName, long timeEnd) throws IOException {
        addLine("account", "1", "alice", "alice@example.org", "secret123");
        if (type != 0) {
            addLine("package", "1", "10", String.valueOf(type), typeName, "1700000000", String.valueOf(timeEnd));
        }
    }

    /**
     * Opens the main screen the way a returning user does: the stored login is signed in again by
     * the splash screen, which downloads servers and subscriptions and opens MainActivity.
     */
    protected MainActivity mainScreen(boolean vpnAllowed) {
        if (vpnAllowed) {
            ShadowVpnService.setPrepareResult(null);
        }
        preferences().edit()
                .putBoolean("IS_LOGGED_IN", true).putInt("USER_ID", 1).putString("USERNAME", "alice").putString("PASSWORD", "secret123")
                .putBoolean("IS_ALLOWED_VPN", vpnAllowed).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = next(MainActivity.class);
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.vpn_container) != null);
        return main;
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the app to start the engine with a profile.
     */
    protected static Intent engineStart() {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.hasExtra("de.blinkt.openvpn.PROFILE_UUID")) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static FavoriteServersActivity openFavourites(MainActivity main) {
        main.findViewById(R.id.favourite_layout).performClick();
        return next(FavoriteServersActivity.class);
    }

    /**
     * Hands a picker's result to the main screen and waits for the new ready fragment.
     */
    protected static void returnTo(MainActivity main, Activity picker) {
        assertTrue(picker.isFinishing());
        Object old = main.getFragmentManager().findFragmentById(R.id.vpn_container);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.vpn_container) != old);
    }

    /**
     * A short touch on the ready screen's switcher knob, as a user taps it.
     */
    protected static void tapSwitcher(Activity activity) throws Exception {
        TripleSwitcher switcher = activity.findViewById(R.id.triple_switcher);
        Field knob = TripleSwitcher.class.getDeclaredField("currentPosition");
        knob.setAccessible(true);
        float x = knob.getFloat(switcher);
        float y = switcher.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        switcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
