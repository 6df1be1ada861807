/*
 * Delivers a fetched UserStats object to the implementer.
 */
package mobile.app.wasabee.listener;

import mobile.app.wasabee.util.usageStats.UserStats;

public interface UserStatsFetchedListener {
    void onUserStatsFetched(UserStats userStats);
}
