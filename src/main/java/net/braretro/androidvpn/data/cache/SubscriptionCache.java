/*
 * Holds the process-wide list of SubscriptionModel objects in a lazily built singleton. replace
 * stores the given list object, clear empties it in place, and getSubscriptions returns that same
 * list, so every reader shares one set of contents.
 */
package net.braretro.androidvpn.data.cache;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.data.models.SubscriptionModel;

public class SubscriptionCache {

    private static volatile SubscriptionCache instance;

    private List<SubscriptionModel> subscriptions;

    private SubscriptionCache() {
        this.subscriptions = new ArrayList<>();
    }

    public static SubscriptionCache getInstance() {
        // Double-checked locking: the volatile read plus the re-check inside synchronized ensure
        // only one instance is created, even under concurrent first calls.
        SubscriptionCache localInstance = instance;
        if (localInstance == null) {
            synchronized (SubscriptionCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SubscriptionCache();
                }
            }
        }
        return localInstance;
    }

    public void replace(List<SubscriptionModel> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void clear() {
        // Empties the list object last passed to replace, which the caller of replace may still
        // hold.
        subscriptions.clear();
    }

    public List<SubscriptionModel> getSubscriptions() {
        return subscriptions;
    }

}
