/*
 * Sends follow, unfollow and relation-lookup requests through ApiClient and reports each outcome
 * to an IRelationCallBack. Follow and unfollow also set the model's relation field and post
 * BaseEvent 701 with that user. Each operation has its own in-flight flag, so calling it again
 * while a request is pending does nothing and produces no callback. Both the response and error
 * paths clear that flag. After gc the callback is null, but late responses still reset their flags
 * and still post events.
 */
package media.itsme.common.controllers.relation;

import de.greenrobot.event.EventBus;

import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiClient.ApiCallback;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.UserInfoModel;

import org.json.JSONObject;

public class RelationController extends ControllerBase {
    IRelationCallBack callBack;
    /**
     * One flag per operation, so a follow and an unfollow can be pending at the same time.
     */
    boolean isfollowing=false;
    boolean isunfollowing=false;
    boolean isgetingRelation=false;
    public RelationController(IRelationCallBack callBack,ActivityBase activityBase) {
        super(activityBase);
        this.callBack=callBack;
    }

    public RelationController(IRelationCallBack callBack,ControllerBase controllerBase) {
        super(controllerBase);
        this.callBack=callBack;
    }


    @Override
    public void gc(){
        this.callBack=null;
    }


    /**
     * Counts as success only when dm_error is 0 or absent; on a network error the callback is not
     * called and only the flag is reset.
     */
    public void follow(final UserInfoModel userInfo){
        if(!isfollowing) {
            isfollowing = true;
            ApiClient.follow(userInfo.id, new ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("dm_error");
                    if (code == 0) {
                        userInfo.relation="following";
                        EventBus.getDefault().post(new BaseEvent(701,userInfo));
                        if(callBack!=null){
                            callBack.onFollow(true);
                        }
                    } else {
                        if(callBack!=null){
                            callBack.onFollow(false);
                        }
                    }
                    isfollowing=false;
                }
                @Override
                public void onErrorResponse(int statusCode,String exceptionMessage) {
                    isfollowing=false;
                }
            });
        }
    }

    /**
     * Unlike follow, every response is reported as success without reading dm_error, and relation
     * is set to the literal string "null" rather than Java null.
     */
    public void unfollow(final UserInfoModel userInfo){
        if(!isunfollowing) {
            isunfollowing = true;
            ApiClient.unfollow(userInfo.id, new ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (callBack != null) {
                        callBack.onUnfollow(true);
                    }
                    userInfo.relation = "null";
                    EventBus.getDefault().post(new BaseEvent(701, userInfo));
                    isunfollowing=false;
                }
                @Override
                public void onErrorResponse(int statusCode,String exceptionMessage) {
                    isunfollowing = false;
                }
            });
        }
    }

    /**
     * Reports true only for "following" or "friend"; any other value, including a missing key
     * (optString gives ""), reports false, and a network error reports nothing.
     */
    public void getRelation(final UserInfoModel userInfo){
       if(!isgetingRelation) {
           isgetingRelation=true;
           ApiClient.getRelation(userInfo.id, new ApiCallback() {
               @Override
               public void onResponse(JSONObject response) {
                   if(callBack!=null){
                       String relation=response.optString("relation");
                       if(relation!=null&&(relation.equals("following")||relation.equals("friend"))){
                            callBack.onRelation(true);
                       }else {
                           callBack.onRelation(false);
                       }
                   }
                   isgetingRelation=false;
               }
               @Override
               public void onErrorResponse(int statusCode,String exceptionMessage) {
                   isgetingRelation=false;
               }
           });
       }
    }
}
