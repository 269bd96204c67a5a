/*
 * Extends SignInInteractorWrapper, handing it all four dependencies, to fetch server lists for an
 * already known user. authAndDownloadData is overridden with an empty body, so calling it does
 * nothing and never reaches the callback.
 */
package net.braretro.androidvpn.services

import net.braretro.androidvpn.data.network.api.RemoteAPI
import net.braretro.androidvpn.data.repository.servers.ServersRepository
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository
import net.braretro.androidvpn.data.repository.user.UserRepository

class ServersInteractorWrapper(val serversRepository: ServersRepository,
                               val subscriptionsRepository: SubscriptionsRepository,
                               val remoteAPI: RemoteAPI,
                               val userRepository: UserRepository): SignInInteractorWrapper(serversRepository,
                        subscriptionsRepository,
                        remoteAPI,
                        userRepository) {

    /**
     * Passes the id, token and callback unchanged to the inherited fetchServers and returns its
     * Boolean, so the caller must already hold a valid user id and token.
     */
    fun downloadServers(userId: Int, userToken: String, callback: Callback): Boolean {
        return fetchServers(userId, userToken, callback)
    }

    // Only downloads servers; signing in is intentionally skipped here.
    override fun authAndDownloadData(username: String, password: String, callback: Callback) {}
}
