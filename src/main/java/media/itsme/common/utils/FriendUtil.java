/*
 * Checks the follow relation without risk of a null pointer: a null user gives false, and the
 * constant-first equals also gives false for a null relation.
 */
package media.itsme.common.utils;

import media.itsme.common.model.UserInfoModel;

public class FriendUtil {

    /** True when the current user follows this user: relation "following" or "friend" (mutual). */
    public static boolean isFriendOrFollowing(UserInfoModel user) {
        return user != null && ("following".equals(user.relation) || "friend".equals(user.relation));
    }
}
