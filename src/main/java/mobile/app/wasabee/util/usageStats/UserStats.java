package mobile.app.wasabee.util.usageStats;

/**
 * The usage statistics that UserStatsFetchedListener hands on.
 */
public class UserStats {
}
