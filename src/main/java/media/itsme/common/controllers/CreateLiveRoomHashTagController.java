/*
 * Links the room-name edit field to a row of tappable tag views. It builds the row from a tag
 * list, taken either from the shared static cache GiftCache.jsonTwo or from an API request that
 * fills that cache. Typing highlights the tags that the finished words in the field start with.
 * Tapping a tag view adds its name to the text, or removes it. Position i in tagDatas, the tag
 * value of the i-th view and child i of the layout are used as the same index.
 */
package media.itsme.common.controllers;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.room.CreateLiveRoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.ToastUtil;
import media.itsme.common.widget.view.AdaptionViewGroupLayout;
import media.itsme.common.widget.view.BraleTroEditText;

import org.json.JSONArray;
import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

public class CreateLiveRoomHashTagController implements BraleTroEditText.TextChangeListener {
    private BraleTroEditText _editText;
    private AdaptionViewGroupLayout _viewGroupLayout;
    private CreateLiveRoomActivity _activity;
    /**
     * Tag names in the order their views were added, so a name's position matches the int set as
     * its view's tag.
     */
    private List<String> tagDatas = null;
    private String TAG = "CreateLiveRoomHashTagController";

    public CreateLiveRoomHashTagController(CreateLiveRoomActivity activity) {
        this._activity = activity;
        init();
    }

    /**
     * Clearing _activity makes a late getHashTagList response return before it touches the nulled
     * list and views.
     */
    public void onDestory() {
        tagDatas.clear();
        tagDatas = null;
        this._activity = null;
        this._editText = null;
        this._viewGroupLayout = null;
    }

    private void init() {
        tagDatas = new ArrayList<String>();

        _editText = (BraleTroEditText) this._activity.findViewById(AppResources.IdRes.edit_roomname);
        _editText.setTextChangeListener(this);

        _viewGroupLayout = (AdaptionViewGroupLayout) this._activity.findViewById(AppResources.IdRes.viewgroup_tag);
        int paddingHor = NetworkUtils.dpToPx(TurtleApplication.getInstance().getApplicationContext(), 15.0F);
        int paddingVer = NetworkUtils.dpToPx(TurtleApplication.getInstance().getApplicationContext(), 5.0F);
        _viewGroupLayout.setPaddingHorizontal(paddingHor);
        _viewGroupLayout.setPaddingVerical(paddingVer);

        // A cached response from an earlier instance builds the row at once; otherwise the row
        // stays empty until the request answers.
        if (GiftCache.jsonTwo == null) {
            getHashTagList();
        } else {
            initHashTag();
        }
    }

    @Override
    public void onTextChange(String text) {
        printLog("onTextChange->" + text);
        // Text over 41 characters only shows the length tip, formatted with 40. Otherwise every
        // view is reset to the plain background first, so highlights for words no longer typed are
        // cleared before re-highlighting.
        if (text.length() > 41) {
            String tip = _activity.getResources().getString(AppResources.StringRes.word_less_than, 40);
            ToastUtil.showShort(_activity.getApplicationContext(), tip);
        } else {
            for (int i = 0; i < _viewGroupLayout.getChildCount(); i++) {
                _viewGroupLayout.getChildAt(i).setBackgroundResource(AppResources.DrawableRes.live_icon_bg);
            }
            selectTags(text);
        }
    }

    /**
     * Only finished words count: when the text does not end in a space, the last split word is
     * dropped. For "music dan", the words are [music, dan] and the count drops from 2 to 1, so
     * only "music" is matched. For "music ", split drops trailing empties, giving [music] with
     * count 1. Text with no space highlights nothing and returns "". The returned string gets a
     * word plus a space once per tag the word prefixes, so "mu" against tags "music" and "museum"
     * gives "mu mu ".
     */
    public String selectTags(String text) {
        String name = text;
        String hashTag = "";
        if (!TextUtils.isEmpty(text) && text.contains(" ")) {
            String[] tags = text.split(" ");
            int length = tags.length;
            if (!text.endsWith(" ")) {
                length -= 1;
            }
            if (length <= 0) {
                name = name.trim();
                hashTag = selectHashTag(name);
            } else {
                for (int i = 0; i < length; i++) {
                    printLog("selectTags -> tags[i]: " + tags[i]);
                    name = tags[i];
                    if (!TextUtils.isEmpty(name)) {
                        for (String tagData : tagDatas) {
                            if (tagData.startsWith(name)) {
                                hashTag += selectHashTag(name) + " ";
                            }
                        }
                    }
                }
            }
        }
        return hashTag;
    }

    /**
     * 高亮选中的标签
     */
    private String selectHashTag(String text) {
        try {
            if(_viewGroupLayout != null &&
                    _viewGroupLayout.getChildCount() > 0) {
                int index = -1;
                for (int i = 0; i < tagDatas.size(); i++) {
                    if (tagDatas.get(i).startsWith(text)) {
                        index = i;
                        break;
                    }
                }
                printLog("selectHashTag->text:" + text + "; index:" + index);
                if (index >= 0) {
                    _viewGroupLayout.getChildAt(index).setBackgroundResource(AppResources.DrawableRes.hashtag_icon_bg);
                    return text;
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Each view gets its position i as its tag, which the click listener casts back to int. An
     * entry with no "name" adds an empty string through optString. Any JSON failure is caught, so
     * the views added before it stay in place.
     */
    private void initHashTag() {
        try {
            if (GiftCache.jsonTwo != null) {
                JSONArray jsonArray = GiftCache.jsonTwo.optJSONArray("tags");
                if (jsonArray != null) {
                    Gson gson = new Gson();
                    tagDatas.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String tagName = jsonArray.getJSONObject(i).optString("name");
                        tagDatas.add(tagName);
                        TextView textView = new TextView(_activity.getApplicationContext());
                        textView.setText(tagName);
                        textView.setTextColor(TurtleApplication.getInstance().getResources().getColor(AppResources.Color2.white));
                        textView.setBackgroundResource(AppResources.DrawableRes.live_icon_bg);
                        textView.setOnClickListener(onClickListener);
                        textView.setTag(i);
                        _viewGroupLayout.addView(textView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the tapped tag in the field. With spaces present, the first word that is a prefix of
     * the tag is removed, or the tag is appended if no word is. The words are then rebuilt, each
     * followed by a space. Example: "music dance " with "music" tapped gives "dance ". Typing "mus
     * dance" then tapping "music" removes "mus" and gives "dance ". With no space, text equal to
     * the tag is cleared. Otherwise, as with "musical" when tapping "music", the tag is appended,
     * giving "musical music ".
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int index = (int) v.getTag();
                String text = _editText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    text = tagDatas.get(index) + " ";
                } else {
                    String selectTag = tagDatas.get(index);
                    if (text.contains(selectTag)) {
                        if (text.contains(" ")) {
                            String[] tags = text.split(" ");
                            List<String> list = new ArrayList<String>();
                            for (int i = 0, count = tags.length; i < count; i++) {
                                list.add(tags[i]);
                            }
                            boolean isFindTag = false;
                            for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
                                String tag = it.next();
                                printLog("selectTag=" + selectTag + "; tag=" + tag);
                                if (selectTag.startsWith(tag)) {
                                    it.remove();
                                    isFindTag = true;
                                    break;
                                }
                            }
                            if (!isFindTag) {
                                list.add(selectTag);
                            }
                            text = "";
                            for (int i = 0; i < list.size(); i++) {
                                text += list.get(i) + " ";
                            }
                            printLog("selectTag=" + selectTag + "; text=" + text);
                        } else {
                            if (text.equals(selectTag)) {
                                text = text.replace(selectTag, "");
                            } else {
                                text += selectTag + " ";
                            }
                        }
                    } else {
                        text += tagDatas.get(index) + " ";
                    }
                }
                // Results over 40 characters leave the field unchanged and only show the tip;
                // otherwise the cursor is moved to the end of the new text.
                if (text.length() > 40) {
                    String tip = _activity.getResources().getString(AppResources.StringRes.word_less_than, 40);
                    ToastUtil.showShort(_activity.getApplicationContext(), tip);
                } else {
                    _editText.setText(text);
                    Editable etext = _editText.getText();
                    Selection.setSelection(etext, etext.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends an empty parameter map. On an error response nothing is done, so the tag row stays
     * empty.
     */
    private void getHashTagList() {
        Map param = new HashMap();
        ApiClient.request(param, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                printLog("getHashTagList->" + response);
                // A finished activity or a destroyed controller drops the response without caching
                // it.
                if (_activity == null ||
                        _activity.isFinishing()) {
                    return;
                }
                // Caching in the static field lets later instances skip the request.
                GiftCache.jsonTwo = response;
                initHashTag();
            }

            @Override
            public void onErrorResponse(int errcode, String errmsg) {
            }
        });
    }

    /**
     * Logs only when BuildConfig.isDebug is set.
     */
    private void printLog(String message){
        if(BuildConfig.isDebug){
            Logger.debug(TAG , ""+message);
        }
    }
}
