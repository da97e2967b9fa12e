/*
 * Shows a three-column grid list inside a pull-to-refresh layout, filled by a
 * HeaderRecyclerListAdapter. initFragmentView builds the views and starts the first load.
 * Pull-to-refresh and the reload button start later loads, and every load reports back through
 * OnLoadDataComplete. That callback picks the reload, empty or data view, records how long the
 * first good load took, and attaches a hashtag header built once from GiftCache.jsonTwo. Header
 * clicks open activities and log protocol events keyed by the sessionId captured when the fragment
 * is created; reportModuleImpression sends the recorded load time. The nested GridItemDecoration
 * spaces the cells and paints dividers between them.
 */
package media.itsme.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.HashTagActivity;
import media.itsme.common.activity.LiveHashTagActivity;
import media.itsme.common.adapter.HeaderRecyclerListAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.fragment.base.FragmentRecyclerViewSlide;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.HashTagModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;
import media.itsme.common.widget.view.recyclerview.FlyRecyclerView;

import org.json.JSONArray;

/**
 * Acts as both the adapter's load-complete listener and the refresh layout's pull listener, so
 * every load path ends in OnLoadDataComplete.
 */
public class MainHallFragmentNew extends FragmentRecyclerViewSlide
        implements SimpleRecyclerListAdapter.LoadDataCompleteListener, SuperSwipeRefreshLayout.OnPullRefreshListener {

    /**
     * Assigned in initFragmentView; OnLoadDataComplete uses it to stop the refresh spinner.
     */
    protected SuperSwipeRefreshLayout refreshLayout;
    /**
     * Created in setupRecyclerView and null before then, which is why pauseAdapter and
     * resumeAdapter check it.
     */
    protected HeaderRecyclerListAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Built only once; later loads reattach this same view, so changes to GiftCache.jsonTwo after
     * the first build are not shown.
     */
    private View hashTagHeader;
    /**
     * Taken when the fragment instance is created; it is the key for every event logged here and
     * the baseline for loadTime.
     */
    private long sessionId = ProtocolUtils.getSessionId();
    /**
     * Zero means no load has yet returned items; OnLoadDataComplete sets it only while it is still
     * zero.
     */
    private long loadTime = 0;
    @Override
    protected View initFragmentView() {
        com.braletro.tookkit.log.Logger.debug("MainHallFragmentNew", "onCreateView");

        // Inflated with no parent and attachToRoot false, so the fragment base class decides where
        // the root is placed.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_refresh, null, false);
        // FlyRecyclerView
        recyclerView = (FlyRecyclerView) root.findViewById(R.id.recyclerView);
        // recyclerView must be assigned first, because setupRecyclerView attaches the adapter to
        // it and starts the first load.
        setupRecyclerView(recyclerView);

        // SwipeRefreshLayout
        refreshLayout = (SuperSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnPullRefreshListener(this);
        // Only pull-down refresh is enabled; there is no paging at the bottom.
        refreshLayout.setCanLoadMore(false);

        // The loading view stays up until OnLoadDataComplete picks the next view.
        showLoadingView();
        super.initFragmentView();
        return root;
    }

    @Override
    protected void reloadBtnClick() {
        showLoadingView();
        adapter.update();
    }

    @Override
    public void onStop() {
        super.onStop();
        pauseAdapter();
    }

    public void pauseAdapter() {
        if (adapter != null) {
            adapter.stopPolling();
        }
    }

    public void resumeAdapter() {
        if (adapter != null) {
            adapter.startPolling();
        }
    }

    /**
     * Reports a scroll offset of zero to topBar only; the list's own scroll position is not
     * changed here.
     */
    public void scrollToTop() {
        topBar.onScrollChanged(0, false, false);
    }

    @Override
    public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError) {
        refreshLayout.setRefreshingFinish(false);
        if (bError) {
            showReloadView();
        } else {
            if (adapter.getItemCount() == 0) {
                showEmptyView();
            } else {
                showDataView();
                // Kept from the first non-empty load only; for example, ids of 1000 at creation
                // and 1450 now give 450, and later refreshes keep 450. A difference of zero leaves
                // it unset, so it is worked out again on the next load.
                if (loadTime == 0) {
                    loadTime = ProtocolUtils.getSessionId() - sessionId;
                }
                setupHashTagHeader();
            }
        }
    }

    /**
     * Reattaches the cached header if one exists. Otherwise it builds a header when tag data is
     * present and the fragment is attached. If neither holds, it does nothing, and the next
     * successful load tries again.
     */
    private void setupHashTagHeader() {
        if (hashTagHeader != null) {
            adapter.setHeaderView(hashTagHeader);
        } else if (GiftCache.jsonTwo != null && getActivity() != null) {
            com.braletro.tookkit.log.Logger.info("MainHallFragmentNew","mHashTagData="+GiftCache.jsonTwo);
            hashTagHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_refresh_new_header, null, false);
            TextView txt_tag1 = (TextView) hashTagHeader.findViewById(R.id.txt_hashtag_1);
            TextView txt_tag2 = (TextView) hashTagHeader.findViewById(R.id.txt_hashtag_2);
            TextView txt_tag3 = (TextView) hashTagHeader.findViewById(R.id.txt_hashtag_3);
            TextView txt_tag4 = (TextView) hashTagHeader.findViewById(R.id.txt_hashtag_4);

            // The "all tags" link opens the full tag list and logs a WORLD_HOTTAG_CLICK event with
            // no extra data.
            hashTagHeader.findViewById(R.id.txt_all_tag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), HashTagActivity.class);
                    startActivity(intent);
                    ProtocolUtils.saveCommonProtocolEventsData(sessionId,ProtocolUtils.WORLD_HOTTAG_CLICK,null);
                }
            });
            List<HashTagModel> _tagDatas = new ArrayList<HashTagModel>();
            // optJSONArray gives null when "tags" is missing or is not an array; that case goes to
            // the else branch, which hides every tag row.
            JSONArray jsonArray = GiftCache.jsonTwo.optJSONArray("tags");

            if (jsonArray != null && jsonArray.length()>0) {
                int length = jsonArray.length();
                Gson gson = new Gson();
                // The tag count is rounded down to fit whole rows: four or more shows both rows
                // (4), two or three shows one row (2), and one tag hides everything (0). For
                // example, three tags show only the first two. The four-tag branch leaves the line
                // views as they were inflated.
                if (length >= 4) {
                    length = 4;
                    hashTagHeader.findViewById(R.id.layout_tag1).setVisibility(View.VISIBLE);
                    hashTagHeader.findViewById(R.id.layout_tag2).setVisibility(View.VISIBLE);
                } else if (length >= 2) {
                    length = 2;
                    hashTagHeader.findViewById(R.id.layout_tag1).setVisibility(View.VISIBLE);
                    hashTagHeader.findViewById(R.id.layout_tag2).setVisibility(View.GONE);
                    hashTagHeader.findViewById(R.id.layout_line1).setVisibility(View.VISIBLE);
                    hashTagHeader.findViewById(R.id.layout_line2).setVisibility(View.GONE);
                } else {
                    length = 0;
                    hashTagHeader.findViewById(R.id.layout_line1).setVisibility(View.GONE);
                    hashTagHeader.findViewById(R.id.layout_line2).setVisibility(View.GONE);
                    hashTagHeader.findViewById(R.id.layout_tag1).setVisibility(View.GONE);
                    hashTagHeader.findViewById(R.id.layout_tag2).setVisibility(View.GONE);
                }
                com.braletro.tookkit.log.Logger.info("MainHallFragmentNew", "addHashTagView; length=" + length);

                // The index picks both the TextView and the colour, so a null or unparsable entry
                // leaves its slot with the layout's default text and does not shift later tags.
                for (int i = 0; i < length; i++) {
                    if (jsonArray.optJSONObject(i) != null) {
                        HashTagModel model = gson.fromJson(jsonArray.optJSONObject(i).toString(), HashTagModel.class);
                        if (model != null) {
                            _tagDatas.add(model);
                            if (i == 0) {
                                bindTagView(txt_tag1, model.name, getTagColor(i));
                            } else if (i == 1) {
                                bindTagView(txt_tag2, model.name, getTagColor(i));
                            } else if (i == 2) {
                                bindTagView(txt_tag3, model.name, getTagColor(i));
                            } else if (i == 3) {
                                bindTagView(txt_tag4, model.name, getTagColor(i));
                            }
                        }
                    }
                }
            } else {
                hashTagHeader.findViewById(R.id.layout_line1).setVisibility(View.GONE);
                hashTagHeader.findViewById(R.id.layout_line2).setVisibility(View.GONE);
                hashTagHeader.findViewById(R.id.layout_tag1).setVisibility(View.GONE);
                hashTagHeader.findViewById(R.id.layout_tag2).setVisibility(View.GONE);
            }

            adapter.setHeaderView(hashTagHeader);
            // The adapter is set again, so the header row's holder is made anew from the header:
            // a full refresh would rebind the stand-in a first load already made.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The tag name is stored on the view and read back on click. A click opens LiveHashTagActivity
     * with HASH_TAG and a FROM source index, then logs HASHTAG_CLICK with the name as "content".
     */
    private void bindTagView(TextView textView, String tagname, int textColor) {

        textView.setText(tagname);
        textView.setTextColor(textColor);
        textView.setTag(tagname);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagname = (String) v.getTag();

                Intent intent = new Intent(getActivity().getApplicationContext(), LiveHashTagActivity.class);
                intent.putExtra("HASH_TAG", tagname);
                intent.putExtra("FROM", EnumTypeModel.EnterRoomSourceType.NEW_HASHTAG.getIndex());
                startActivity(intent);

                Map<String,String> protoMap = new HashMap<String,String>();
                protoMap.put("content", tagname);
                ProtocolUtils.saveCommonProtocolEventsData(sessionId,ProtocolUtils.HASHTAG_CLICK,protoMap);
            }
        });
    }

    /**
     * Indices 0 to 3 get their own tag colour and any other index falls back to dialog_btn_bg.
     * Colours are read through the application instance, so no attached activity is needed.
     */
    private int getTagColor(int index) {
        int color = TurtleApplication.getInstance().getResources().getColor(R.color.dialog_btn_bg);
        if (index == 0) {
            color = TurtleApplication.getInstance().getResources().getColor(R.color.text_color_tag_1);
        } else if (index == 1) {
            color = TurtleApplication.getInstance().getResources().getColor(R.color.text_color_tag_2);
        } else if (index == 2) {
            color = TurtleApplication.getInstance().getResources().getColor(R.color.text_color_tag_3);
        } else if (index == 3) {
            color = TurtleApplication.getInstance().getResources().getColor(R.color.text_color_tag_4);
        }
        return color;
    }

    /**
     * "time" is always sent, and is "0" before any non-empty load. "result" becomes "1" only when
     * loadTime is positive, so loadTime 450 sends time=450 and result=1.
     */
    public void reportModuleImpression() {
        Map<String,String> protoMap = new HashMap<String,String>();
        protoMap.put("module_id", ""+ProtocolUtils.module_id_new);
        protoMap.put("result", "0");
        protoMap.put("time", loadTime + "");
        if (loadTime > 0) {
            protoMap.put("result", "1");
        }
        ProtocolUtils.saveCommonProtocolEventsData(sessionId, ProtocolUtils.MODULE_IMPR, protoMap);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        adapter = new HeaderRecyclerListAdapter();
        // The listener is set before the first update, so that load's completion reaches
        // OnLoadDataComplete.
        adapter.setLoadDataCompleteListener(this);

        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(getActivity()));

        recyclerView.setAdapter(adapter);
        // Touch handling is registered only after the adapter is attached to the same
        // RecyclerView.
        adapter.addRecyclerViewTouchListener(recyclerView);

        // the header takes the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        // Starts the first load; the result arrives through OnLoadDataComplete.
        adapter.update();
    }

    @Override
    public void onRefresh() {
        adapter.update();
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean enable) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "达人";
    }

    /**
     * Offsets and strips assume three columns, with positions 0 to 2 as the top row, which gets a
     * gap three divider-heights tall above it.
     */
    private static class GridItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public GridItemDecoration(Context context) {
            divider = context.getResources().getDrawable(R.drawable.grid_divider);
        }

        /**
         * Outer edges get a full divider width and inner edges get half, so two neighbours add up
         * to one full width. With width 10, the first column gets 10 left and 5 right, the middle
         * 5 and 5, and the last 5 left and 10 right. Every cell gets one divider height below it.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // If the manager is not a grid, this is -1, and (pos+1) % -1 is 0 for every pos, so
            // every item takes the last-column branch.
            int spanCount = getSpanCount(parent);
            int itemPosition = parent.getChildAdapterPosition(view);
            if (isFirstColumn(itemPosition, spanCount)) {
                if (itemPosition == 0) {
                    outRect.set(divider.getIntrinsicWidth(), divider.getIntrinsicHeight() * 3, divider.getIntrinsicWidth() / 2, divider.getIntrinsicHeight());
                } else {
                    outRect.set(divider.getIntrinsicWidth(), 0, divider.getIntrinsicWidth() / 2, divider.getIntrinsicHeight());
                }
            } else if (isLastColumn(itemPosition, spanCount)) {
                if (itemPosition == 2) {
                    outRect.set(divider.getIntrinsicWidth() / 2, divider.getIntrinsicHeight() * 3, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
                } else {
                    outRect.set(divider.getIntrinsicWidth() / 2, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
                }
            } else {
                if (itemPosition == 1) {
                    outRect.set(divider.getIntrinsicWidth() / 2, divider.getIntrinsicHeight() * 3, divider.getIntrinsicWidth() / 2, divider.getIntrinsicHeight());
                } else {
                    outRect.set(divider.getIntrinsicWidth() / 2, 0, divider.getIntrinsicWidth() / 2, divider.getIntrinsicHeight());
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            drawHorizontalDividers(canvas, parent);
            drawVerticalDividers(canvas, parent);
        }

        private int getSpanCount(RecyclerView parent) {
            int spanCount = -1;
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            }
            return spanCount;
        }

        /**
         * Draws one divider-height strip under each attached child, widened by one divider width
         * on the right. The loop index counts attached views, not adapter positions, so the extra
         * top strip goes on whichever three views come first on screen.
         */
        public void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getLeft();
                int right = child.getRight() + divider.getIntrinsicWidth();
                int top = child.getBottom();
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

                if (i == 0 || i == 1 || i == 2) {
                    top = child.getTop() - params.topMargin;
                    // bottom ends up above top here, so the two are passed to setBounds swapped to
                    // keep top below bottom numerically.
                    bottom = top - divider.getIntrinsicHeight() * 3;
                    divider.setBounds(left, bottom, right, top);
                    divider.draw(canvas);
                }
            }
        }

        /**
         * Draws a strip one divider wide against each child's left and right edges, as tall as the
         * child.
         */
        public void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int top = child.getTop();
                int bottom = child.getBottom();
                int right = child.getLeft();
                int left = right - divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

                left = child.getRight();
                right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }

        /**
         * With three columns, positions 0, 3, 6 are first-column cells and 2, 5, 8 are last-column
         * cells, since (pos+1) % 3 gives 1 and 0 respectively.
         */
        private boolean isFirstColumn(int pos, int spanCount) {
            return (pos + 1) % spanCount == 1;
        }

        private boolean isLastColumn(int pos, int spanCount) {
            return (pos + 1) % spanCount == 0;
        }
    }
}
