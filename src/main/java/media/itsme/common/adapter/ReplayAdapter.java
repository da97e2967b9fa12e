/*
 * Lists a user's recorded replays, twenty per page, with a swipe-to-reveal delete button on each
 * row. update and loadMore call reload, which detaches any earlier RecordsCallback and asks
 * ApiClient for records from start. The callback builds type-1 rows, and onDataLoaded replaces or
 * appends them. The adapter also listens to its SlidingButtonView rows so that only one delete
 * menu stays open at a time. While a menu is open, the hosting SlidingBaseUIActivity's sliding is
 * turned off, and it is turned back on when the menu closes.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.viewHolder.RecordItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.view.SlidingButtonView;

import org.json.JSONArray;
import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

public class ReplayAdapter extends SimpleRecyclerListAdapter implements SlidingButtonView.IonSlidingButtonListener {
    /**
     * Callback of the latest request; reload detaches it before sending another, so responses to
     * older requests are ignored.
     */
    private ReplayAdapter.RecordsCallback loader;
    /**
     * Offset of the next request; reset to 0 on update and raised by 20 after each response that
     * reaches onDataLoaded.
     */
    private int start = 0;
    private UserInfoModel user;
    /**
     * The row whose delete menu is open, or null; closeOpenMenu relies on it being non-null.
     */
    private SlidingButtonView openMenu = null;
    private Context context;
    public ReplayAdapter(Context context, UserInfoModel user) {
        this.context = context;
        this.user = user;
        this.setSonTag("ReplayAdapter");
    }


    @Override
    public void update() {
        super.update();
        start = 0;
        _isRefreshingFromTop = true;
        reload();
    }

    @Override
    public void loadMore() {
        super.loadMore();
        _isRefreshingFromTop = false;
        reload();
    }

    /**
     * Detaching the old loader and clearing _isLoading (which update and loadMore have just
     * raised) lets a new request replace one still in flight.
     */
    private void reload(){
        if(loader != null){
            loader.detach();
        }
        _isLoading = false;

        // Without a user no request goes out, and _isLoading stays false.
        if(user == null){
            return;
        }

        if(!_isLoading){
            _isLoading = true;
            loader = new RecordsCallback(this);
            ApiClient.getUserRecords(user.id, start, 20, loader);
        }
        // _isLoading is cleared again right after sending; the callback also clears it when a
        // response arrives.
        _isLoading = false;
    }

    private void onDataLoaded(List<RecyclerAdapterModel> list){
        if(list == null){
            return;
        }

        // start grows by 20 per page even when fewer records come back; a page of 7 still moves it
        // from 0 to 20.
        start += 20;
        Logger.debug("ReplayAdapter", "onRespones->_isRefreshingFromTop->"+_isRefreshingFromTop+";_start=" + start );
        // A refresh replaces all rows, while a loadMore appends to them.
        if(_isRefreshingFromTop) setDataSource(list);
        else addDataSource(list);
    }

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context=parent.getContext();
        SimpleRecyclerViewHolder hoder=null;
        // Only view type 1, the type RecordsCallback gives every record, gets a holder; any other
        // type returns null.
        if(viewType== 1)
        {
            SlidingButtonView view= (SlidingButtonView) LayoutInflater.from(context).inflate(AppResources.LayoutRes.replay_list_item_slide_delete,parent,false);
            hoder=new RecordItemViewHolder(view);
            ((SlidingButtonView)view).setSlidingButtonListener(this);
            // The content part is set to the full screen width, which keeps the delete button
            // off-screen until the row slides.
            view.findViewById(AppResources.IdRes.layout_content).getLayoutParams().width = ScreenUtils.screenWidth;
            final SimpleRecyclerViewHolder finalHoder = hoder;
            ((SlidingButtonView)view).findViewById(AppResources.IdRes.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time, so it reflects rows moved since the
                        // holder was bound.
                        int position = finalHoder.getAdapterPosition();
                        RecordItemModel recordItemModel= (RecordItemModel) getModel(position).model;
                        String id=recordItemModel.id;
                        Log.i("id_delete","recordItemModel.id:"+id);
                        ApiClient.deleteRecord(recordItemModel.id, new ApiClient.ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i("deleteReplay",response.toString());
                                // A successful delete posts two events; the failure callback does
                                // nothing.
                                EventBus.getDefault().post(new BaseEvent(116));

                                EventBus.getDefault().post(new BaseEvent(701));
                            }
                            @Override
                            public void onErrorResponse(int statusCode, String exceptionMessage) {

                            }
                        });
                        // This event is posted right after the delete request is sent, without
                        // waiting for its response, and it carries the row position.
                        EventBus.getDefault().post(new BaseEvent(119,position));
                    }catch (Exception e){
                        // Any failure here, such as a model that is not a RecordItemModel, is only
                        // printed.
                        e.printStackTrace();
                    }

                }
            });
        }

        return hoder;
    }

    @Override
    public void onMenuIsOpen(View view) {
        // Remembers the opened row and turns off the host activity's sliding while the row stays
        // open.
        openMenu = (SlidingButtonView)view;
        if(context instanceof SlidingBaseUIActivity)
            ((SlidingBaseUIActivity)context).setSlidingEnabled(false);
    }

    @Override
    public void onDownOrMove(SlidingButtonView slidingButtonView) {
        // A touch on any other row closes the open menu; touching the open row itself leaves that
        // menu as it is.
        if(hasOpenMenu() && openMenu!=slidingButtonView)
            closeOpenMenu();

    }
    public void closeOpenMenu()
    {
        // Call this only when hasOpenMenu is true, since it dereferences openMenu; it also turns
        // the activity's sliding back on.
        openMenu.closeMenu();
        openMenu = null;
        if(context instanceof SlidingBaseUIActivity)
            ((SlidingBaseUIActivity)context).setSlidingEnabled(true);
    }
    public Boolean hasOpenMenu()
    {
        if (openMenu!=null)
        {
            return true;
        }else
        {
            // The false path also writes a log line.
            Log.i("asd","mMenu\u03aanull");
            return false;
        }

    }
    /**
     * Carries one page request; detach cuts it off from the adapter so a newer request can replace
     * it.
     */
    public class RecordsCallback implements ApiClient.ApiCallback {
        protected ReplayAdapter host;

        RecordsCallback(ReplayAdapter host){
            this.host = host;
        }

        public void detach(){
            host = null;
        }

        @Override
        public void onResponse(JSONObject response) {
            // A detached callback drops its response, so only the latest request updates the rows.
            if(host!=null) {
                List<RecyclerAdapterModel> list = new ArrayList<>();
                JSONArray records = response.optJSONArray("records");
                int count = 0;
                if (records != null) count = records.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject item = records.optJSONObject(i);
                        // Parsing stops at the first element that is not a JSON object.
                        if (item == null) break;
                        RecordItemModel m = RecordItemModel.fromJson(item);
                        // Records whose creator has a blank nick are credited to the adapter's
                        // user.
                        if (StringUtils.isBlank(m.liveCreator.nick)) {
                            m.liveCreator = user;
                        }
                        RecyclerAdapterModel model = new RecyclerAdapterModel(1, m);
                        list.add(model);
                    }
                }

                host.onDataLoaded(list);

                // _isLoading and the listener belong to the outer adapter, not to host.
                _isLoading = false;
                Logger.debug("ReplayAdapter", "onResponse ..");
                if(_listener!=null) _listener.OnLoadDataComplete(ReplayAdapter.this, false);
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            // Errors only notify the listener; rows and start stay as they were, and a detached
            // callback still notifies.
            if(_listener!=null) _listener.OnLoadDataComplete(ReplayAdapter.this, true);
        }
    }
}
