package net.braretro.androidvpn.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.braretro.androidvpn.data.repository.user.UserDiskDataStore;
import net.braretro.androidvpn.data.repository.user.UserRepository;
import net.braretro.androidvpn.modules.splash.SplashActivity;

/**
 * Opens the app at system startup when the "run application at system startup" setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserRepository userRepository = new UserRepository(new UserDiskDataStore(PreferenceManager.getDefaultSharedPreferences(context)));
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && userRepository.isRunAppAtSystem()) {
            context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
