/*
 * Gives a VPNUnavailableFragment its presenter, built from the fragment's activity: default shared
 * preferences back a UserDiskDataStore, which backs the UserRepository passed to the presenter
 * with a Browser.
 */
package net.braretro.androidvpn.di

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import net.braretro.androidvpn.data.repository.user.UserDiskDataStore
import net.braretro.androidvpn.data.repository.user.UserRepository
import net.braretro.androidvpn.modules.main.fragments.vpn.unavailable.VPNUnavailableFragment
import net.braretro.androidvpn.modules.main.fragments.vpn.unavailable.VPNUnavailablePresenter
import net.braretro.androidvpn.services.Browser

class VPNUnavailableModule {

    companion object {
        fun inject(view: VPNUnavailableFragment) {
            // The fragment must be attached to an activity when this runs, because a null activity
            // makes the cast to Context throw.
            val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.activity as Context)
            val userDiskDataStore = UserDiskDataStore(preferences)
            val userRepository = UserRepository(userDiskDataStore)
            view.setPresenter(VPNUnavailablePresenter(Browser(view.activity as Context), userRepository))
        }
    }
}
