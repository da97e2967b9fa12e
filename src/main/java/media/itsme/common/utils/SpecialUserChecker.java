/*
 * Answers one yes-or-no question about a user from the rank value alone; a null user is never
 * special.
 */
package media.itsme.common.utils;

import media.itsme.common.model.UserInfoModel;

public class SpecialUserChecker {

    /**
     * Special users (staff, who may close any room) are the accounts the server gives a non-zero
     * rank_veri; "verified" is the separate public badge and does not count.
     */
    public static boolean isSpecialUser(UserInfoModel user) {
        return user != null && user.rank_veri > 0;
    }
}
