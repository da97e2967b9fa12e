/*
 * Receives the outcome of follow, unfollow and relation-lookup requests.
 */
package media.itsme.common.controllers.relation;

public interface IRelationCallBack {
    public void onFollow(boolean isSuccess);
    public void onUnfollow(boolean isSuccess);
    public void onRelation(boolean isFriend);
}
