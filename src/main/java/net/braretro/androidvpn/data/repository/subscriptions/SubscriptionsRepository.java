/*
 * Wraps SubscriptionCache so callers can read, replace, clear and look up cached subscriptions by
 * id. Each call goes straight to the cache, which holds all the state.
 */
package net.braretro.androidvpn.data.repository.subscriptions;

import java.util.List;

import net.braretro.androidvpn.data.cache.SubscriptionCache;
import net.braretro.androidvpn.data.models.SubscriptionModel;

/*
 Helps in working with cached subscriptions
 */


public class SubscriptionsRepository {

    private final SubscriptionCache subscriptionCache;

    public SubscriptionsRepository(SubscriptionCache subscriptionCache) {
        this.subscriptionCache = subscriptionCache;
    }

    public void replace(List<SubscriptionModel> subscriptions) {
        subscriptionCache.replace(subscriptions);
    }

    public List<SubscriptionModel> getSubscriptions() {
        return subscriptionCache.getSubscriptions();
    }

    /**
     * Scans the cached list in order and returns the first model whose id matches, or null if none
     * does. For example, with ids 3, 7, 7, getSubscription(7) returns the second entry.
     */
    public SubscriptionModel getSubscription(int id) {
        List<SubscriptionModel> subscriptions = subscriptionCache.getSubscriptions();
        for (int index = 0; index < subscriptions.size(); index++) {
            SubscriptionModel model = subscriptions.get(index);
            if (model.id == id) {
                return model;
            }
        }
        return null;
    }

    public void clear() {
        subscriptionCache.clear();
    }
}
