/*
 * A like message that carries a type and a sender reduced to an id. The constructor creates an
 * inner LikeUserInfoModel whose only field holds that uid.
 */
package media.itsme.common.model.chat;

import media.itsme.common.model.JsonModel;

public class LikeMessageModel extends JsonModel {
    public static final String TAG = "ChatMessageModel";

    public int type = -1;
    public LikeUserInfoModel fromUser = null;
    public String message = "";

    public LikeMessageModel(int fromType, int uid) {
        type = fromType;
        fromUser = new LikeUserInfoModel();
        fromUser.id = uid;
    }

    public class LikeUserInfoModel{
        public int id = 0;
    }
}
