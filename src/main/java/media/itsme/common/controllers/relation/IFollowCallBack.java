/*
 * Declares the follow, unfollow and relation-lookup actions taken for a user model.
 */
package media.itsme.common.controllers.relation;

import media.itsme.common.model.UserInfoModel;

public interface IFollowCallBack {
    public void follow(final UserInfoModel userInfo);
    public void unFollow(final UserInfoModel userInfo);
    public void getRelation(final UserInfoModel userInfo);
}
