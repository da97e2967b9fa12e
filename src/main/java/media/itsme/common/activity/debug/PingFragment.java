/*
 * Ping tab that lists the stream nodes held by StreamServerRouter, showing each node's host and
 * its getSlaps value in ms. onCreateView shows the current focus region, binds the list, calls
 * startTest and then registerEventBus. startTest empties the list, disables the button and calls
 * the router's start. When an event of type 24 arrives, updateList rebuilds the rows from the
 * router's nodes and re-enables the button. The region typed in the text field is written back to
 * the router in onDestroyView.
 */
package media.itsme.common.activity.debug;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.streamrouter.StreamServerRouter;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class PingFragment extends FragmentLoad {
    private static final String TAG = PingFragment.class.getName();

    TextView infoView;
    Button buttonTest;
    private EditText region;
    /**
     * Rows are inflated from debug_item and bound by DebugItemHolder.
     */
    protected SimpleRecyclerListAdapter _adapter = new SimpleRecyclerListAdapter() {
        @Override
        public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.debug_item, parent, false);
            return new DebugItemHolder(view);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_ping, container, false);

        initListener(root);

        region = (EditText) root.findViewById(AppResources.IdRes.region);
        // The integer focus region is shown as text, so -1 becomes "-1"; onDestroyView parses it
        // back.
        int i = StreamServerRouter.getInstance().getFocusRegion();
        region.setText("" + i);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(AppResources.IdRes.debug_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        recyclerView.setAdapter(_adapter);
        _adapter.setSonTag(TAG);

        // updateList first fills the rows from nodes the router already holds; startTest then
        // empties them and begins a new run at once.
        updateList();

        startTest();

        // Registered last, after buttonTest and the adapter exist, because onEventMainThread uses
        // both through updateList.
        registerEventBus();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Reads the field through the activity's view tree. Empty text stores -1 and "3"
            // stores 3. Any exception, such as NumberFormatException for "abc" or a null activity,
            // is swallowed and leaves the previous focus region.
            EditText region = (EditText) getActivity().findViewById(AppResources.IdRes.region);
            String t = region.getText().toString();
            if (TextUtils.isEmpty(t)) {
                StreamServerRouter.getInstance().setFocusRegion(-1);
            }
            else {
                Integer tt = Integer.valueOf(t);
                StreamServerRouter.getInstance().setFocusRegion(tt);
            }
        } catch (Exception e) {

        }
    }

    private void initListener(View root) {
        infoView = (TextView) root.findViewById(AppResources.IdRes.debug_info);
        // buttonTest must be bound here because startTest uses it later in onCreateView.
        buttonTest = (Button) root.findViewById(AppResources.IdRes.test_start);
        buttonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "onClick");
                startTest();
            }
        });
    }

    private void startTest() {
        clear();
        // The button stays disabled until updateList runs on the type 24 event.
        buttonTest.setEnabled(false);
        buttonTest.setText("Testing,pls wait....");
        // Empties the list so old results are not shown during the run.
        _adapter.setDataSource(new ArrayList<RecyclerAdapterModel>());
        StreamServerRouter.getInstance().start();
    }

    private void updateList() {
        clear();

        List<RecyclerAdapterModel> itemList = new ArrayList<>();
        // One row per node, in the order the router returns them.
        List<StreamServerRouter.StreamNode> nodeInfoList = StreamServerRouter.getInstance().getNodes();
        for (int i = 0; i < nodeInfoList.size(); i++) {
            itemList.add(new RecyclerAdapterModel(nodeInfoList.get(i)));
        }

        _adapter.setDataSource(itemList);
        buttonTest.setText("Begin Test");
        buttonTest.setEnabled(true);
    }

    public void onEventMainThread(BaseEvent event) {
        // Only events of type 24 refresh the list; all other events are ignored.
        if (event.getType() == 24) {
            updateList();
        }
    }

    /**
     * Rebuilds the header from scratch; the IP line shows the token's IP and the router's IP
     * separated by "|".
     */
    private void clear() {
        String location = LocationHelper.getInstance().getLocation();
        String ip = ApiToken.getIp();

        String s = "id:" + ApiToken.getUser().id + "\r\n";
        String s1 = "nick:" + ApiToken.getUser().nick + "\r\n";
        String s2 = "IP: " + ip + "|" + StreamServerRouter.getInstance().getIp() + "\r\n";
        String s3 = "location:" + location + "\r\n";
        infoView.setText(s + s1 + s2 + s3 + "\r\n");
    }


    /**
     * 测速节点列表项
     */
    class DebugItemHolder extends SimpleRecyclerViewHolder {
        TextView _left;
        TextView _right;

        public DebugItemHolder(View parent) {
            super(parent);
            _left = (TextView) parent.findViewById(AppResources.IdRes.left_info);
            _right = (TextView) parent.findViewById(AppResources.IdRes.right_info);

        }

        @Override
        public void updateFromModel(Object model) {
            // Shows the host on the left and getSlaps() with an "ms" suffix on the right; any
            // model that is not a StreamNode makes the cast throw ClassCastException.
            StreamServerRouter.StreamNode item = (StreamServerRouter.StreamNode) model;
            _left.setText(item.getHost());
            _right.setText(item.getSlaps() + "ms");
        }
    }
}
