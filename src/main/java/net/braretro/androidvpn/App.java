/*
 * Sets the app-wide locale and does one-time startup work for the application process.
 * attachBaseContext runs before onCreate, so it builds the shared UserRepository from default
 * shared preferences and wraps the base context in the chosen language. onCreate then reads the
 * same repository to decide on crash reporting and the home-screen shortcut, and publishes the
 * instance through getInstance.
 */
package net.braretro.androidvpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;

import io.fabric.sdk.android.Fabric;

import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.splash.SplashActivity;
import net.braretro.androidvpn.services.LocaleManager;

public class App extends Application {

    private static App instance;
    private UserRepository userRepository;

    public static App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        userRepository = new UserRepository(new UserDiskDataStore(PreferenceManager.getDefaultSharedPreferences(base)));
        LocaleManager localeManager = new LocaleManager(base);
        String language = userRepository.getLanguage();
        // A stored choice wins; an empty one falls back to the language LocaleManager reports for
        // the base context.
        if (language.isEmpty()) {
            language = localeManager.getLanguage();
        }
        super.attachBaseContext(localeManager.changeLanguage(base, language));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;

        // Crash reporting starts only when the stored preference is on.
        if (userRepository.isSendReportAboutErrors()) {
            Fabric.with(this, new Crashlytics());
        }

        PRNGFixes.apply();

        new StatusListener().init(getApplicationContext());

        // The flag is set right after the broadcast, so the install request is sent once per
        // stored preferences; "duplicate" set to false asks the launcher not to add a second copy.
        if (!userRepository.isShortcutExits()) {
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), SplashActivity.class));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(shortcutIntent);

            userRepository.setShortcutExits(true);
        }
    }
}
