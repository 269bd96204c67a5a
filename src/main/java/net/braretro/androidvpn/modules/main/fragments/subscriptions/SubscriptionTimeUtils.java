package net.braretro.androidvpn.modules.main.fragments.subscriptions;

public class SubscriptionTimeUtils {

    // Plural form for a count: 0 - ends in one, 1 - ends in two to four, 2 - everything else
    static int eningType(long count) {
        // The teens are excluded: 11 gives 2 while 21 gives 0, and 12 gives 2 while 22 gives 1.
        if (count % 10 == 1 && count % 100 != 11) {
            return 0;
        } else if ((count % 10) >= 2 &&
            (count % 10) <= 4 &&
            ((count % 100) < 10 || (count % 100) >= 20)) {
            return 1;
        }
        return 2;
    }
}
