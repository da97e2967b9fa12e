/*
 * Builds the gift picker panel of a live room: it reads a JSON gift list, either from the static
 * GiftCache or from ApiClient, and turns it into pages of up to eight gifts in a ViewPager with a
 * dot indicator. init must run before queryGiftList, because the query reads the pager adapter and
 * loading view set up there. onGiftsResponse hands the parsed gifts to GiftViewPagerAdapter, which
 * builds one GridView page and one dot per group and then calls the stored CallBack. Taps on grid
 * items post a BaseEvent with code 205 on EventBus, carrying the selected gift or null when it is
 * deselected. gc detaches the adapter and drops every view reference.
 */
package media.itsme.common.controllers.liveroom.gift;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.R;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.GiftInfoModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.utils.GiftResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomGiftViewController extends ControllerBase {

    public static final String TAG = "RoomGiftViewController";

    private View loadingView;

    /**
     * Set to true only while a network fetch is in flight, so repeated queries don't start a
     * second request.
     */
    boolean isLoading = false;

    private CallBack _callBack;
    private Context context;
    private ViewPager giftPager;
    private ViewGroup dotIndicator;
    private GiftViewPagerAdapter viewPagerAdapter;

    /**
     * Invoked at the end of GiftViewPagerAdapter.setGiftList, after the pages exist, whether the
     * data came from the cache or the network.
     */
    static public interface CallBack {
        void giftDataIsOk();
    }

    //存储资源队列
    private ConcurrentLinkedQueue<GiftInfoModel> mGiftInfoQueue = null;

    public RoomGiftViewController(ControllerBase parentController) {
        super(parentController);
    }

    /**
     * The adapter is registered both as the pager's adapter and as its page-change listener, so it
     * always knows the current page that the grid click listeners compare against.
     */
    public void init(final View root) {

        Logger.log(TAG, "init");


        context = root.getContext();
        dotIndicator = (ViewGroup) root.findViewById(R.id.chat_dotbar);

        viewPagerAdapter = new GiftViewPagerAdapter(dotIndicator);
        giftPager = (ViewPager) root.findViewById(R.id.gift_viewpager);
        giftPager.setAdapter(viewPagerAdapter);
        giftPager.addOnPageChangeListener(viewPagerAdapter);

        loadingView = root.findViewById(R.id.loading_image2);

        isLoading = false;
    }


    @Override
    protected void gc() {
        Logger.log(TAG, "gc");

        // The network callback treats a null viewPagerAdapter as the sign that teardown happened
        // while a request was pending.
        giftPager.setAdapter(null);
        giftPager.removeOnPageChangeListener(viewPagerAdapter);
        viewPagerAdapter = null;
        giftPager = null;
        context = null;
        dotIndicator = null;
        _callBack = null;

        if (mGiftInfoQueue != null) {
            mGiftInfoQueue.clear();
        }
        mGiftInfoQueue=null;

    }

    public void queryGiftList(final CallBack callback) {

        // While a request is running, the call returns at once and its callback argument is not
        // recorded.
        if (isLoading) {
            return;
        }

        // Once pages exist, only the spinner is hidden; the callback is not invoked again on this
        // path.
        if (viewPagerAdapter.getCount() > 0) {
            loadingView.setVisibility(View.GONE);
        } else {
            // Only the first callback is kept; later ones are ignored until gc clears the field.
            if (_callBack == null) {
                _callBack = callback;
            }

            // A response cached by an earlier controller is parsed directly, so pages appear
            // without a network round trip.
            if (GiftCache.jsonOne != null) {
                onGiftsResponse(GiftCache.jsonOne);
            } else {
                isLoading = true;
                loadingView.setVisibility(View.VISIBLE);
                ApiClient.fetchGiftList(new ApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        isLoading = false;
                        // The response is parsed and cached only if the controller is still alive.
                        // The error path below only clears the flag, so the loading view stays
                        // visible.
                        if (viewPagerAdapter != null) {
                            onGiftsResponse(response);
                            GiftCache.jsonOne = response;
                        }
                    }

                    @Override
                    public void onErrorResponse(int errno, String exception) {
                        isLoading = false;
                    }
                });
            }
        }
    }

    protected void onGiftsResponse(JSONObject response) {
        // If the response has no "gifts" array, nothing changes: no pages are built, the spinner
        // stays and the callback is not called.
        JSONArray giftsJsonArray = response.optJSONArray("gifts");
        if (giftsJsonArray != null) {
            ArrayList<GiftInfoModel> gifts = new ArrayList<GiftInfoModel>();

            for (int i = 0; i < giftsJsonArray.length(); i++) {
                // optJSONObject returns null for non-object entries, and that value is still
                // passed to GiftInfoModel.fromJson and added to the list.
                JSONObject giftObj = giftsJsonArray.optJSONObject(i);
                GiftInfoModel gift = GiftInfoModel.fromJson(giftObj);
                gifts.add(gift);
            }
            viewPagerAdapter.setGiftList(gifts, context);
            loadingView.setVisibility(View.GONE);

            // The queue keeps the gifts in response order and is rebuilt on every non-empty
            // response, replacing any earlier queue.
            if (!gifts.isEmpty()) {
                mGiftInfoQueue = new ConcurrentLinkedQueue<>();
                for (GiftInfoModel gift : gifts) {
                    mGiftInfoQueue.add(gift);
                }
                downLoadGiftResources();
            }
        }
    }

    private void downLoadGiftResources() {
        // Takes at most one gift from the head of the queue. Its folder name is the file name
        // without its last extension, for example "heart.zip" gives "heart", while a name with no
        // dot is used whole. Every path returns after that one check.
        if (!mGiftInfoQueue.isEmpty()) {
            GiftInfoModel gift = mGiftInfoQueue.poll();
            if (gift != null && !TextUtils.isEmpty(gift.img_bag)) {
                String fileName = gift.img_bag;
                String folderName = fileName;
                if (fileName.contains(".")) {
                    folderName = fileName.substring(0, fileName.lastIndexOf("."));
                }
                //如果文件已经存在 就不下载。
                if (GiftResourceHelper.isGiftFolderExist(folderName) || GiftResourceHelper.isGiftZipExist(fileName)) {

                    return;
                }
            }
        }
    }

    /**
     * One instance backs each pager page's GridView and holds that page's slice of up to eight
     * gifts.
     */
    class GiftViewAdapter extends BaseAdapter {

        protected List<GiftInfoModel> giftList = new ArrayList<GiftInfoModel>();
        protected Context context;

        public GiftViewAdapter(Context context) {
            this.context = context;
        }

        public void setGiftList(List<GiftInfoModel> giftList) {
            this.giftList = giftList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return giftList.size();
        }

        @Override
        public Object getItem(int position) {
            return giftList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so items are identified by position only; the click
            // listener reads them back with getItemAtPosition.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GiftViewHolder h;
            // Standard view recycling: a new row is inflated only when no convertView is offered,
            // and its GiftViewHolder travels in the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.room_gift_item, null);
                h = new GiftViewHolder(convertView);
                convertView.setTag(h);
            } else {
                h = (GiftViewHolder) convertView.getTag();
            }

            h.updateView(giftList.get(position));
            return convertView;
        }
    }

    /**
     * Holds the prebuilt page views and their dots. oldView and oldPagePosition are shared by the
     * click listeners of all pages, so a selection on one page can be cleared from another.
     */
    class GiftViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private List<View> pageViews = new ArrayList<>();
        private List<ImageView> dotViews = new ArrayList<>();

        /**
         * Dots are added here in the same order as pages, so dot index i matches page index i in
         * onPageSelected.
         */
        private ViewGroup dotContainer;
        //上一个页面的 icon
        private View oldView;
        //上一个页面的 位置
        private int oldPagePosition = -1;
        //当前页面的  位置
        private int currentPagePosition = 0;

        public GiftViewPagerAdapter(ViewGroup dotContainer) {
            this.dotContainer = dotContainer;
        }

        public void setGiftList(ArrayList<GiftInfoModel> giftList, Context context) {
            // Gifts are cut into consecutive groups of n. For example, 19 gifts give pages of 8, 8
            // and 3, and therefore three dots.
            int n = 8; // numOfEachPage: gift icons on each pager
            int total = giftList.size();
            int idx = 0;

            // The dots are reset before new ones are added, so their count equals the number of
            // groups in this call.
            dotViews.clear();
            dotContainer.removeAllViews();

            while (idx < total) {
                List<GiftInfoModel> list = new ArrayList<GiftInfoModel>();
                for (int i = 0; i < n && idx < total; i++, idx++) {
                    GiftInfoModel gift = giftList.get(idx);
                    list.add(gift);
                }

                GiftViewAdapter adapter = new GiftViewAdapter(context);
                adapter.setGiftList(list);

                FrameLayout root = (FrameLayout) LayoutInflater.from(context)
                        .inflate(R.layout.room_gift_gridview, null);
                GridView gridView = (GridView) root
                        .findViewById(R.id.gift_grid_view);
                gridView.setAdapter(adapter);

                pageViews.add(root);

                // oldPosition and isYes belong to this page's listener alone, while oldView,
                // oldPagePosition and currentPagePosition come from the adapter and are seen by
                // every page.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    //上次的位置
                    private int oldPosition = -1;
                    boolean isYes = true;
                    private GiftInfoModel gift;
                    private View icon_selected;

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        gift = (GiftInfoModel) ((GridView) parent).getItemAtPosition(position);
                        icon_selected = view.findViewById(R.id.selected);
                        //分页后 正确记录当前 点击的位置
                        if (oldPagePosition != -1 && (oldPosition != position || oldPagePosition != currentPagePosition)) {
                            isYes = false;
                            //上次的选中位置去掉选择
                            oldView.setVisibility(View.GONE);
                            //当前选择
                            icon_selected.setVisibility(View.VISIBLE);
                            BaseEvent event = new BaseEvent(205, gift);
                            EventBus.getDefault().post(event);
                            //记录当前位置
                            oldPosition = position;
                            //选择区域保存
                            oldView = icon_selected;
                            oldPagePosition = currentPagePosition;
                        } else {

                            // A repeat tap on the same cell toggles it. The first tap anywhere
                            // also lands here because oldPagePosition is still -1, and it selects
                            // because isYes starts true. A second tap on that cell hides the mark
                            // and posts the event with a null gift.
                            if (isYes) {
                                isYes = false;
                                icon_selected.setVisibility(View.VISIBLE);
                            } else {
                                isYes = true;
                                icon_selected.setVisibility(View.GONE);
                                gift = null;
                            }
                            BaseEvent event = new BaseEvent(205, gift);
                            EventBus.getDefault().post(event);
                            oldPosition = position;
                            //重置
                            oldPagePosition = currentPagePosition;
                            //选择区域保存
                            oldView = icon_selected;
                        }
                    }
                });

                // Each dot starts disabled; onPageSelected enables only the dot of the current
                // page.
                ImageView dot = new ImageView(context);
                dot.setBackgroundResource(R.drawable.dot);
                dot.setEnabled(false);

                int dotSize = (int) context.getResources().getDimension(R.dimen.dotSize);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(dotSize, dotSize));
                int dotMargin = (int) context.getResources().getDimension(R.dimen.dotMargin);
                lp.leftMargin = dotMargin;
                lp.rightMargin = dotMargin;

                dotContainer.addView(dot, lp);
                dotViews.add(dot);
            }

            notifyDataSetChanged();


            // The first dot is enabled because currentPagePosition starts at 0.
            if (dotViews.size() > 0) {
                dotViews.get(0).setEnabled(true);
            }

            // With zero or one page the indicator is hidden, since a single dot carries no
            // information.
            if ((dotViews != null) && (dotViews.size() > 1)) {
                dotContainer.setVisibility(View.VISIBLE);
            } else {
                dotContainer.setVisibility(View.GONE);
            }

            // The callback fires on every call, even when the gift list was empty and no page was
            // built.
            if (_callBack != null) {
                _callBack.giftDataIsOk();
            }
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page view serves as its own key object, since instantiateItem returns the view
            // itself.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only removed from the container and stays in pageViews, so
            // instantiateItem can add the same instance back later.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Any exception from addView is ignored, and the stored view is still returned as the
            // page's key.
            try {
                container.addView(pageViews.get(position));
            } catch (Exception e) {

            }

            return pageViews.get(position);
        }


        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            //记录当前页面位置
            currentPagePosition = position;

            for (int i = 0; i < dotViews.size(); i++) {
                if (position == i) {
                    dotViews.get(i).setEnabled(true);
                } else {
                    dotViews.get(i).setEnabled(false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * Caches the child views of one room_gift_item row so rebinding does not repeat findViewById.
     */
    class GiftViewHolder {
        private TextView name, balance;
        private ImageView gift;
        private ImageView _continue_or_yes_ison;

        public GiftViewHolder(View root) {
            name = (TextView) root.findViewById(R.id.gift_name);
            balance = (TextView) root.findViewById(R.id.gift_balance);
            gift = (ImageView) root.findViewById(R.id.img_gift_icon);
            _continue_or_yes_ison = (ImageView) root.findViewById(R.id.icon_continue_or_yes);
        }

        public void updateView(GiftInfoModel gift) {
            name.getContext();

            name.setText(gift.name);
            // Concatenation with an empty string turns the numeric gold value into the displayed
            // text.
            balance.setText("" + gift.gold);
            //用于区分全屏礼物
            if (gift.type == EnumTypeModel.GiftPlayType.FULL_SCREEN.getIndex() || gift.type == EnumTypeModel.GiftPlayType.FULL_SCREEN_WHIT_HEAD.getIndex()) {
                _continue_or_yes_ison.setVisibility(View.INVISIBLE);

            }
            String fullImage = ImageUrls.getFullUrl(gift.icon);
            // The icon path is expanded by ImageUrls.getFullUrl and loaded with the outer
            // controller's context, showing a transparent placeholder until the image arrives.
            GlideLoadUtil.loadImageToImageView(RoomGiftViewController.this.context, this.gift, Uri.parse(fullImage), android.R.color.transparent);

        }
    }
}
