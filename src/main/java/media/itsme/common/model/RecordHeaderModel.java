/*
 * Section header for the recorded video list, giving a module name, sort position, creation time
 * and id.
 */
package media.itsme.common.model;

import org.json.JSONObject;

public class RecordHeaderModel {

    public String mRecordModuleName; // 模块名称
    public int mInsertPosition; // 插入位置
    public long mCreateTime; // 创建时间
    public int mId;

    public RecordHeaderModel() {
    }

    /**
     * json must not be null; absent keys give "" or 0, and "msort" becomes the insert position.
     */
    public static RecordHeaderModel fromJson(JSONObject json) {
        RecordHeaderModel model = new RecordHeaderModel();
        model.mRecordModuleName = json.optString("m_name");
        model.mInsertPosition = json.optInt("msort");
        model.mCreateTime = json.optLong("mcreate_time");
        model.mId = json.optInt("mid");
        return model;
    }
}
