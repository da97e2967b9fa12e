/*
 * Shows a list of ready-made phrases and hands the tapped phrase to an ItemClickListener. The
 * phrases come from the "speech" array of a server response cached in GiftCache.jsonThree. showAt
 * fills the list from that cache, or first requests it through ApiClient.getSpeechList when the
 * cache is empty. populateList copies the non-empty names into speechItems, gives them to a new
 * SpeechListAdapter and swaps the loading views for the list, so list positions and speechItems
 * indices line up.
 */
package media.itsme.common.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.SpeechListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class FastInputPopup extends BasePopup {
    View loadingView;
    View loadingImage;
    ListView listView;
    List<String> speechItems = null;
    private ItemClickListener itemClickListener;
    private int loadFailures = 0;

    public FastInputPopup(Context contex) {
        super(contex);
    }


    @Override
    protected void initView(Context context) {
        speechItems = new ArrayList<String>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(AppResources.LayoutRes.fast_input_layout, null, false));
        listView = (ListView) contentView.findViewById(AppResources.IdRes.listview);
        loadingView = contentView.findViewById(AppResources.IdRes.loading_view);
        loadingImage = contentView.findViewById(AppResources.IdRes.loading_image);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The window is dismissed before the listener runs. Any exception, such as a bad
                // position or a missing list, is dropped silently.
                try {
                    dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(speechItems.get(position));
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    public void clearItemClickListener() {
        itemClickListener = null;
    }

    public void setItemClickListener(ItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public int getItemCount() {
        return speechItems != null ? speechItems.size() : 0;
    }

    public String getItemText(int pos) {
        // Returns an empty string for a negative or too-large position, or when no list exists.
        if ((speechItems != null && pos >= 0) && (pos < getItemCount())) {
            log("getItemText datas=" + speechItems + "; position=" + pos);
            return speechItems.get(pos);
        }
        return "";
    }

    /**
     * Both arguments are child indexes as used by getChildAt, counted from the first visible row,
     * and -1 skips that side. A missing child makes the call throw, which the catch below prints.
     */
    public void updateSelection(int oldSeletion, int currentSelection) {
        try {
            if (listView != null) {
                if (oldSeletion != -1) {
                    listView.getChildAt(oldSeletion).setBackgroundResource(AppResources.Color2.transparent_color);
                }
                if (currentSelection != -1) {
                    listView.getChildAt(currentSelection).setBackgroundResource(AppResources.Color2.theme_bg_40);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAt(View anchor, int xPos, int yPos) {
        super.showAt(anchor, xPos, yPos);
        // Once a response is cached, every later show reuses it without making a new request.
        if (media.itsme.common.playlist.GiftCache.jsonThree == null) {
            loadSpeeches();
        } else {
            populateList();
        }
    }

    public void loadSpeeches() {
        HashMap params = new HashMap();
        ApiClient.getSpeechList(params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                log("loadingDatas response=" + response);
                // Only dm_error 0 counts as success. A missing field reads as -1, and a non-zero
                // code neither caches nor retries.
                if (response.optInt("dm_error", -1) == 0) {
                    media.itsme.common.playlist.GiftCache.jsonThree = response;
                    populateList();
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String errorMessageLog) {
                // loadFailures is never reset in this class. The first call retries after its
                // first and second errors, so it makes three requests at most. Once the count
                // reaches 3, each later call makes one request with no retry.
                loadFailures++;
                if (loadFailures < 3) {
                    loadSpeeches();
                }
            }
        });
    }

    private void populateList() {
        try {
            if (media.itsme.common.playlist.GiftCache.jsonThree != null) {
                if (listView != null) {
                    JSONArray array = media.itsme.common.playlist.GiftCache.jsonThree.optJSONArray("speech");
                    // A missing or empty array leaves the loading views showing and the list
                    // unchanged.
                    if (array != null && array.length() > 0) {
                        if (speechItems != null) {
                            speechItems.clear();
                        } else {
                            speechItems = new ArrayList<String>();
                        }
                        SpeechListAdapter adapter = new SpeechListAdapter(context);
                        for (int i = 0; i < array.length(); i++) {
                            // Names that are empty or missing are skipped: for
                            // [{"name":"Hi"},{"name":""}], speechItems ends as ["Hi"].
                            if (!TextUtils.isEmpty(array.getJSONObject(i).optString("name"))) {
                                speechItems.add(array.getJSONObject(i).optString("name"));
                            }
                        }

                        adapter.setData(speechItems);
                        listView.setAdapter(adapter);

                        listView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        loadingImage.setVisibility(View.GONE);
                        log("initData datas=" + speechItems);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void log(String msg) {
        if (BuildConfig.isDebug) {
            Logger.debug("FastInputPopup", "" + msg);
        }
    }

    public interface ItemClickListener {
        void onItemClick(String itemText);

    }
}
